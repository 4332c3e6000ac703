package ru.zenrenix.www.Storage.DriverMessage;

import org.json.JSONObject;

import ru.zenrenix.www.Core;

/**
 * A message of a past order's chat, as the server sends it in a history page
 */
public class HistChatMessage {
    private final JSONObject m;

    public HistChatMessage(JSONObject m) {
        this.m = m;
    }

    public ChatMessage getChatMessage() {
        ChatMessage msg = new ChatMessage();
        if (m.optBoolean("incoming")) {
            msg.setIncoming(Core.getApplication(), m.optString("text"), m.optInt("msg_id", -1), m.optString("sender_name"));
        } else {
            msg.setSend(Core.getApplication(), "", m.optString("text"));
            msg.setMsgId(m.optInt("msg_id", -1));
            msg.setDelivered(true);
        }
        msg.setTime(Core.getApplication(), m.optLong("time") * 1000L);
        return msg;
    }
}
