/*
 * A stand-in for the payment gateway (billing) with which the app binds the driver's bank cards
 * and tops up his balance. Not a gateway: no bank, no money. HTTP + JSON on this machine; the app
 * finds it through the gateway settings that the dispatch stand-in sends (data.json "paygate").
 * Cards and payments live in memory. Being billing, it answers "not authorised" and "unpaid":
 * only a test's own call (authorize, acceptPayments) sets otherwise; no request and no command
 * can. Endpoints: see README, "Payment gateway".
 */
package paygate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PayGateServer {
    private final HttpServer http;
    private final Map<Integer, JsonObject> cards = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> payments = new LinkedHashMap<>();
    private static int nextId = 1; // a gateway never gives an id twice
    private boolean acceptPayments = false;

    /** Listens on host:port (port 0: a free one). */
    public PayGateServer(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        http.createContext("/", this::exchange);
    }

    public PayGateServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address for the gateway settings ("url"). */
    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    /** For tests only: the bank has confirmed this card. */
    public synchronized void authorize(int cardId) {
        cards.get(cardId).addProperty("authorized", true);
    }

    /** For tests only: payments with an authorised card go through. */
    public synchronized void acceptPayments(boolean accept) {
        acceptPayments = accept;
    }

    /** The cards of a driver, as the app gets them. */
    public synchronized JsonArray cards(String login) {
        JsonArray list = new JsonArray();
        for (JsonObject card : cards.values())
            if (card.get("login").getAsString().equals(login))
                list.add(card);
        return list;
    }

    private void exchange(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            String query = ex.getRequestURI().getRawQuery();
            String login = query != null && query.startsWith("login=") ? URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8) : "";
            JsonObject request = new JsonObject();
            if (ex.getRequestURI().getPath().startsWith("/form/")) // the bank page's form, url-encoded
                for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
                    if (field.contains("="))
                        request.addProperty(field.split("=", 2)[0], URLDecoder.decode(field.split("=", 2)[1], StandardCharsets.UTF_8));
            if (ex.getRequestMethod().equals("POST") && !ex.getRequestURI().getPath().startsWith("/form/"))
                request = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            Object answer = answer(ex.getRequestMethod(), ex.getRequestURI().getPath().split("/"), login, request);
            if (answer == null) {
                code = 404;
                body = "{}";
            } else if (answer instanceof String && ((String) answer).startsWith("redirect:")) {
                ex.getResponseHeaders().add("Location", url() + ((String) answer).substring(9));
                code = 302;
                body = "";
            } else {
                if (answer instanceof String)
                    type = "text/html; charset=utf-8";
                body = answer.toString();
            }
        } catch (RuntimeException e) {
            code = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer: a JSON object, a page (String), "redirect:path", or null (not found). */
    private synchronized Object answer(String method, String[] p, String login, JsonObject m) {
        String what = method + " " + (p.length > 1 ? p[1] : "") + (p.length > 3 ? " " + p[3] : "");
        JsonObject card = p.length > 2 && p[1].matches("cards|form") && p[2].matches("\\d+") ? cards.get(Integer.parseInt(p[2])) : null;
        if (card != null && p[1].equals("cards") && !card.get("login").getAsString().equals(login))
            card = null;
        JsonObject answer = new JsonObject();
        switch (what) {
            case "GET cards":
                answer.add("cards", cards(login));
                return answer;
            case "POST cards":
                if (p.length > 2)
                    return null;
                card = new JsonObject();
                card.addProperty("id", nextId);
                card.addProperty("login", login);
                card.addProperty("authorized", false);
                card.addProperty("web_form", m.get("web_form").getAsBoolean());
                card.addProperty("auth_url", m.get("web_form").getAsBoolean() ? url() + "/form/" + nextId : "");
                setNumber(card, m.has("number") ? m.get("number").getAsString() : "");
                cards.put(nextId++, card);
                return card;
            case "POST cards confirm": // a code from the bank statement; only the bank (a test) confirms
                return card;
            case "DELETE cards":
                answer.addProperty("success", card != null && cards.remove(card.get("id").getAsInt()) != null);
                answer.addProperty("internal_error", false);
                return answer;
            case "POST payments":
                JsonObject paid = cards.get(m.get("card_id").getAsInt());
                answer.addProperty("id", nextId);
                answer.addProperty("login", login);
                answer.addProperty("amount", m.get("amount").getAsDouble());
                answer.addProperty("paid", acceptPayments && paid != null && paid.get("login").getAsString().equals(login)
                        && paid.get("authorized").getAsBoolean());
                payments.put(nextId++, answer);
                return answer;
            case "GET payments":
                JsonObject payment = p.length > 2 ? payments.get(Integer.parseInt(p[2])) : null;
                return payment != null && payment.get("login").getAsString().equals(login) ? payment : null;
            case "GET agreement":
                answer.addProperty("text", p.length > 2 && p[2].equals("purse") ? url() + "/offer"
                        : "<h3>Договор-оферта</h3><p>Привязывая карту, водитель поручает списывать с неё суммы пополнения баланса.</p>");
                return answer;
            case "GET offer":
                return "<html><body><h3>Оферта кошелька</h3><p>Кошелёк принимает оплату заказов картой.</p></body></html>";
            case "GET form":
                if (card == null)
                    return p.length > 2 && p[2].matches("done|fail") ? "<html><body>" + p[2] + "</body></html>" : null;
                return "<html><body><form method=\"post\"><input name=\"number\"><input name=\"owner\"><input name=\"date\">"
                        + "<input name=\"cvv\"><button>OK</button></form></body></html>";
            case "POST form": // the bank's page; the card is bound only if the bank (a test) has confirmed it
                if (card == null)
                    return null;
                setNumber(card, m.has("number") ? m.get("number").getAsString() : "");
                return "redirect:/form/" + (card.get("authorized").getAsBoolean() ? "done" : "fail");
            default:
                return null;
        }
    }

    /** Keeps the last four digits and the brand of the number. */
    private static void setNumber(JsonObject card, String number) {
        card.addProperty("number", number.length() < 4 ? "" : "•••• " + number.substring(number.length() - 4));
        card.addProperty("brand", number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : number.startsWith("2") ? "Мир" : "");
    }

    /** Arguments: [host [port]]. */
    public static void main(String[] args) throws IOException {
        PayGateServer server = new PayGateServer(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 7001).start();
        System.out.println("payment gateway stand-in on " + server.url());
    }
}
