/*
 * Part of the dispatch server stand-in (see DispatchServer): road events (sent to every driver;
 * a driver's new event is added and sent to all), tariff zones with the costs between them, the
 * city boundaries, and the drivers' GPS positions, recorded per driver and shown on the console.
 * Operator command "gps [login]" lists the last positions.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class MapFeature implements DispatchServer.Feature {
    /** How long a driver's road event lasts, s. */
    static final long ROAD_EVENT_LIFE_SEC = 2 * 3600;

    private DispatchServer server;
    private final Map<String, JsonObject> positions = new LinkedHashMap<>();

    @Override
    public void install(DispatchServer server) {
        this.server = server;
        server.on("gps", this::gps);
        server.on("new_road_event", this::newRoadEvent);
        server.command("gps", login -> {
            StringBuilder res = new StringBuilder();
            for (Map.Entry<String, JsonObject> e : positions.entrySet())
                if (login.isEmpty() || login.equals(e.getKey()))
                    res.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            return res.length() == 0 ? "no positions" : res.toString().trim();
        });
    }

    @Override
    public void loggedIn(DispatchServer.Session s) {
        s.send("road_events", roadEvents());
        s.send("zones", server.state().getAsJsonObject("zones"));
        s.send("city_ranges", server.state().getAsJsonObject("city_ranges"));
    }

    /** Types and the events that have not finished. */
    private JsonObject roadEvents() {
        JsonObject state = server.state().getAsJsonObject("road_events");
        JsonArray events = new JsonArray();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : state.getAsJsonArray("events")) {
            long finish = e.getAsJsonObject().has("finish_time") ? e.getAsJsonObject().get("finish_time").getAsLong() : 0;
            if (finish == 0 || finish > now)
                events.add(e);
        }
        JsonObject res = new JsonObject();
        res.add("types", state.get("types"));
        res.add("events", events);
        return res;
    }

    /** {"cmd":"gps","lon","lat","speed","course","provider"}: the driver's last position. */
    private void gps(DispatchServer.Session s, JsonObject m) {
        JsonObject p = m.deepCopy();
        p.remove("cmd");
        positions.put(s.login(), p);
        System.out.println("gps " + s.login() + ": " + p);
    }

    /** {"cmd":"new_road_event","type_id","comment","lat","lon"}: added, then sent to all. */
    private void newRoadEvent(DispatchServer.Session s, JsonObject m) {
        JsonObject state = server.state().getAsJsonObject("road_events");
        JsonArray events = state.getAsJsonArray("events");
        JsonObject e = new JsonObject();
        e.addProperty("id", events.size() + 1);
        for (String key : new String[]{"type_id", "comment", "lat", "lon"})
            e.add(key, m.get(key));
        e.addProperty("login", s.login());
        e.addProperty("finish_time", System.currentTimeMillis() / 1000 + ROAD_EVENT_LIFE_SEC);
        events.add(e);
        JsonObject all = roadEvents();
        for (DispatchServer.Session session : server.sessions(null))
            session.send("road_events", all);
    }
}
