package ru.zenrenix.www.Storage.DriverMessage;

import org.json.JSONObject;

/**
 * The server's id for a message sent to a client ("chat_message_created"), found by its GUID
 */
public class ChatMessageCreateResultSubjectMsg {
    private final int messageId;
    private final String messageGUID;

    public ChatMessageCreateResultSubjectMsg(JSONObject m) {
        messageId = m.optInt("msg_id", -1);
        messageGUID = m.optString("guid");
    }

    public int getMessageId() {
        return messageId;
    }

    public String getMessageGUID() {
        return messageGUID;
    }
}
