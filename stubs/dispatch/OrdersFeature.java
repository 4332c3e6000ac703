/*
 * Part of the dispatch server stand-in (see DispatchServer): orders. Each order in "orders" has a
 * stand-in "status" (free, prior, offered, current, queue, done, cancelled), the "driver" it is
 * assigned to and, while current, its "state" (Accepted, AtPlace, Inside). The driver takes free
 * and prior orders, answers offers, reports at place and inside, asks to be connected with the
 * client, gets his history and rates the last order; taking one order of a bundle takes the
 * whole bundle (the rest goes to his queue). Also sends the partner services, bundle types and
 * the attribute catalogue. The taximeter's result (calc_order) gets a bill: a cashless order is
 * paid from the client's account, one paid by bank card ("bank_card") waits for the payment, the
 * client's "bonus" pays what it can; the rest is cash. A closed order goes to the history, which
 * tells whether each order has a chat ("order_chats").
 * Operator commands: "offer <order id> <login>" offers an order to a driver, "cancel <order id>"
 * cancels a driver's order. A bank card payment is done only by a test's own call.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class OrdersFeature implements DispatchServer.Feature {
    private DispatchServer server;

    @Override
    public void install(DispatchServer server) {
        this.server = server;
        for (JsonElement e : orders()) // a finished order seeded without its time finished as the server started
            if (is(e.getAsJsonObject(), "status", "done") && !e.getAsJsonObject().has("finish_time"))
                e.getAsJsonObject().addProperty("finish_time", System.currentTimeMillis());
        server.on("take_order", (s, m) -> take(s.login(), order(m), false));
        server.on("order_answer", (s, m) -> {
            JsonObject o = order(m);
            if (o == null || !is(o, "status", "offered") || !is(o, "driver", s.login()))
                return;
            if (m.get("accept").getAsBoolean())
                take(s.login(), o, true);
            else {
                o.addProperty("status", "free");
                o.remove("driver");
                lists();
            }
        });
        server.on("set_order_state", (s, m) -> {
            JsonObject o = order(m);
            if (o != null && is(o, "status", "current") && is(o, "driver", s.login())) {
                o.add("state", m.get("state"));
                sendState(o);
            }
        });
        server.on("connect_client", (s, m) -> {
            JsonObject o = order(m);
            if (o != null && is(o, "driver", s.login()))
                o.addProperty("connect_requests", (o.has("connect_requests") ? o.get("connect_requests").getAsInt() : 0) + 1);
        });
        server.on("orders_history", (s, m) -> {
            JsonArray res = new JsonArray();
            long from = m.get("from").getAsLong(), to = m.get("to").getAsLong();
            for (JsonElement e : orders()) {
                JsonObject o = e.getAsJsonObject();
                long finish = o.has("finish_time") ? o.get("finish_time").getAsLong() : 0;
                if (is(o, "status", "done") && is(o, "driver", s.login()) && finish >= from && finish <= to) {
                    JsonObject item = o.deepCopy();
                    JsonArray chat = server.state().getAsJsonObject("order_chats").getAsJsonArray(o.get("id").getAsString());
                    item.addProperty("has_chat_messages", chat != null && chat.size() > 0);
                    res.add(item);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("orders", res);
            s.send("orders_history", answer);
        });
        server.on("set_rating", (s, m) -> {
            JsonObject o = order(m);
            if (o != null && is(o, "driver", s.login()))
                o.add("rating", m.get("rating"));
        });
        server.on("calc_order", (s, m) -> {
            JsonObject o = order(m);
            if (o == null || !is(o, "status", "current") || !is(o, "driver", s.login()))
                return;
            double sum = m.get("sum").getAsDouble();
            double bonus = Math.min(o.has("bonus") ? o.get("bonus").getAsDouble() : 0, sum);
            boolean card = o.has("bank_card") && o.get("bank_card").getAsBoolean();
            boolean cashless = o.has("cashless") && o.get("cashless").getAsBoolean();
            JsonObject bill = new JsonObject();
            bill.add("order_id", o.get("id"));
            bill.addProperty("sum", sum);
            bill.addProperty("bonus_sum", bonus);
            bill.addProperty("cashless_sum", cashless ? sum - bonus : 0);
            bill.addProperty("bank_card_sum", card && !cashless ? sum - bonus : 0);
            bill.addProperty("cash_sum", cashless || card ? 0 : sum - bonus);
            if (card && !cashless)
                bill.addProperty("auto_payment", "Wait");
            bill.addProperty("paid", cashless || !card);
            bill.addProperty("close_dialog", card && !cashless);
            o.add("bill", bill);
            s.send("bill", bill);
        });
        server.on("close_order", (s, m) -> {
            JsonObject o = order(m);
            if (o == null || !o.has("bill") || !is(o, "status", "current") || !is(o, "driver", s.login()))
                return;
            JsonObject bill = o.getAsJsonObject("bill");
            for (String key : new String[]{"cash_sum", "cashless_sum", "bonus_sum", "bank_card_sum"})
                o.add(key, bill.get(key));
            o.add("amount", bill.get("sum"));
            o.addProperty("use_balance_change", true);
            o.addProperty("balance_change_sum", bill.get("sum").getAsDouble() - bill.get("cash_sum").getAsDouble());
            o.addProperty("finish_time", System.currentTimeMillis());
            o.add("print_check", m.get("print_check"));
            o.addProperty("status", "done");
            sendState(o);
            next(s.login());
            lists();
        });
        server.command("offer", args -> {
            String[] a = args.split("\\s+");
            JsonObject o = a.length < 2 ? null : order(Integer.parseInt(a[0]));
            if (o == null || !(is(o, "status", "free") || is(o, "status", "prior")) || server.sessions(a[1]).isEmpty())
                return "usage: offer <free order id> <logged-in login>";
            o.addProperty("status", "offered");
            o.addProperty("driver", a[1]);
            JsonObject offer = new JsonObject();
            offer.add("order", o);
            for (DispatchServer.Session s : server.sessions(a[1]))
                s.send("order_offer", offer);
            lists();
            return "offered " + a[0] + " to " + a[1];
        });
        server.command("cancel", args -> {
            JsonObject o = order(Integer.parseInt(args.trim()));
            if (o == null || !o.has("driver"))
                return "usage: cancel <id of a driver's order>";
            o.addProperty("status", "cancelled");
            sendState(o);
            next(o.get("driver").getAsString());
            lists();
            return "cancelled " + args.trim();
        });
    }

    /** The client's bank card payment for the order goes through (DispatchServer.completeCardPayment). */
    void completeCardPayment(int orderId) {
        JsonObject o = order(orderId);
        if (o == null || !o.has("bill") || !o.getAsJsonObject("bill").has("auto_payment"))
            throw new IllegalArgumentException("order " + orderId + " is not waiting for its card payment");
        JsonObject bill = o.getAsJsonObject("bill");
        bill.addProperty("auto_payment", "Success");
        bill.addProperty("paid", true);
        for (DispatchServer.Session s : server.sessions(o.get("driver").getAsString()))
            s.send("bill", bill);
    }

    @Override
    public void loggedIn(DispatchServer.Session s) {
        for (String key : new String[]{"markets", "bundle_types", "attributes", "global_attributes"})
            s.send(key, server.state().getAsJsonObject(key));
        s.send("orders", lists(s.login()));
        JsonObject current = current(s.login());
        s.send("order_state", current != null ? state(current) : ParkingFeature.number("order_id", 0));
        if (current != null && current.has("bill"))
            s.send("bill", current.getAsJsonObject("bill"));
    }

    /** The driver takes the order and the rest of its bundle; an offer he accepts is his. */
    private void take(String login, JsonObject o, boolean accepted) {
        if (o == null || !(accepted || is(o, "status", "free") || is(o, "status", "prior") && !o.has("driver")))
            return;
        int bundle = o.has("bundle_id") ? o.get("bundle_id").getAsInt() : 0;
        o.addProperty("driver", login);
        if (!is(o, "status", "prior"))
            give(login, o); // a prior order becomes his prior
        for (JsonElement e : orders()) {
            JsonObject b = e.getAsJsonObject();
            if (bundle > 0 && b.has("bundle_id") && b.get("bundle_id").getAsInt() == bundle && is(b, "status", "free")) {
                b.addProperty("driver", login);
                give(login, b);
            }
        }
        lists();
    }

    /** His current order if he has none, else the next in his queue. */
    private void give(String login, JsonObject o) {
        boolean current = current(login) == null;
        o.addProperty("status", current ? "current" : "queue");
        if (current) {
            o.addProperty("state", "Accepted");
            sendState(o);
        }
    }

    /** The driver's first queued order becomes his current one. */
    void next(String login) {
        if (current(login) != null)
            return;
        for (JsonElement e : orders())
            if (is(e.getAsJsonObject(), "status", "queue") && is(e.getAsJsonObject(), "driver", login)) {
                e.getAsJsonObject().addProperty("status", "current");
                e.getAsJsonObject().addProperty("state", "Accepted");
                sendState(e.getAsJsonObject());
                return;
            }
    }

    /** Sends the driver his order's state ("None" once it is no longer his to do). */
    void sendState(JsonObject o) {
        for (DispatchServer.Session s : server.sessions(o.get("driver").getAsString()))
            s.send("order_state", state(o));
    }

    private JsonObject state(JsonObject o) {
        JsonObject m = new JsonObject();
        m.add("order_id", o.get("id"));
        m.addProperty("state", is(o, "status", "current") ? o.get("state").getAsString() : "None");
        m.add("order", o);
        return m;
    }

    /** Sends every logged-in driver his lists, and the parkings with their orders counted anew. */
    void lists() {
        for (DispatchServer.Session s : server.sessions(null))
            s.send("orders", lists(s.login()));
        ParkingFeature.sendParkings(server);
    }

    private JsonObject lists(String login) {
        JsonObject m = new JsonObject();
        for (String list : new String[]{"free", "prior", "queue", "my_prior"})
            m.add(list, new JsonArray());
        for (JsonElement e : orders()) {
            JsonObject o = e.getAsJsonObject();
            boolean mine = is(o, "driver", login);
            if (is(o, "status", "free") && WorkFeature.passesFilter(server, login, o))
                m.getAsJsonArray("free").add(o);
            else if (is(o, "status", "prior") && (mine || !o.has("driver") && WorkFeature.passesFilter(server, login, o)))
                m.getAsJsonArray(mine ? "my_prior" : "prior").add(o);
            else if (is(o, "status", "queue") && mine)
                m.getAsJsonArray("queue").add(o);
        }
        return m;
    }

    JsonObject current(String login) {
        for (JsonElement e : orders())
            if (is(e.getAsJsonObject(), "status", "current") && is(e.getAsJsonObject(), "driver", login))
                return e.getAsJsonObject();
        return null;
    }

    private JsonArray orders() {
        return server.state().getAsJsonArray("orders");
    }

    JsonObject order(JsonObject m) {
        return m.has("order_id") ? order(m.get("order_id").getAsInt()) : null;
    }

    private JsonObject order(int id) {
        for (JsonElement e : orders())
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    static boolean is(JsonObject o, String key, String value) {
        return o.has(key) && o.get(key).getAsString().equals(value);
    }
}
