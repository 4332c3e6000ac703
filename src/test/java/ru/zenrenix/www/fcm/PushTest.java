/*
 * Calls FCMMessagingService directly. onNewToken must reach a local PushServer. A driver_news data
 * message must add the news, post a notification and give it a tap intent for NewsAct. The tap
 * intent is read from the notification's PendingIntent and handed to MainActivity, whether open or
 * launched from it. The tests check what opens and that a later restore of MainActivity does not
 * open the news a second time.
 */
package ru.zenrenix.www.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import push.PushServer;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewsAct;

/** The push job: the token is registered on the push server; a news push is shown and opens the news. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test with its own create(), independent of whether the rule launched the
     * app.
     */
    private final FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();

    private Intent pushNews() {
        return pushNews("1", "Собрание", "В пятницу в 10:00");
    }

    private Intent pushNews(String version, String header, String body) {
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm").setData(Map.of("type", "driver_news",
                "news_id", "9", "version", version, "header", header, "body", body)).build());
        // the push's notification, beside the app's own
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(p -> header.equals(p.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        // The news is appended as the last item of the list.
        assertEquals(header, News.getNews(News.getNewsListSize() - 1).header);
        // The saved intent is what a tap on the notification starts.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void tokenRegisteredOnPushServer() throws Exception {
        PushServer push = new PushServer().start();
        try {
            // The new token is registered with the driver's login, expected to be 101.
            service.onNewToken("token-1");
            waitUntil(() -> push.devices.containsKey("token-1"));
            assertEquals("101", push.devices.get("token-1").get("login").getAsString());
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running for the next
            // test.
            push.stop();
        }
    }

    @Test
    public void newsPushWithAppOpenShowsTheNews() {
        dispatch.launch();
        Intent tap = pushNews();
        // With the app open, the tap goes straight to NewsAct with the body, and the push itself
        // also starts NewsAct at once.
        assertEquals(NewsAct.class.getName(), tap.getComponent().getClassName());
        assertEquals("В пятницу в 10:00", tap.getStringExtra(NewsAct.NEWS_TEXT));
        assertEquals(NewsAct.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the news changed while that notification is still shown: its tap opens the new text
        assertEquals("В субботу в 10:00", pushNews("2", "Собрание перенесено", "В субботу в 10:00").getStringExtra(NewsAct.NEWS_TEXT));
    }

    @Test
    public void newsPushWithAppClosedOpensTheNewsFirstAndOnlyThen() {
        // No launch first: the push arrives with the app closed.
        Intent tap = pushNews();
        Intent restored = new Intent(tap); // as the system keeps it for a restore
        // MainActivity started from the tap hands over to the news screen, which then offers a
        // button to start the app.
        MainActivity main = dispatch.launch(tap);
        NewsAct news = Robolectric.buildActivity(NewsAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, news.findViewById(R.id.btn_start_app).getVisibility());
        news.findViewById(R.id.btn_start_app).performClick();
        assertTrue(news.isFinishing());

        // the language changed in the settings: MainActivity is made anew (reCreateActivity), then restored
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lang", "en").commit();
        dispatch.backToMain();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        dispatch.controller.pause();
        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class, again).setup();
        dispatch.controller.stop().destroy();
        Bundle saved = new Bundle();
        recreated.pause().stop().saveInstanceState(saved); // the process is killed in the background
        Robolectric.buildActivity(MainActivity.class, restored).setup(saved);
        // Restored from the saved state with the original tap intent, MainActivity starts nothing,
        // so the news is not opened a second time.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
