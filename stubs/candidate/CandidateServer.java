/*
 * A stand-in for the taxi service's REST API for candidates for drivers (what the app's
 * Retrofit TMApiService calls). Not the real service: a JDK HTTP server speaking JSON:API as the
 * app reads it. Settings, colours, attributes, photo views and referral codes are seeded from
 * stubs/candidate/data.json; applications and their photos are kept in memory. Operator commands
 * (what the taxi service's staff would do) come on standard input, or from tests through
 * command(line): "confirm <id> <login> <password>", "reject <id> <reason>", "delete <id>";
 * "photo_views off|on" (the settings name no photo views: the service asks for no photos, or again
 * those of data.json); "down|up" (the service is down behind its web server, which answers every
 * request 503 with its own HTML page, or back).
 */
package candidate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CandidateServer {
    private final JsonObject data;
    /** Applications by id: their attributes (fields, token, state) and relationships */
    private final Map<Integer, JsonObject> candidates = new LinkedHashMap<>();
    /** Photos received, by application id: photo view id → bytes */
    public final Map<Integer, Map<Integer, Integer>> photos = new LinkedHashMap<>();
    private HttpServer http;
    private boolean noPhotoViews, down;

    public CandidateServer(Path data) throws IOException {
        try (Reader r = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            this.data = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    public CandidateServer() throws IOException {
        this(Paths.get("stubs", "candidate", "data.json"));
    }

    /** Listens on host:port (port 0: a free one); the API's base URL is http://host:port/. */
    public CandidateServer start(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (down) {
            ex.getRequestBody().readAllBytes();
            byte[] page = "<html><body><h1>503 Service Temporarily Unavailable</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(503, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        JsonObject body = null;
        if (ex.getRequestMethod().equals("POST"))
            try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                body = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("data");
            } catch (RuntimeException e) {
                reply(ex, 400, error("Неверный запрос"));
                return;
            }
        String route = ex.getRequestMethod() + " " + path[0] + (path.length > 1 ? "/" + (path[1].equals("photos") ? "photos" : "*") : "");
        switch (route) {
            case "GET settings":
                reply(ex, 200, data(settings()));
                break;
            case "GET car_colors":
                JsonArray colors = new JsonArray();
                int id = 0;
                for (JsonElement c : data.getAsJsonArray("car_colors"))
                    colors.add(record(++id, c.getAsString(), null));
                reply(ex, 200, data(colors));
                break;
            case "GET attributes":
                JsonArray attributes = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("attributes")) {
                    JsonObject a = e.getAsJsonObject();
                    attributes.add(record(a.get("id").getAsInt(), a.get("name").getAsString(), a.get("scopes")));
                }
                reply(ex, 200, data(attributes));
                break;
            case "GET photo_views":
                JsonArray views = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("photo_views"))
                    views.add(record(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("name").getAsString(), null));
                reply(ex, 200, data(views));
                break;
            case "GET referral_codes/*":
                JsonObject checked = new JsonObject();
                checked.addProperty("is_correct", data.getAsJsonArray("referral_codes").contains(new JsonPrimitive(path[1])));
                JsonObject answer = new JsonObject();
                answer.add("attributes", checked);
                reply(ex, 200, data(answer));
                break;
            case "POST candidates":
                create(ex, body);
                break;
            case "GET candidates/*":
                JsonObject c = candidate(ex, token, path[1]);
                if (c != null)
                    reply(ex, 200, data(c));
                break;
            case "POST candidates/photos":
                photo(ex, token, body);
                break;
            default:
                reply(ex, 404, error("Нет такого ресурса"));
        }
    }

    private JsonObject settings() {
        JsonObject s = new JsonObject();
        s.addProperty("type", "taxi_settings");
        s.add("attributes", data.getAsJsonObject("settings"));
        JsonObject rel = new JsonObject();
        JsonArray driver = new JsonArray(), car = new JsonArray(), views = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("attributes")) {
            String scopes = e.getAsJsonObject().get("scopes").toString();
            if (scopes.contains("driver"))
                driver.add(record(e.getAsJsonObject().get("id").getAsInt(), null, null));
            if (scopes.contains("car"))
                car.add(record(e.getAsJsonObject().get("id").getAsInt(), null, null));
        }
        for (JsonElement e : data.getAsJsonArray("photo_views"))
            views.add(record(e.getAsJsonObject().get("id").getAsInt(), null, null));
        rel.add("driver_attributes", data(driver));
        rel.add("car_attributes", data(car));
        if (!noPhotoViews)
            rel.add("photo_views", data(views));
        s.add("relationships", rel);
        return s;
    }

    /** A new application: every required field filled, else 422. */
    private void create(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject fields = body.has("attributes") ? body.getAsJsonObject("attributes") : new JsonObject();
        JsonObject rel = body.has("relationships") ? body.getAsJsonObject("relationships") : new JsonObject();
        for (JsonElement e : data.getAsJsonObject("settings").getAsJsonArray("candidate_required_fields")) {
            String key = e.getAsString();
            JsonElement value = key.endsWith("_attributes") ? (rel.has(key) ? rel.getAsJsonObject(key).get("data") : null) : fields.get(key);
            if (value == null || value.isJsonNull() || (value.isJsonPrimitive() && value.getAsString().isEmpty())
                    || (value.isJsonArray() && value.getAsJsonArray().size() == 0)) {
                reply(ex, 422, error("Не заполнено: " + key));
                return;
            }
        }
        int id = candidates.size() + 1;
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        JsonObject attributes = fields.deepCopy();
        attributes.addProperty("auth_token", UUID.randomUUID().toString());
        attributes.addProperty("state", "new");
        attributes.addProperty("is_deleted", false);
        c.add("attributes", attributes);
        c.add("relationships", rel);
        candidates.put(id, c);
        reply(ex, 201, data(c));
    }

    /** The application with this id, if the token is its own; else replies 404 / 401 and null. */
    private JsonObject candidate(HttpExchange ex, String token, String id) throws IOException {
        JsonObject c = candidates.get(Integer.valueOf(id.matches("\\d+") ? id : "0"));
        if (c == null)
            reply(ex, 404, error("Нет такой анкеты"));
        else if (!c.getAsJsonObject("attributes").get("auth_token").getAsString().equals(token))
            reply(ex, 401, error("Нет доступа"));
        else
            return c;
        return null;
    }

    /** One photo of the application whose token comes with it. */
    private void photo(HttpExchange ex, String token, JsonObject body) throws IOException {
        Integer id = null;
        for (Map.Entry<Integer, JsonObject> e : candidates.entrySet())
            if (e.getValue().getAsJsonObject("attributes").get("auth_token").getAsString().equals(token))
                id = e.getKey();
        if (id == null) {
            reply(ex, 401, error("Нет доступа"));
            return;
        }
        int size;
        int view;
        try {
            size = Base64.getMimeDecoder().decode(body.getAsJsonObject("attributes").get("photo").getAsString()).length;
            view = body.getAsJsonObject("relationships").getAsJsonObject("attributes").getAsJsonObject("photo_view").get("id").getAsInt();
        } catch (RuntimeException e) {
            size = 0;
            view = 0;
        }
        if (size == 0) {
            reply(ex, 422, error("Нет фото"));
            return;
        }
        photos.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(view, size);
        reply(ex, 201, data(body));
    }

    /** "confirm <id> <login> <password>", "reject <id> <reason>", "delete <id>", "photo_views off|on", "down|up". */
    public synchronized String command(String line) {
        String[] p = line.trim().split("\\s+", 3);
        if (p[0].equals("photo_views") && p.length > 1)
            return "photo_views " + ((noPhotoViews = p[1].equals("off")) ? "off" : "on");
        if (p[0].equals("down") || p[0].equals("up"))
            return (down = p[0].equals("down")) ? "down" : "up";
        JsonObject c = p.length > 1 && p[1].matches("\\d+") ? candidates.get(Integer.valueOf(p[1])) : null;
        if (c == null)
            return "confirm <id> <login> <password> | reject <id> <reason> | delete <id> | photo_views off|on | down|up; applications: " + candidates.keySet();
        JsonObject a = c.getAsJsonObject("attributes");
        switch (p[0]) {
            case "confirm":
                String[] lp = p.length > 2 ? p[2].split("\\s+") : new String[0];
                if (lp.length < 2)
                    return "confirm <id> <login> <password>";
                a.addProperty("state", "confirmed");
                a.addProperty("driver_id", lp[0]);
                a.addProperty("password", lp[1]);
                a.remove("rejection_reason");
                return "confirmed " + p[1];
            case "reject":
                a.addProperty("state", "rejected");
                a.addProperty("rejection_reason", p.length > 2 ? p[2] : "");
                return "rejected " + p[1];
            case "delete":
                a.addProperty("is_deleted", true);
                return "deleted " + p[1];
            default:
                return "confirm <id> <login> <password> | reject <id> <reason> | delete <id>";
        }
    }

    private static JsonObject record(int id, String name, JsonElement scopes) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        if (name != null) {
            JsonObject a = new JsonObject();
            a.addProperty("name", name);
            if (scopes != null)
                a.add("scopes", scopes);
            r.add("attributes", a);
        }
        return r;
    }

    private static JsonObject data(JsonElement e) {
        JsonObject d = new JsonObject();
        d.add("data", e);
        return d;
    }

    private static JsonObject error(String detail) {
        JsonObject e = new JsonObject();
        e.addProperty("detail", detail);
        JsonArray errors = new JsonArray();
        errors.add(e);
        JsonObject d = new JsonObject();
        d.add("errors", errors);
        return d;
    }

    private static void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.api+json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Arguments: [host [port [data.json]]]; then operator commands, one a line, on stdin. */
    public static void main(String[] args) throws IOException, InterruptedException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7080;
        CandidateServer server = (args.length > 2 ? new CandidateServer(Paths.get(args[2])) : new CandidateServer()).start(host, port);
        System.out.println("candidate API stand-in on http://" + host + ":" + server.getPort() + "/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
            if (!line.isBlank())
                System.out.println(server.command(line));
        Thread.currentThread().join();
    }
}
