/*
 * A stand-in for MapQuest's directions service (open.mapquestapi.com) and for the taxi
 * service's key server (main.server.example) that hands the app its MapQuest key. Not the real
 * services: served through web.WebHosts on this machine. The key server issues one key per
 * start; the directions service answers only that key, and builds a path through the given
 * points as a street grid would: from each point along its latitude to the next point's
 * longitude, then to the next point. The answer has MapQuest's shape: route.shape.shapePoints
 * (lat, lng, lat, lng, ...) and info.statuscode (0 = a route).
 */
package routing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import web.WebHosts;

public class RoutingServer {
    static final String KEY_HOST = "main.server.example";
    static final String ROUTE_HOST = "open.mapquestapi.com";

    private final String key = UUID.randomUUID().toString();

    public RoutingServer start() throws IOException {
        WebHosts.serve(KEY_HOST, this::key);
        WebHosts.serve(ROUTE_HOST, this::route);
        return this;
    }

    public void stop() {
        WebHosts.remove(KEY_HOST);
        WebHosts.remove(ROUTE_HOST);
    }

    /** GET /api/v1/mapquest/key → {"key"}. */
    private void key(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/v1/mapquest/key")) {
            WebHosts.reply(exchange, 404, "{}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key);
        WebHosts.reply(exchange, 200, answer.toString());
    }

    /** GET /directions/v2/route?key&from=lat,lng&to=lat,lng[&to=...]. */
    private void route(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String givenKey = null;
        List<double[]> points = new ArrayList<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("key"))
                givenKey = value;
            else if (kv[0].equals("from") || kv[0].equals("to")) {
                double[] p = point(value);
                if (p == null) {
                    WebHosts.reply(exchange, 400, info(400).toString());
                    return;
                }
                points.add(p);
            }
        }
        if (!exchange.getRequestURI().getPath().equals("/directions/v2/route"))
            WebHosts.reply(exchange, 404, info(404).toString());
        else if (!key.equals(givenKey))
            WebHosts.reply(exchange, 403, info(403).toString());
        else if (points.size() < 2)
            WebHosts.reply(exchange, 400, info(400).toString());
        else
            WebHosts.reply(exchange, 200, path(points));
    }

    private static String path(List<double[]> points) {
        JsonArray shape = new JsonArray();
        double[] prev = points.get(0);
        add(shape, prev[0], prev[1]);
        for (double[] p : points.subList(1, points.size())) {
            add(shape, prev[0], p[1]);
            add(shape, p[0], p[1]);
            prev = p;
        }
        JsonObject route = new JsonObject();
        JsonObject shapeObject = new JsonObject();
        shapeObject.add("shapePoints", shape);
        route.add("shape", shapeObject);
        JsonObject answer = info(0);
        answer.add("route", route);
        return answer.toString();
    }

    private static void add(JsonArray shape, double lat, double lng) {
        shape.add(lat);
        shape.add(lng);
    }

    /** "lat,lng", or null. */
    private static double[] point(String s) {
        String[] p = s.split(",", -1);
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject info(int statusCode) {
        JsonObject info = new JsonObject();
        info.addProperty("statuscode", statusCode);
        JsonObject answer = new JsonObject();
        answer.add("info", info);
        return answer;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new RoutingServer().start();
        System.out.println("routing stand-in: http://" + KEY_HOST + ", https://" + ROUTE_HOST + " on 127.0.0.1");
        Thread.currentThread().join();
    }
}
