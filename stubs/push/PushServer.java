/*
 * A stand-in for the taxi service's push server (push.service.example), where the app registers
 * its Firebase token so that news and messages can be pushed to the driver. Not the real server:
 * served through web.WebHosts on this machine; it keeps the registrations (one per device token)
 * and prints each. Sending pushes (through Firebase) is not part of the stand-in.
 */
package push;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import web.WebHosts;

public class PushServer {
    static final String HOST = "push.service.example";

    /** Registrations by device token: the body with the app id and device type of the request. */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();

    public PushServer start() throws IOException {
        WebHosts.serve(HOST, this::handle);
        return this;
    }

    public void stop() {
        WebHosts.remove(HOST);
    }

    /** POST /api/v2/device_info, headers X-Application-Id and type, body {"device_id", "login"}. */
    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/api/v2/device_info")) {
            WebHosts.reply(exchange, 404, "{}");
            return;
        }
        JsonObject device;
        try {
            device = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            WebHosts.reply(exchange, 400, "{\"error\":\"not a JSON object\"}");
            return;
        }
        if (!device.has("device_id")) {
            WebHosts.reply(exchange, 400, "{\"error\":\"no device_id\"}");
            return;
        }
        device.addProperty("application_id", exchange.getRequestHeaders().getFirst("X-Application-Id"));
        device.addProperty("type", exchange.getRequestHeaders().getFirst("type"));
        devices.put(device.get("device_id").getAsString(), device);
        System.out.println("push: registered " + device);
        WebHosts.reply(exchange, 200, "{\"result\":\"ok\"}");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new PushServer().start();
        System.out.println("push stand-in: http://" + HOST + " on 127.0.0.1");
        Thread.currentThread().join();
    }
}
