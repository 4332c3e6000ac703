/*
 * Checks the news list after login and the opening of a news item. The list shows the important
 * news first, and opening a row marks it read at once. The news text arrives with the screen that
 * MainActivity starts, and it is then kept in the News storage.
 */
package ru.zenrenix.www.Storage.News;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.ui.NewsListAct;

/** The news job against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();

    @Test
    public void importantFirstAndTextFetchedWhenOpened() {
        MainActivity main = dispatch.launchLoggedIn();
        waitUntil(() -> News.getNewsListSize() == 2);
        NewsListAct list = Robolectric.buildActivity(NewsListAct.class).setup().get();
        ListView rows = list.findViewById(R.id.linearLayout);
        // Row 0 is "Новые тарифы", the important one.
        assertEquals("Новые тарифы", ((NewsItem) rows.getAdapter().getItem(0)).header);
        assertEquals(2, News.getUnreadCount());

        shadowOf(rows).performItemClick(1);
        // The unread count drops on the click itself, before any text is shown.
        assertEquals(1, News.getUnreadCount());
        // MainActivity starts the news screen only later, hence the wait before its intent is
        // read.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        NewsAct news = Robolectric.buildActivity(NewsAct.class, intent).setup().get();
        assertEquals("Парковка у вокзала закрыта до конца недели.",
                ((TextView) news.findViewById(R.id.news_text)).getText().toString());
        assertTrue(News.getNews(1).body.startsWith("Парковка"));
    }
}
