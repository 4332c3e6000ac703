/*
 * Drives the driver's chats end to end. The rule launches a logged-in MainActivity, and messages
 * arrive through dispatch.command strings such as "msg 101 disp ...". Each test then clicks
 * through the chat screens and checks the DrvMessages storage. Activities the app starts are taken
 * from the shadows, either with started() or by building them from the next started intent, with
 * the lifecycle steps run by hand. The storage and its listeners are static, so startApp resets
 * them before each test.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.menuRow;
import static ru.zenrenix.www.DispatchFixture.started;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.ui.IncomingMessageAct;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewMessageAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.ui.TemplatesListAct;

/** The chat jobs against the dispatch stand-in: receive, read, answer, order chats. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void startApp() {
        main = dispatch.launchLoggedIn();
        // the driver's chats load with the news that come after login
        waitUntil(() -> News.getNewsListSize() == 2);
        // Cleared only after the news came, since the chats load with them and would otherwise
        // come back; the counts and row indexes below assume no chats.
        DrvMessages.deleteAllMessageChain();
        // screens of an earlier test in this process stay registered
        DrvMessages.setUpdatePersonalListener(null);
        DrvMessages.setUpdateChainListener(null);
        DrvMessages.setUpdateIncomingListener(null);
    }

    @Test
    public void messagesTabListsChatsAndStartsANewOne() {
        dispatch.command("msg 101 all Кто у вокзала?");
        // An all-drivers message counts as one unread and, with no chat open, starts its popup,
        // which the next line takes off the queue so later checks see only what this test starts.
        waitUntil(() -> DrvMessages.getUnreadMessageCount() == 1);
        shadowOf(main).getNextStartedActivity(); // the new message's popup
        // the main panel under the screens (Home has a panel of its own under the same id): Messages
        ViewGroup panel = (ViewGroup) ((ViewGroup) main.findViewById(R.id.fragment_container).getParent()).getChildAt(2);
        panel.getChildAt(2).performClick();
        waitUntil(() -> main.findViewById(R.id.lv_chats) != null);
        ListView chats = main.findViewById(R.id.lv_chats);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < chats.getAdapter().getCount(); i++)
            titles.add(((TextView) chats.getAdapter().getView(i, null, chats).findViewById(R.id.tv_text)).getText().toString());
        // The fixed rows come first (news, system, dispatcher), then the all-drivers chat that the
        // message above created.
        assertEquals(List.of("Новости", "Система", "Диспетчер", "Все водители"), titles);
        // Row 3's badge shows the one unread message of the all-drivers chat.
        assertEquals("1", ((TextView) chats.getAdapter().getView(3, null, chats).findViewById(R.id.badge_text)).getText().toString());

        main.findViewById(R.id.simpleButtonAdd).performClick();
        NewMessageAct picker = started(NewMessageAct.class);
        picker.findViewById(R.id.simpleButtonAdd).performClick();
        // With the opponent box empty the button starts nothing.
        assertNull(shadowOf(picker).getNextStartedActivity());
        ((EditText) picker.findViewById(R.id.edit_opponent)).setText("23");
        picker.findViewById(R.id.simpleButtonAdd).performClick();
        assertEquals("23", started(PersonalMessagesAct.class).getTitle().toString());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void mutedChatCountsMessagesWithoutPopup() {
        // showChatByKind only leaves the intent; the chat is built from it so that the mute click
        // and the pause act on a real activity.
        DrvMessages.showChatByKind(main, SenderKind.all);
        ActivityController<PersonalMessagesAct> chat = Robolectric.buildActivity(PersonalMessagesAct.class,
                shadowOf(main).getNextStartedActivity()).setup();
        chat.get().findViewById(R.id.mute).performClick();
        // Paused, the chat is no longer in front, so without the mute this message would start its
        // popup; muted, it only raises the unread count.
        chat.pause();
        dispatch.command("msg 101 all Тихо");
        waitUntil(() -> DrvMessages.getUnreadMessageCount() == 1);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void dispatcherMessagePopsUpAndIsAnswered() {
        dispatch.command("msg 101 disp Подъезжайте к вокзалу");
        waitUntil(() -> DrvMessages.getUnreadMessageCount() == 1);
        IncomingMessageAct popup = started(IncomingMessageAct.class);
        // Tapping the popup's only row opens that chat, which marks its message read, hence 0
        // unread on the next check.
        shadowOf((ListView) popup.findViewById(R.id.linearLayout)).performItemClick(0);

        PersonalMessagesAct chat = started(PersonalMessagesAct.class);
        assertEquals(0, DrvMessages.getUnreadMessageCount());
        ((EditText) chat.findViewById(R.id.editText)).setText("Еду");
        chat.findViewById(R.id.sendBtn).performClick();
        // Index 1, because the dispatcher's incoming message sits at 0 and the answer is appended
        // after it.
        ChatMessage sent = DrvMessages.getDispChatOrCreate(app).get(1);
        assertEquals("Еду", sent.getText());
        // The message is stored undelivered at once; delivered turns true only later, so the test
        // waits for it.
        assertFalse(sent.getDelivered());
        waitUntil(sent::getDelivered);
    }

    @Test
    public void templateInsertedAndMapPointSent() {
        DrvMessages.showChatByKind(main, SenderKind.disp);
        PersonalMessagesAct chat = started(PersonalMessagesAct.class);
        chat.findViewById(R.id.templates).performClick();
        TemplatesListAct templates = started(TemplatesListAct.class);
        templates.findViewById(R.id.simpleButtonAdd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Жду у подъезда");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView rows = templates.findViewById(R.id.linearLayout);
        waitUntil(() -> rows.getCount() == 4); // the server's three, then my own
        assertEquals("Жду у подъезда", ((Template) rows.getAdapter().getItem(3)).getText());
        // Row 1 is the server's "Подъехал, жду"; the click sets the templates screen's result,
        // which the next line passes to the chat with request code 56, as the system would.
        shadowOf(rows).performItemClick(1);
        shadowOf(chat).callOnActivityResult(56, Activity.RESULT_OK, shadowOf(templates).getResultIntent());
        assertEquals("Подъехал, жду", ((EditText) chat.findViewById(R.id.editText)).getText().toString());

        // Request code 55 with a RoutePoint extra sends the point as a dispatcher message.
        shadowOf(chat).callOnActivityResult(55, Activity.RESULT_OK, new Intent().putExtra("point", new RoutePoint(55.75, 37.61, "")));
        String sent = DrvMessages.getDispChatOrCreate(app).getLastText().toString();
        // The coordinates go out with six decimals, 55.75 as 55.750000, wrapped in ### marks and
        // followed by a space; RoutePoint's string constructor reads the longitude back as 37.61
        // within 1e-9.
        assertEquals("###{\"coords\":[55.750000, 37.610000]}### ", sent);
        assertEquals(37.61, new RoutePoint(sent).lon, 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured
    public void longMessageWrapsBetweenWords() {
        DrvMessages.addIncomingMessage(app, "Диспетчер", "один два три четыре пять шесть семь восемь девять десять");
        DrvMessages.showChatByKind(main, SenderKind.disp);
        PersonalMessagesAct chat = started(PersonalMessagesAct.class);
        ListView list = chat.findViewById(R.id.linearLayout);
        View row = list.getAdapter().getView(0, null, list);
        // The second getView gets this row, laid out 300 px wide, as its convertView; only after
        // that is a line break expected.
        row.layout(0, 0, 300, 100);
        TextView text = list.getAdapter().getView(0, row, list).findViewById(R.id.personalMessageText);
        assertTrue(text.getText().toString().contains("\n"));
        // Joining the lines with spaces gives back the sent text, so each break took the place of
        // a space and no word was split.
        assertEquals("один два три четыре пять шесть семь восемь девять десять",
                text.getText().toString().replace("\n", " "));
    }

    @Test
    public void currentOrdersClientChat() {
        // Waits for the one order offered in list 1, then takes order 1001.
        waitUntil(() -> Orders.getList(1).size() == 1);
        Orders.take(1001);
        // the order's chat button on the order screen
        waitUntil(() -> main.findViewById(R.id.chatButton) != null && main.findViewById(R.id.chatButton).isShown());
        main.findViewById(R.id.chatButton).performClick();
        PersonalMessagesAct chat = started(PersonalMessagesAct.class);
        // For a current order the input panel is shown, unlike in the finished order's chat below.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.bottomPanel).getVisibility());
        ((EditText) chat.findViewById(R.id.editText)).setText("Подъехал");
        chat.findViewById(R.id.sendBtn).performClick();
        // The client chat is keyed by kind client and order 1001; the driver's text is its first
        // message.
        Chat client = DrvMessages.getChatOrCreate(app, new Opponent(SenderKind.client, "", 1001));
        ChatMessage sent = client.get(0);
        // Waits for both an id above 0 and delivery before the client answers.
        waitUntil(() -> sent.getMsgId() > 0 && sent.getDelivered());
        // A client:1001 target puts the client's answer into that order's chat as its second
        // message.
        dispatch.command("msg 101 client:1001 Выхожу");
        waitUntil(() -> client.size() == 2);
        assertEquals("Выхожу", client.getLastText().toString());
    }

    @Test
    public void finishedOrdersChatOpensFromTheHistory() {
        ViewGroup panel = (ViewGroup) ((ViewGroup) main.findViewById(R.id.fragment_container).getParent()).getChildAt(2);
        panel.getChildAt(3).performClick(); // More
        menuRow(R.string.menu_orders_hist).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Android's order: the menu pauses and stops under the list; the list closes as the order shows
        dispatch.controller.pause();
        ActivityController<ListAct> history = Robolectric.buildActivity(ListAct.class, shadowOf(main).getNextStartedActivity()).setup();
        dispatch.controller.stop();
        shadowOf((ListView) history.get().findViewById(R.id.linearLayout)).performItemClick(0); // the finished order 5001
        history.pause();
        // Main restarts and resumes before the history stops, so main is in front when the chosen
        // order's screen shows.
        dispatch.controller.restart().start().resume();
        history.stop().destroy();
        waitUntil(() -> main.findViewById(R.id.chatButton) != null && main.findViewById(R.id.chatButton).isShown());
        main.findViewById(R.id.chatButton).performClick();
        PersonalMessagesAct chat = started(PersonalMessagesAct.class);
        ListView list = chat.findViewById(R.id.linearLayout);
        // The finished order's chat fills asynchronously with two messages, the second being the
        // client's "Выхожу".
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Выхожу", ((ChatMessage) list.getAdapter().getItem(1)).getText());
        // No input panel for a finished order, so nothing can be sent from its chat.
        assertEquals(View.GONE, chat.findViewById(R.id.bottomPanel).getVisibility());
    }
}
