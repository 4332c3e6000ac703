/*
 * Part of the dispatch server stand-in (see DispatchServer): the driver's working state — crew
 * states, shifts (start, stop, the list to choose from, the fixed schedule), the car chosen before
 * a shift, car reservation, order filters and distributions. Each driver's choices are kept in his
 * entry of "drivers" (crew_state, shift_id, car_id, reserved_car_id, filter_id, distrib_id).
 * Operator command: "crew_state <login> <state id>" sets a driver's crew state as a dispatcher does.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalTime;

class WorkFeature implements DispatchServer.Feature {
    private DispatchServer server;

    @Override
    public void install(DispatchServer server) {
        this.server = server;
        server.on("set_crew_state", (s, m) -> {
            driver(s).add("crew_state", m.get("id"));
            s.send("crew_state", ParkingFeature.number("id", m.get("id").getAsInt()));
        });
        server.on("shifts", (s, m) -> s.send("shifts", list("shifts", shifts())));
        server.on("fixed_shifts", (s, m) -> s.send("fixed_shifts", list("shifts", shifts())));
        server.on("start_shift", (s, m) -> {
            driver(s).add("shift_id", m.get("shift_id"));
            s.send("shift", shift(s));
        });
        server.on("stop_shift", (s, m) -> {
            driver(s).addProperty("shift_id", 0);
            s.send("shift", shift(s));
        });
        server.on("avail_cars", (s, m) -> s.send("avail_cars", list("cars", freeCars(s.login(), "car_id"))));
        server.on("set_car", this::setCar);
        server.on("reserve_cars", (s, m) -> s.send("reserve_cars", reserveCars(s)));
        server.on("reserve_car", (s, m) -> {
            driver(s).add("reserved_car_id", m.get("car_id"));
            s.send("reserve_cars", reserveCars(s));
        });
        server.on("set_filter", (s, m) -> {
            driver(s).add("filter_id", m.get("id"));
            s.send("filters", collection(s, "filters", "filter_id"));
            server.feature(OrdersFeature.class).lists();
        });
        server.on("set_distrib", (s, m) -> {
            driver(s).add("distrib_id", m.get("id"));
            s.send("distribs", collection(s, "distribs", "distrib_id"));
        });
        server.command("crew_state", args -> {
            String[] a = args.split("\\s+");
            JsonObject d = a.length < 2 ? null : LoginFeature.driver(server, a[0]);
            if (d == null)
                return "usage: crew_state <login> <state id>";
            d.addProperty("crew_state", Integer.parseInt(a[1]));
            for (DispatchServer.Session s : server.sessions(a[0]))
                s.send("crew_state", ParkingFeature.number("id", Integer.parseInt(a[1])));
            return a[0] + " crew state " + a[1];
        });
    }

    @Override
    public void loggedIn(DispatchServer.Session s) {
        if (!driver(s).has("crew_state"))
            driver(s).add("crew_state", array("crew_states").get(0).getAsJsonObject().get("id"));
        s.send("crew_states", list("states", array("crew_states")));
        s.send("crew_state", ParkingFeature.number("id", intOf(driver(s), "crew_state")));
        s.send("shift", shift(s));
        s.send("filters", collection(s, "filters", "filter_id"));
        s.send("distribs", collection(s, "distribs", "distrib_id"));
    }

    /**
     * Whether the driver's order filter lets this order through to him: a filter may take only
     * the orders of his parking ("park_only", the order's "park_id") or only prior orders
     * ("prior_only").
     */
    static boolean passesFilter(DispatchServer server, String login, JsonObject order) {
        JsonObject d = LoginFeature.driver(server, login);
        JsonObject f = byId(server.state().getAsJsonObject("filters").getAsJsonArray("items"), intOf(d, "filter_id"));
        if (f == null)
            return true;
        if (f.has("park_only") && f.get("park_only").getAsBoolean()) {
            int park = -1;
            for (JsonElement p : server.state().getAsJsonArray("parkings"))
                if (p.getAsJsonObject().getAsJsonArray("queue").contains(d.get("login")))
                    park = p.getAsJsonObject().get("id").getAsInt();
            if (intOf(order, "park_id") != park)
                return false;
        }
        return !(f.has("prior_only") && f.get("prior_only").getAsBoolean()) || order.get("status").getAsString().equals("prior");
    }

    private JsonObject driver(DispatchServer.Session s) {
        return LoginFeature.driver(server, s.login());
    }

    private JsonArray array(String name) {
        return server.state().getAsJsonArray(name);
    }

    private static int intOf(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsInt() : 0;
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject list(String name, JsonArray items) {
        JsonObject o = new JsonObject();
        o.add(name, items);
        return o;
    }

    /** The shifts, each with "is_work": whether it is going now by its "start" and "end" (HH:mm; an end before the start is the next day's). */
    private JsonArray shifts() {
        JsonArray res = array("shifts").deepCopy();
        LocalTime now = LocalTime.now();
        for (JsonElement e : res) {
            JsonObject shift = e.getAsJsonObject();
            LocalTime start = LocalTime.parse(shift.get("start").getAsString()), end = LocalTime.parse(shift.get("end").getAsString());
            shift.addProperty("is_work", start.isBefore(end) ? !now.isBefore(start) && now.isBefore(end) : !now.isBefore(start) || now.isBefore(end));
        }
        return res;
    }

    /** {"on_shift", and the shift's "id", "name", "start", "end"} */
    private JsonObject shift(DispatchServer.Session s) {
        JsonObject shift = byId(array("shifts"), intOf(driver(s), "shift_id"));
        JsonObject res = shift == null ? new JsonObject() : shift.deepCopy();
        res.addProperty("on_shift", shift != null);
        return res;
    }

    /** The cars that no other driver holds under this field (car_id or reserved_car_id). */
    private JsonArray freeCars(String login, String field) {
        JsonArray res = new JsonArray();
        for (JsonElement c : array("cars")) {
            boolean free = true;
            for (JsonElement d : array("drivers"))
                if (!d.getAsJsonObject().get("login").getAsString().equals(login)
                        && intOf(d.getAsJsonObject(), field) == c.getAsJsonObject().get("id").getAsInt())
                    free = false;
            if (free)
                res.add(c);
        }
        return res;
    }

    /** The chosen car becomes the driver's; his driver info follows, then the shifts to start. */
    private void setCar(DispatchServer.Session s, JsonObject m) {
        JsonObject car = byId(array("cars"), m.get("car_id").getAsInt());
        JsonObject d = driver(s);
        if (car != null) {
            d.add("car_id", car.get("id"));
            for (String field : new String[]{"car_mark", "car_color", "car_gosnumber"})
                d.add(field, car.get(field));
        }
        JsonObject info = d.deepCopy();
        info.remove("password");
        s.send("driver_info", info);
        s.send("shifts", list("shifts", shifts()));
    }

    /** {"cars": the reservable cars no one else reserved, "reserved_id"} */
    private JsonObject reserveCars(DispatchServer.Session s) {
        JsonArray cars = new JsonArray();
        for (JsonElement c : freeCars(s.login(), "reserved_car_id"))
            if (c.getAsJsonObject().has("reservable") && c.getAsJsonObject().get("reservable").getAsBoolean())
                cars.add(c);
        JsonObject res = list("cars", cars);
        res.addProperty("reserved_id", intOf(driver(s), "reserved_car_id"));
        return res;
    }

    /** {"items", "current", and for distributions "can_set"} */
    private JsonObject collection(DispatchServer.Session s, String name, String field) {
        JsonObject c = server.state().getAsJsonObject(name).deepCopy();
        c.addProperty("current", intOf(driver(s), field));
        return c;
    }
}
