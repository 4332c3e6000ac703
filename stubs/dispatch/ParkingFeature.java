/*
 * Part of the dispatch server stand-in (see DispatchServer): the parkings (their orders and the
 * crews queued on them), the crews at a parking, the driver's block, the alarm and the list of
 * banned apps. Operator commands: "park <login> <park id>" puts a driver at the end of a parking's
 * queue (0: off every queue), "block <login> <seconds>" blocks a driver (0: unblocks), "alarms"
 * lists the alarms received.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

class ParkingFeature implements DispatchServer.Feature {
    private DispatchServer server;

    @Override
    public void install(DispatchServer server) {
        this.server = server;
        server.on("park_info", this::parkInfo);
        server.on("alarm", this::alarm);
        server.command("park", this::park);
        server.command("block", this::block);
        server.command("alarms", args -> String.valueOf(server.state().get("alarms")));
    }

    @Override
    public void loggedIn(DispatchServer.Session s) {
        s.send("parkings", parkings(server, s.login()));
        JsonObject apps = new JsonObject();
        apps.add("apps", server.state().getAsJsonArray("banned_apps"));
        s.send("banned_apps", apps);
        s.send("driver_block", number("sec", blockSec(LoginFeature.driver(server, s.login()))));
    }

    /** The parkings as this driver sees them: orders, crews queued, his parking and place. */
    private static JsonObject parkings(DispatchServer server, String login) {
        JsonObject res = new JsonObject();
        JsonArray list = new JsonArray();
        res.addProperty("current_park_id", 0);
        res.addProperty("position", -1);
        for (JsonElement e : server.state().getAsJsonArray("parkings")) {
            JsonObject p = e.getAsJsonObject();
            JsonArray queue = p.getAsJsonArray("queue");
            JsonObject item = new JsonObject();
            item.add("id", p.get("id"));
            item.add("name", p.get("name"));
            item.add("orders", orders(server, p.get("id").getAsInt()));
            item.addProperty("cars_count", queue.size());
            list.add(item);
            for (int i = 0; i < queue.size(); i++)
                if (queue.get(i).getAsString().equals(login)) {
                    res.add("current_park_id", p.get("id"));
                    res.addProperty("position", i + 1);
                }
        }
        res.add("parkings", list);
        return res;
    }

    /** Ids of the free orders (state "orders") waiting at this parking. */
    private static JsonArray orders(DispatchServer server, int parkId) {
        JsonArray ids = new JsonArray();
        JsonArray orders = server.state().getAsJsonArray("orders");
        for (int i = 0; orders != null && i < orders.size(); i++) {
            JsonObject o = orders.get(i).getAsJsonObject();
            if (o.has("park_id") && o.get("park_id").getAsInt() == parkId && (!o.has("status") || o.get("status").getAsString().equals("free")))
                ids.add(o.get("id"));
        }
        return ids;
    }

    private JsonObject parking(int id) {
        for (JsonElement e : server.state().getAsJsonArray("parkings"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    /** {"cmd":"park_info","park_id"} → the crews queued there: "name" (login), "text". */
    private void parkInfo(DispatchServer.Session s, JsonObject m) {
        JsonObject p = parking(m.get("park_id").getAsInt());
        JsonArray crews = new JsonArray();
        for (int i = 0; p != null && i < p.getAsJsonArray("queue").size(); i++) {
            JsonObject d = LoginFeature.driver(server, p.getAsJsonArray("queue").get(i).getAsString());
            JsonObject crew = new JsonObject();
            crew.add("name", d.get("login"));
            crew.addProperty("text", (i + 1) + ". " + d.get("crew_code").getAsString() + " " + d.get("drv_name").getAsString()
                    + ", " + d.get("car_mark").getAsString());
            crews.add(crew);
        }
        JsonObject res = number("park_id", m.get("park_id").getAsInt());
        res.add("crews", crews);
        s.send("park_info", res);
    }

    /** {"cmd":"alarm"}: recorded and shown on the console. */
    private void alarm(DispatchServer.Session s, JsonObject m) {
        JsonObject alarm = new JsonObject();
        alarm.addProperty("login", s.login());
        alarm.addProperty("time", new Date().toString());
        if (!server.state().has("alarms"))
            server.state().add("alarms", new JsonArray());
        server.state().getAsJsonArray("alarms").add(alarm);
        System.out.println("dispatch: ALARM from driver " + s.login());
    }

    private String park(String args) {
        String[] a = args.split("\\s+");
        if (a.length < 2 || LoginFeature.driver(server, a[0]) == null)
            return "usage: park <login> <park id>";
        for (JsonElement e : server.state().getAsJsonArray("parkings")) {
            JsonArray queue = e.getAsJsonObject().getAsJsonArray("queue");
            for (int i = queue.size() - 1; i >= 0; i--)
                if (queue.get(i).getAsString().equals(a[0]))
                    queue.remove(i);
        }
        JsonObject p = parking(Integer.parseInt(a[1]));
        if (p != null)
            p.getAsJsonArray("queue").add(a[0]);
        server.feature(OrdersFeature.class).lists();
        return p == null ? a[0] + " off the parkings" : a[0] + " queued at " + p.get("name").getAsString();
    }

    /** Sends every driver the parkings anew (after a queue or the orders changed). */
    static void sendParkings(DispatchServer server) {
        for (DispatchServer.Session s : server.sessions(null))
            s.send("parkings", parkings(server, s.login()));
    }

    private String block(String args) {
        String[] a = args.split("\\s+");
        JsonObject d = a.length < 2 ? null : LoginFeature.driver(server, a[0]);
        if (d == null)
            return "usage: block <login> <seconds>";
        d.addProperty("block_until", System.currentTimeMillis() + Long.parseLong(a[1]) * 1000);
        for (DispatchServer.Session s : server.sessions(a[0]))
            s.send("driver_block", number("sec", blockSec(d)));
        return a[0] + " blocked for " + blockSec(d) + " s";
    }

    private static long blockSec(JsonObject driver) {
        return driver.has("block_until") ? Math.max(0, (driver.get("block_until").getAsLong() - System.currentTimeMillis()) / 1000) : 0;
    }

    static JsonObject number(String name, Number value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }
}
