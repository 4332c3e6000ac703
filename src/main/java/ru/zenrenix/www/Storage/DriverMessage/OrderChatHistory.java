/*
 * Parses one history page at construction: the order id, plus one HistChatMessage per entry of
 * "messages", kept in the server's order.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A page of a past order's chat from the server ("order_chat_history")
 */
public class OrderChatHistory extends ArrayList<HistChatMessage> {
    private final int orderId;

    public OrderChatHistory(JSONObject m) {
        orderId = m.optInt("order_id");
        JSONArray messages = m.optJSONArray("messages");
        // A missing "messages" array leaves the page empty instead of failing.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            add(new HistChatMessage(messages.optJSONObject(i)));
        }
    }

    public int getOrderId() {
        return orderId;
    }
}
