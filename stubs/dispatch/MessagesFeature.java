/*
 * Part of the dispatch server stand-in (see DispatchServer): chats between the driver, the
 * dispatcher, other drivers and an order's client, delivery confirmations, order-chat history,
 * message templates and news. Operator commands: "msg" sends a message, "news" publishes a news
 * item; messages to the dispatcher are printed for the operator.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class MessagesFeature implements DispatchServer.Feature {
    private DispatchServer server;
    private int lastMsgId = 1000;

    @Override
    public void install(DispatchServer server) {
        this.server = server;
        server.on("send_message", this::sendMessage);
        server.on("chat_message_state", (s, m) ->
                System.out.println(s.login() + ": message " + m.get("msg_id") + " state " + m.get("state")));
        server.on("order_chat_history", this::orderChatHistory);
        server.on("news_item_req", this::newsItem);
        server.command("msg", this::operatorMessage);
        server.command("news", this::publishNews);
    }

    @Override
    public void loggedIn(DispatchServer.Session s) {
        s.send("news_list", newsList());
        JsonObject templates = server.state().getAsJsonObject("templates");
        JsonObject answer = new JsonObject();
        answer.add("version", templates.get("version"));
        answer.add("templates", templates.get("list"));
        s.send("templates", answer);
    }

    /**
     * {"cmd":"send_message","guid","kind","name","order_id","text"}: to all drivers, to one driver
     * (by crew code or name), to the dispatcher (printed) or to the client of an order (kept in
     * the order's chat, its id answered by GUID); then "message_delivered".
     */
    private void sendMessage(DispatchServer.Session s, JsonObject m) {
        String kind = m.get("kind").getAsString();
        String text = m.get("text").getAsString();
        String from = LoginFeature.driver(server, s.login()).get("crew_code").getAsString();
        int msgId = ++lastMsgId;
        switch (kind) {
            case "all":
                for (DispatchServer.Session other : server.sessions(null))
                    if (other != s)
                        other.send("chat_message", message(msgId, text, "all", from, 0));
                break;
            case "driver":
                String to = m.get("name").getAsString();
                for (DispatchServer.Session other : server.sessions(null)) {
                    JsonObject driver = LoginFeature.driver(server, other.login());
                    if (to.equals(driver.get("crew_code").getAsString()) || to.equals(driver.get("drv_name").getAsString()))
                        other.send("chat_message", message(msgId, text, "driver", from, 0));
                }
                break;
            case "client":
                int orderId = m.get("order_id").getAsInt();
                orderChat(orderId).add(historyMessage(msgId, text, false, from));
                JsonObject created = new JsonObject();
                created.addProperty("guid", m.get("guid").getAsString());
                created.addProperty("msg_id", msgId);
                s.send("chat_message_created", created);
                break;
            default:
                System.out.println(s.login() + " to the dispatcher: " + text);
        }
        s.send("message_delivered", null);
    }

    /** {"cmd":"order_chat_history","order_id","count","lesser_than_id"(0: the newest)}. */
    private void orderChatHistory(DispatchServer.Session s, JsonObject m) {
        int orderId = m.get("order_id").getAsInt();
        int lesserThan = m.get("lesser_than_id").getAsInt();
        List<JsonElement> older = new ArrayList<>();
        for (JsonElement e : orderChat(orderId))
            if (lesserThan <= 0 || e.getAsJsonObject().get("msg_id").getAsInt() < lesserThan)
                older.add(e);
        JsonArray page = new JsonArray();
        for (int i = older.size() - 1; i >= 0 && page.size() < m.get("count").getAsInt(); i--)
            page.add(older.get(i));
        JsonObject answer = new JsonObject();
        answer.addProperty("order_id", orderId);
        answer.add("messages", page);
        s.send("order_chat_history", answer);
    }

    /** {"cmd":"news_item_req","news_id"} → the whole item. */
    private void newsItem(DispatchServer.Session s, JsonObject m) {
        for (JsonElement e : server.state().getAsJsonArray("news"))
            if (e.getAsJsonObject().get("id").getAsInt() == m.get("news_id").getAsInt())
                s.send("news_item", e.getAsJsonObject());
    }

    /** "msg login|* disp|system|all|client:order_id text": a message to the driver(s). */
    private String operatorMessage(String args) {
        String[] p = args.split("\\s+", 3);
        if (p.length < 3)
            return "msg login|* disp|system|all|client:order_id text";
        String[] kind = p[1].split(":");
        int orderId = kind.length > 1 ? Integer.parseInt(kind[1]) : 0;
        String sender = kind[0].equals("disp") ? "Диспетчер" : kind[0].equals("client") ? "Клиент" : "";
        int msgId = ++lastMsgId;
        if (orderId > 0)
            orderChat(orderId).add(historyMessage(msgId, p[2], true, sender));
        List<DispatchServer.Session> sessions = server.sessions(p[0].equals("*") ? null : p[0]);
        for (DispatchServer.Session s : sessions)
            s.send("chat_message", message(msgId, p[2], kind[0], sender, orderId));
        return "message " + msgId + " sent to " + sessions.size();
    }

    /** "news [!]header|body" ("!": important): publishes a news item to every driver. */
    private String publishNews(String args) {
        String[] p = args.split("\\|", 2);
        if (p.length < 2)
            return "news [!]header|body";
        JsonArray news = server.state().getAsJsonArray("news");
        int id = 1;
        for (JsonElement e : news)
            id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("version", 1);
        item.addProperty("change_time", System.currentTimeMillis() / 1000);
        item.addProperty("header", p[0].replaceFirst("^!", "").trim());
        item.addProperty("body", p[1].trim());
        item.addProperty("important", p[0].startsWith("!"));
        news.add(item);
        for (DispatchServer.Session s : server.sessions(null))
            s.send("news_list", newsList());
        return "news " + id + " published";
    }

    /** The news without their texts: the app asks for a text when it is opened. */
    private JsonObject newsList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : server.state().getAsJsonArray("news")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.remove("body");
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("news", list);
        return answer;
    }

    private JsonArray orderChat(int orderId) {
        JsonObject chats = server.state().getAsJsonObject("order_chats");
        if (!chats.has(String.valueOf(orderId)))
            chats.add(String.valueOf(orderId), new JsonArray());
        return chats.getAsJsonArray(String.valueOf(orderId));
    }

    private static JsonObject message(int msgId, String text, String kind, String sender, int orderId) {
        JsonObject m = new JsonObject();
        m.addProperty("msg_id", msgId);
        m.addProperty("text", text);
        m.addProperty("sender_kind", kind);
        m.addProperty("sender_name", sender);
        m.addProperty("order_id", orderId);
        return m;
    }

    private static JsonObject historyMessage(int msgId, String text, boolean incoming, String sender) {
        JsonObject m = new JsonObject();
        m.addProperty("msg_id", msgId);
        m.addProperty("text", text);
        m.addProperty("incoming", incoming);
        m.addProperty("sender_name", sender);
        m.addProperty("time", System.currentTimeMillis() / 1000);
        return m;
    }
}
