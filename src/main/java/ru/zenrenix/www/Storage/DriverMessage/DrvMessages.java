/*
 * Keeps the driver's chats in memory for one login, loads and saves them to a private file named
 * after that login, and feeds network events into them. init subscribes to three network streams
 * observed on the main thread. Incoming messages go through addIncomingMessage, which stores the
 * message, delays a save, and either refreshes open screens or queues a pop-up. Send results are
 * matched back to sent messages by GUID, and order-history pages fill a separate history chat that
 * is not part of the saved list. getChats and getUnreadMessageCount call createOrLoad first, and
 * screens register UpdateListener callbacks to be told of changes.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.consts.IBroadcast;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.ui.IncomingMessageAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class DrvMessages implements IBroadcast {

    /**
     * Number of messages asked for in each history request; a reply shorter than this marks the
     * order's history as used up.
     */
    private static final int HISTORY_PAGE = 20;
    /**
     * Name of the chat file for one login; the login replaces %s.
     */
    private final static String FILE_MESSAGE = "chats_%s.dat";
    /**
     * Name of the legacy chat file. If it exists at load time, it is converted to a ChatList,
     * saved again under FILE_MESSAGE and deleted.
     */
    private final static String FILE_OLD_MESSAGE = "message_chains_%s.dat";
    /**
     * Parameters of a history request; init compares replies against the stored one by order id.
     */
    public static class ReqOrderChatHistMessage {
        public int orderId;
        public int messagesCount;
        public int getMessagesLesserThanId;
        public ReqOrderChatHistMessage(int orderId, int messagesCount, int getMessagesLesserThanId) {
            this.orderId = orderId;
            this.messagesCount = messagesCount;
            this.getMessagesLesserThanId = getMessagesLesserThanId;
        }
    }
    //старые сообщения загруженные чатом заказа
    private static Chat histChatMessages;
    /**
     * Only the latest request is kept, so any reply for the same order is measured against this
     * request's page size.
     */
    private static ReqOrderChatHistMessage reqOrderChatHistMessage;

    //id заказа, для которого в истории есть ещё сообщения; -1 - больше сообщений нет
    private static int hasHistoryMoreMessageOrderId = -1;

    /**
     * Entry queued for the incoming-message pop-up: the sender plus the ready-made "title: text"
     * string.
     */
    public static class NewMessage {
        public Opponent sender;
        public String text;
        NewMessage(Opponent sender, String text) {
            this.sender = sender;
            this.text = text;
        }
    }

    /**
     * Login whose chats are currently in memory; createOrLoad changes it only after loading the
     * new login's file.
     */
    private static String login = "";

    /**
     * Starts as an empty list, so methods that skip createOrLoad work on this empty list until a
     * load has happened.
     */
    private static ChatList chats = new ChatList();

    /**
     * Messages waiting for the incoming-message screen. The list is cleared when that screen
     * unregisters, and removeUnreadedMessages trims one entry per chat.
     */
    private static ArrayList<NewMessage> newMessages = new ArrayList<>();
    public static ArrayList<NewMessage> getNewMessages() { return newMessages; }

    private static UpdateListener updateChainListener = null;
    private static UpdateListener updatePersonalListener = null;
    private static UpdateListener updateIncomingListener = null;

    private static void updatePersonalMessages() {
        if (updatePersonalListener != null) updatePersonalListener.update();
    }

    private static void updateChain() {
        if (updateChainListener != null) updateChainListener.update();
    }

    private static void updateIncomingMessageAct() {
        if (updateIncomingListener != null) updateIncomingListener.update();
    }

    /**
     * Registering a chain listener also prunes old messages when auto-delete is enabled.
     */
    public static void setUpdateChainListener(UpdateListener updateChainListener) {
        DrvMessages.updateChainListener = updateChainListener;
        if (updateChainListener != null) autoDeleteMsgsBySettings();
    }

    public static void setUpdatePersonalListener(UpdateListener updatePersonalListener) {
        DrvMessages.updatePersonalListener = updatePersonalListener;
    }

    /**
     * Passing null also clears the queued pop-up entries, so the next pop-up starts empty.
     */
    public static void setUpdateIncomingListener(UpdateListener updateIncomingListener) {
        DrvMessages.updateIncomingListener = updateIncomingListener;
        if (updateIncomingListener == null) newMessages.clear();
    }

    /**
     * Loads the current login's chats, then returns a new sorted list without dispatcher, system
     * and client chats; removing items from the result leaves the stored list unchanged.
     */
    public static ArrayList<Chat> getChats() {
        createOrLoad();
        ChatList list = new ChatList(chats.size());
        for (Chat chat : chats) {
            if (!chat.isDisp() && !chat.isSystem() && !chat.isClient()) list.add(chat);
        }
        return list.sort();
    }

    public static Chat getSystemChatOrCreate(Context context) {
        return chats.getOrCreateByKind(context, SenderKind.system);
    }

    public static Chat getDispChatOrCreate(Context context) {
        return chats.getOrCreateByKind(context, SenderKind.disp);
    }

    /**
     * Opponents flagged as history map to the single history chat set by showHistOrderChat. All
     * other opponents are looked up in the stored list, or a chat is added for them.
     */
    public static Chat getChatOrCreate(Context context, Opponent opponent) {
        return opponent.isHistory() ? histChatMessages : chats.getByOpponentOrCreate(context, opponent);
    }

    /**
     * Each stream is observed on the main thread, so the handlers below run there. This must be
     * called before network events are expected.
     */
    public static void init() {
        orderMessageHistSubscribe = Network.getInstance().orderMessageHistSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderMessageHistMsgs -> {
                    // Replies are dropped when no request is pending or when they belong to
                    // another order.
                    if (reqOrderChatHistMessage == null || orderMessageHistMsgs.getOrderId() != reqOrderChatHistMessage.orderId)
                        return;

                    // A short page means nothing older is left. For example, 13 of 20 sets -1,
                    // while a full 20 keeps the order id so isHasHistoryMoreMessage returns true.
                    if (orderMessageHistMsgs.size() < reqOrderChatHistMessage.messagesCount) {
                        hasHistoryMoreMessageOrderId = -1;
                    } else {
                        hasHistoryMoreMessageOrderId = reqOrderChatHistMessage.orderId;
                    }

                    for (HistChatMessage histChatMessage : orderMessageHistMsgs) {
                        histChatMessages.add(histChatMessage.getChatMessage());
                    }
                    updatePersonalMessages();
                });

        chatMessageSubscribe = Network.getInstance().chatMessageSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DrvMessages::addIncomingMessage);

        chatMessageCreateResultSubscribe = Network.getInstance().chatMessageCreateResultSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DrvMessages::setMessageIdByGuid);
    }

    private static Disposable orderMessageHistSubscribe = null;
    private static Disposable chatMessageSubscribe = null;
    private static Disposable chatMessageCreateResultSubscribe = null;
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (orderMessageHistSubscribe != null && !orderMessageHistSubscribe.isDisposed())
            orderMessageHistSubscribe.dispose();

        if (chatMessageSubscribe != null && !chatMessageSubscribe.isDisposed())
            chatMessageSubscribe.dispose();

        if (chatMessageCreateResultSubscribe != null && !chatMessageCreateResultSubscribe.isDisposed())
            chatMessageCreateResultSubscribe.dispose();
    }

    /**
     * True only for the order whose last history page came back full.
     */
    public static boolean isHasHistoryMoreMessage(int orderId) {
        return hasHistoryMoreMessageOrderId == orderId;
    }

    public static int getUnreadMessageCount() {
        createOrLoad();
        return chats.getUnreadMessageCount();
    }

    /**
     * Отметить сообщение в чате клиента прочитанным
     * @param msgId Id сообщения
     * @param clientId Id клиента
     */
    public static void setReadClientMessage(int msgId, int clientId) {
        if (chats == null) return;
        Chat chat = chats.getClientChat(clientId);
        if (chat != null) {
            chat.setReadMsg(msgId);
            saveMessages(login);
            updatePersonalMessages();
        }
    }

    /**
     * Удалить все чаты для клиентов
     */
    public static void deleteAllClientChat() {
        if (chats == null) return;
        chats.deleteAllClientChat();
        saveMessages(login);
    }

    /**
     * Reloads when the Preferences login differs from the one in memory. The previous login's
     * chats are saved first, if there was a previous login, and login is updated only after the
     * new file is loaded.
     */
    private static void createOrLoad() {
        if (chats == null || !login.equals(Preferences.getLogin())) {
            if (!login.equals(Preferences.getLogin()) && !login.isEmpty()) saveMessages(login);
            loadMessages(Preferences.getLogin());
            login = Preferences.getLogin();
        }
    }

    /**
     * Does nothing unless auto-delete is on and a login is loaded. The setting is multiplied by
     * 3600 (60 × 60), so 24 becomes 86400. Each chat drops messages by that limit, chats left
     * empty are removed, and i steps back so the chat that moves into slot i is not skipped.
     */
    private static void autoDeleteMsgsBySettings() {
        if (!Preferences.isUseAutoDeleteMessageTime() || chats == null || TextUtils.isEmpty(login)) return;
        long deleteBeforeTime = Preferences.getAutoDeleteMessageTime() * 60L * 60L;
        for (int i = 0; i < chats.size(); i++) {
            Chat chain = chats.get(i);
            chain.deleteMsgByTime(deleteBeforeTime);
            if (chain.size() == 0) {
                chats.remove(chain);
                i--;
            }
        }
        Core.sendUnreadMessageSize();
    }

    /**
     * Clears every chat for the current login and writes the empty list at once.
     */
    public static void deleteAllMessageChain() {
        chats.clear();
        saveMessages(login);
        Core.sendUnreadMessageSize();
    }

    /**
     * Removes the chat itself once it has no messages left, then saves and refreshes.
     */
    public static void deleteMessageInChain(Chat chat, boolean all) {
        chat.deleteMsg(all);
        if (chat.size() == 0) chats.remove(chat);
        saveMessages(login);
        updatePersonalMessages();
        Core.sendUnreadMessageSize();
    }

    /**
     * The same random GUID goes into the local message and the network request, so
     * setMessageIdByGuid can later attach the server id. The message is added and screens are
     * refreshed before the network call.
     */
    public static void send(Context context, Opponent opponent, String text) {
        final String guid = UUID.randomUUID().toString();

        ChatMessage msg = new ChatMessage();
        msg.setSend(context, guid, text);

        Chat chat = getChatOrCreate(context, opponent);

        chat.addSend(msg);
        updatePersonalMessages();
        Network.getInstance().sendMessage(guid, opponent, text);
    }

    public static void showChatByKind(Activity activity, SenderKind kind) {
        Chat chat = chats.getOrCreateByKind(activity, kind);
        showPersonalMessages(activity, chat.getOpponent());
    }

    public static void showDriverChat(Activity activity, String driverName) {
        Chat chat = chats.getDriverChat(driverName);
        showPersonalMessages(activity, chat.getOpponent());
    }

    public static void showOrderChat(Activity activity, int orderId, String clientName) {
        Chat chat = chats.getClientChat(orderId, clientName);
        showPersonalMessages(activity, chat.getOpponent());
    }

    /**
     * Keeps the loaded history when the same order is reopened and otherwise starts a fresh
     * history chat. In both cases it asks for the next older page before opening the screen.
     */
    public static void showHistOrderChat(Activity activity, int orderId, String clientName) {
        if (histChatMessages == null || histChatMessages.getOpponent().getOrderId() != orderId) {
            histChatMessages = Chat.Companion.history(orderId, clientName);
        }
        Opponent opponent = histChatMessages.getOpponent();
        loadNextHistoryMessage(opponent.getOrderId());
        showPersonalMessages(activity, opponent);
    }

    public static void showPersonalMessages(Activity activity, Opponent opponent) {
        PersonalMessagesAct.show(activity, opponent);
    }

    public static void addIncomingMessage(NewChatMessage m){
        addIncomingMessage(Core.getApplication(), new Opponent(m), m.getText(), m.getMsgId());
    }

    /**
     * Only the chat returned by getClientChat() is searched for the GUID; the result is dropped
     * when there is no such chat.
     */
    public static void setMessageIdByGuid(ChatMessageCreateResultSubjectMsg message){
        Chat clientChat = chats.getClientChat();
        if (clientChat != null) {
            clientChat.setMessageIdByGuid(message.getMessageId(), message.getMessageGUID());
        }
    }

    public static void addIncomingMessage(Context context, String senderName, String text) {
        Opponent opponent = new Opponent(context, senderName);
        addIncomingMessage(context, opponent, text, -1);
    }

    /**
     * Common path for every incoming message, whether it comes from the network stream or from a
     * sender name.
     */
    public static void addIncomingMessage(Context context, Opponent opponent, String text, int msgId) {
        ChatMessage msg = new ChatMessage();
        msg.setIncoming(context, text, msgId, opponent.getSenderName());

        Chat chat = getChatOrCreate(context, opponent);
        chat.addIncoming(msg);

        // The save is delayed and merged with other saves rather than written at once.
        delaySave();

        //если никого нет то сообщение будет в попли-уп новых сообщений
        if (updatePersonalListener != null || updateChainListener != null){
            updateChain();
            updatePersonalMessages();
        } else {
            // Muted chats get neither the pop-up nor the sound below, but the message is still
            // stored and counted.
            if (!chat.isMute()) showNewMessage(chat, text);
        }

        if (!chat.isMute()) SoundWrapper.getInstance().playEvent(SoundEvents.Message);

        Core.sendUnreadMessageSize();

        // Reports back the state that setIncoming gave this message, using its message id.
        if (msg.getState() != null)
            Network.getInstance().sendChatMessageState(msgId, msg.getState().getCode());
    }

    /**
     * The personal screen is refreshed only when some message changed state, while the chain
     * screen and the unread count are refreshed every time.
     */
    public static void messageDelivered() {
        if (chats.messageDelivered()) updatePersonalMessages();
        delaySave();
        updateChain();
        Core.sendUnreadMessageSize();
    }

    /**
     * Drops the first queued pop-up entry for this chat's opponent. The break ends the for-each
     * loop right after the removal, before the changed list is iterated again.
     */
    public static void removeUnreadedMessages(Chat chat) {
        for (NewMessage um : newMessages) {
            if (um.sender.equals(chat.getOpponent())) {
                newMessages.remove(um);
                break;
            }
        }

        chat.setHasNew(false);
        if (chat.size() > 0) {
            // Tells the server the last message is read whenever the chat has messages, even if
            // none were new.
            Network.getInstance().sendChatMessageState(chat.getLastMessageId(), ChatMessageState.cmdRead.getCode());
        }

        // Writes the file only when the unread count actually changes.
        if (chat.getHasNewCount() > 0) {
            chat.setHasNewCount(0);
            saveMessages(login);
        }

        Core.sendUnreadMessageSize();
    }

    /**
     * Blank logins and "0" are never written. Auto-delete runs before writing, so pruned messages
     * are not saved.
     */
    private static void saveMessages(String login) {
        try {
            if (login.trim().isEmpty() || login.equals("0")) return;
            autoDeleteMsgsBySettings();
            Utils.saveFileBySerializable(String.format(Locale.ENGLISH, FILE_MESSAGE, login), DrvMessages.chats);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * A legacy file takes priority over the current one, and a converted result is written in the
     * new format straight away. Any failure is logged, and a null result is replaced by an empty
     * list.
     */
    private static void loadMessages(String login) {
        try {
            if (!login.trim().isEmpty() && !login.equals("0")) {
                boolean oldLoad = loadOldMessage(login);

                if (oldLoad) saveMessages(login);
                else DrvMessages.chats = (ChatList)Utils.loadFileBySerializable(String.format(Locale.ENGLISH, FILE_MESSAGE, login));
                autoDeleteMsgsBySettings();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        if (chats == null) chats = new ChatList();
    }

    /**
     * Returns true only when the legacy file existed and was read. It then deletes that file, so
     * the conversion happens once.
     */
    private static boolean loadOldMessage(String login) {
        if (login.trim().isEmpty() || login.equals("0")) return false;
        String fn = String.format(Locale.ENGLISH, FILE_OLD_MESSAGE, login);
        MessageChains oldChats = (MessageChains)Utils.loadFileBySerializable(fn);
        if (oldChats != null) {
            DrvMessages.chats = ChatList.Companion.convert(Core.getApplication(), oldChats);
            Core.getApplication().deleteFile(fn);
            return true;
        }
        return false;
    }

    /**
     * Number of the latest delayed save. Calls at 0 s, 2 s and 4 s post messages 1, 2 and 3; only
     * message 3 matches when handled, so a single save happens at about 9 s.
     */
    private static int lastDelaySaveWhat = 0;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * loads this class.
     */
    private static Handler delaySaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Saves under the login whose chats are in memory, not a newer one from the settings.
            if (lastDelaySaveWhat == msg.what) saveMessages(login);
        }
    };

    /**
     * Each call posts a new number five seconds ahead, so earlier pending saves become no-ops.
     */
    private static void delaySave() {
        delaySaveHandler.sendEmptyMessageDelayed(++lastDelaySaveWhat, 5 * 1000);
    }

    /**
     * Queues the pop-up text, then refreshes the pop-up if it is open or opens it over the main
     * activity if there is one. While the app is in the background it also shows a toast.
     */
    private static void showNewMessage(Chat chat, String text) {
        final String notificationText = chat.getTitleRow(Core.getApplication()) + ": " + text;
        newMessages.add(new NewMessage(chat.getOpponent(), notificationText));
        if (updateIncomingListener != null)
            updateIncomingMessageAct();
        else if (Core.getMainActivity() != null)
            IncomingMessageAct.show(Core.getMainActivity());
        if (Core.getApplication().isApplicationBroughtToBackground()) {
            Core.showToastNewMessage(notificationText);
        }
    }

    /**
     * Asks for messages older than the first one held in the history chat, sending 0 when that
     * chat is absent or empty. The request is stored so init can match its reply.
     */
    public static void loadNextHistoryMessage(int orderId) {
        int fromId = histChatMessages == null || histChatMessages.size() <= 0 || histChatMessages.get(0) == null
                ? 0 : histChatMessages.get(0).getMsgId();

        reqOrderChatHistMessage = new ReqOrderChatHistMessage(orderId, HISTORY_PAGE, fromId);
        sendOrderChatMessagesHistory(reqOrderChatHistMessage);
    }

    public static void sendOrderChatMessagesHistory(ReqOrderChatHistMessage msg) {
        Network.getInstance().sendOrderChatMessagesHistory(msg.orderId, msg.messagesCount, msg.getMessagesLesserThanId);
    }
}
