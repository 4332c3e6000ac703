/*
 * Part of the dispatch server stand-in (see DispatchServer): the drivers' photo inspections of
 * their cars. Sends each driver his inspection state ("photo_exams") and the angle list
 * ("camera_angles"), takes photos part by part ("photo_part") and tells where an unfinished upload
 * stands after a login ("photo_parts"). Operator command "photo": demand a plan or an express
 * inspection, or confirm the photos received.
 */
package dispatch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one in-memory record per login, made on first use with its next plan time set to now plus
 * "plan_period_sec" in seconds, and rebuilds the exams message from that record and the
 * "photo_inspection" settings each time it is sent. A photo's parts must arrive in order. Part 0
 * starts or restarts the upload under its hash and express flag, and a later part is accepted only
 * when it is the next one expected. The last part marks that angle as received, and once every due
 * angle is in, the exams message is sent again. The operator's "confirm" then clears the demands
 * and the uploads.
 */
class PhotoFeature implements DispatchServer.Feature {
    private DispatchServer server;
    private final Map<String, Inspection> inspections = new HashMap<>();

    /** One driver's inspection. */
    private static class Inspection {
        boolean needPlan, needExpress;
        int planState = 1;
        long nextPlanTime;
        final Set<String> received = new HashSet<>(); // "plan:<angle>", "express:<angle>"
        final Map<String, Upload> uploads = new HashMap<>(); // by "<hash>:<express>"
    }

    /** A photo coming in parts. */
    private static class Upload {
        String hash;
        int angle, partsCount, next;
        boolean express;
    }

    @Override
    public void install(DispatchServer server) {
        this.server = server;
        server.on("camera_angles", this::cameraAngles);
        server.on("photo_part", this::photoPart);
        server.command("photo", this::command);
    }

    private JsonObject config() {
        return server.state().getAsJsonObject("photo_inspection");
    }

    private Inspection inspection(String login) {
        return inspections.computeIfAbsent(login, l -> {
            Inspection i = new Inspection();
            i.nextPlanTime = System.currentTimeMillis() / 1000 + config().get("plan_period_sec").getAsLong();
            return i;
        });
    }

    @Override
    public void loggedIn(DispatchServer.Session s) {
        Inspection i = inspection(s.login());
        s.send("photo_exams", exams(i));
        for (Upload u : i.uploads.values())
            if (u.next < u.partsCount) {
                JsonObject m = new JsonObject();
                m.addProperty("hash", u.hash);
                m.addProperty("part", u.next);
                m.addProperty("parts_count", u.partsCount);
                s.send("photo_parts", m);
            }
    }

    private JsonObject exams(Inspection i) {
        JsonObject m = new JsonObject();
        m.addProperty("use_plan", config().get("use_plan").getAsBoolean());
        m.addProperty("need_plan", i.needPlan);
        m.addProperty("need_express", i.needExpress);
        m.addProperty("plan_state", i.planState);
        m.addProperty("next_plan_time", i.nextPlanTime);
        m.add("plan_tasks", config().get("plan_tasks"));
        m.add("express_tasks", config().get("express_tasks"));
        m.addProperty("max_photo_size", config().get("max_photo_size").getAsFloat());
        m.addProperty("photos_in_request", (i.needPlan || i.needExpress) && allReceived(i));
        return m;
    }

    /** {"version"} → the angles, when the app's version is not the server's. */
    private void cameraAngles(DispatchServer.Session s, JsonObject m) {
        if (m.get("version").getAsInt() != config().get("angles_version").getAsInt()) {
            JsonObject answer = new JsonObject();
            answer.add("version", config().get("angles_version"));
            answer.add("angles", config().get("angles"));
            s.send("camera_angles", answer);
        }
    }

    /** {"hash","camera_id","express","part","parts_count","data"} → {"hash","part","express","ok"}. */
    private void photoPart(DispatchServer.Session s, JsonObject m) {
        Inspection i = inspection(s.login());
        boolean express = m.get("express").getAsBoolean();
        int part = m.get("part").getAsInt();
        String key = m.get("hash").getAsString() + ":" + express;
        Upload u = i.uploads.get(key);
        if (part == 0) { // a photo (again) from its start
            u = new Upload();
            u.hash = m.get("hash").getAsString();
            u.angle = m.get("camera_id").getAsInt();
            u.partsCount = m.get("parts_count").getAsInt();
            u.express = express;
            i.uploads.put(key, u);
        }
        boolean ok = u != null && part == u.next && decodedSize(m) > 0
                && ids(express ? "express_tasks" : "plan_tasks").contains(u.angle);
        if (ok && ++u.next == u.partsCount)
            i.received.add((express ? "express:" : "plan:") + u.angle);
        JsonObject answer = new JsonObject();
        answer.add("hash", m.get("hash"));
        answer.addProperty("part", part);
        answer.addProperty("express", express);
        answer.addProperty("ok", ok);
        s.send("photo_part", answer);
        if (ok && u.next == u.partsCount && allReceived(i)) // all in: the photos wait for the dispatcher
            s.send("photo_exams", exams(i));
    }

    private static int decodedSize(JsonObject m) {
        try {
            return Base64.getDecoder().decode(m.get("data").getAsString()).length;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private Set<Integer> ids(String list) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement e : config().getAsJsonArray(list))
            ids.add(e.getAsInt());
        return ids;
    }

    /** Every angle the due inspections need has come in whole. */
    private boolean allReceived(Inspection i) {
        for (int angle : ids("plan_tasks"))
            if (i.needPlan && !i.received.contains("plan:" + angle))
                return false;
        for (int angle : ids("express_tasks"))
            if (i.needExpress && !i.received.contains("express:" + angle))
                return false;
        return true;
    }

    /** "plan|express|confirm login": demand an inspection, or pass the photos received. */
    private String command(String args) {
        String[] p = args.trim().split("\\s+");
        if (p.length < 2)
            return "photo plan|express|confirm <login>";
        Inspection i = inspection(p[1]);
        switch (p[0]) {
            case "plan":
                i.needPlan = true;
                i.planState = 0;
                i.received.removeIf(r -> r.startsWith("plan:"));
                break;
            case "express":
                i.needExpress = true;
                i.received.removeIf(r -> r.startsWith("express:"));
                break;
            case "confirm":
                if (!allReceived(i))
                    return "not all photos received";
                if (i.needPlan) {
                    i.planState = 1;
                    i.nextPlanTime = System.currentTimeMillis() / 1000 + config().get("plan_period_sec").getAsLong();
                }
                i.needPlan = i.needExpress = false;
                i.uploads.clear();
                break;
            default:
                return "photo plan|express|confirm <login>";
        }
        for (DispatchServer.Session s : server.sessions(p[1]))
            s.send("photo_exams", exams(i));
        return "ok";
    }
}
