/*
 * Checks that chats are kept per login in the app's files. An old-format chain file for login 201
 * becomes chats_201.dat on its first read and is then deleted. Another login sees no chats, and a
 * save that runs after a delay does not land under the login that was switched to. The login is
 * switched by writing the "login" preference directly.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.utils.Utils;

/** The chats are kept per login; the old chat file is converted once. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes the login synchronously to the default preferences; each storage call that follows
     * acts for that login, as the switches below show.
     */
    private void login(String login) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login", login).commit();
    }

    @Test
    public void oldChatFileConvertedOnceAndChatsKeptPerLogin() {
        login("");
        // Reads the chats once under another login, so the chats of 201 are first read only after
        // the old file below exists.
        DrvMessages.getChats();
        ChatMessage old = new ChatMessage();
        old.setIncoming(app, "старое", 7, "17");
        MessageChains chains = new MessageChains();
        chains.put("17", new ArrayList<>(Arrays.asList(old)));
        chains.put("Диспетчер", new ArrayList<>());
        // The old file holds the chains map keyed by title; its empty dispatcher chain must come
        // back as the dispatcher chat, not as a row of getChats.
        Utils.saveFileBySerializable("message_chains_201.dat", chains);

        login("201");
        ArrayList<Chat> chats = DrvMessages.getChats();
        assertEquals(1, chats.size());
        assertEquals("17", chats.get(0).getTitleRow(app));
        assertEquals("старое", chats.get(0).getLastText().toString());
        assertTrue(DrvMessages.getDispChatOrCreate(app).isEmpty());
        // After conversion the old file is gone, so later switches back to 201 cannot convert it a
        // second time.
        assertFalse(Arrays.asList(app.fileList()).contains("message_chains_201.dat"));
        assertTrue(Arrays.asList(app.fileList()).contains("chats_201.dat"));

        login("202");
        assertTrue(DrvMessages.getChats().isEmpty());
        login("201");
        assertEquals("старое", DrvMessages.getChats().get(0).getLastText().toString());

        // a message comes, and another driver logs in before its delayed save
        DrvMessages.addIncomingMessage(app, "18", "новое");
        login("202");
        DispatchFixture.idle(5000);
        // The delayed save has run within the 5 s of idling; if it wrote for the current login,
        // 202 would now see the chat of 18.
        assertTrue(DrvMessages.getChats().isEmpty());
    }
}
