/*
 * Reads one server chat message from JSON into fixed fields once, at construction, and the getters
 * return them unchanged. Opponent has a constructor that builds the other side of the chat from
 * the sender kind, sender name and order id.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import org.json.JSONObject;

/**
 * A chat message from the server ("chat_message"): its id, text and sender
 */
public class NewChatMessage {
    private final int msgId;
    private final String text;
    private final SenderKind senderKind;
    private final String senderName;
    private final int orderId;

    public NewChatMessage(JSONObject m) {
        // A missing msg_id gives -1, but a missing order_id gives 0.
        msgId = m.optInt("msg_id", -1);
        text = m.optString("text");
        senderKind = SenderKind.parse(m.optString("sender_kind"));
        senderName = m.optString("sender_name");
        orderId = m.optInt("order_id");
    }

    public int getMsgId() {
        return msgId;
    }

    public String getText() {
        return text;
    }

    public SenderKind getSenderKind() {
        return senderKind;
    }

    public String getSenderName() {
        return senderName;
    }

    public int getOrderId() {
        return orderId;
    }
}
