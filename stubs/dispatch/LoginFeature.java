/*
 * Part of the dispatch server stand-in (see DispatchServer): the driver's login, his driver info
 * and the server settings; operator command "drop" cuts connections.
 */
package dispatch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

class LoginFeature implements DispatchServer.Feature {
    private DispatchServer server;

    @Override
    public void install(DispatchServer server) {
        this.server = server;
        server.on("login", this::login);
        server.command("drop", login -> {
            int n = 0;
            for (DispatchServer.Session s : server.sessions(login.isEmpty() ? null : login)) {
                s.close();
                n++;
            }
            return "dropped " + n;
        });
    }

    /** {"cmd":"login","login","password"(hash)} → {"cmd":"login","ok","time"[,"reason"]}. */
    private void login(DispatchServer.Session s, JsonObject m) {
        JsonObject driver = driver(server, m.get("login").getAsString());
        JsonObject answer = new JsonObject();
        boolean ok = driver != null && hash(driver.get("password").getAsString()) == m.get("password").getAsLong();
        answer.addProperty("ok", ok);
        answer.addProperty("time", System.currentTimeMillis() + server.clockOffset); // the server's clock
        if (!ok) {
            answer.addProperty("reason", "Неверный позывной или пароль");
            s.send("login", answer);
            return;
        }
        s.send("login", answer);
        server.loggedIn(s, driver.get("login").getAsString());
    }

    @Override
    public void loggedIn(DispatchServer.Session s) {
        JsonObject info = driver(server, s.login()).deepCopy();
        info.remove("password");
        s.send("driver_info", info);
        s.send("server_settings", server.state().getAsJsonObject("settings"));
    }

    /** The driver with this login in the state ("drivers"), or null. */
    static JsonObject driver(DispatchServer server, String login) {
        for (JsonElement e : server.state().getAsJsonArray("drivers"))
            if (e.getAsJsonObject().get("login").getAsString().equals(login))
                return e.getAsJsonObject();
        return null;
    }

    /** The password as the app sends it (Preferences.getPasswordHash): its CRC32. */
    static long hash(String password) {
        CRC32 crc = new CRC32();
        crc.update(password.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}
