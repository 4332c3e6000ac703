/*
 * Part of the dispatch server stand-in (see DispatchServer): the driver's accounts and their
 * operations, his purse, his priority with its history and the priorities on sale (a purchase is
 * paid from the balance), his rating, and the payment gateway's settings. A balance payment that
 * the app reports is checked with the payment gateway (stubs/paygate) before it is credited.
 * State: data.json "money" (per login), "sell_priorities", "paygate", "purse_hint"; the main
 * account's balance is the driver's "balance".
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

class MoneyFeature implements DispatchServer.Feature {
    private DispatchServer server;
    private final Set<Integer> creditedPayments = new HashSet<>();

    @Override
    public void install(DispatchServer server) {
        this.server = server;
        server.on("get_operations", this::operations);
        server.on("buy_priority", this::buyPriority);
        server.on("hist_dyn_priorities", (s, m) -> s.send("hist_dyn_priorities", history(s.login(), m.get("unix_time").getAsLong())));
        server.on("purse", (s, m) -> sendPurse(s));
        server.on("create_purse", (s, m) -> {
            JsonObject purse = new JsonObject();
            purse.add("phone", m.get("phone"));
            purse.add("email", m.get("email"));
            purse.addProperty("balance", 0);
            money(s.login()).add("purse", purse);
            sendPurse(s);
        });
        server.on("delete_purse", (s, m) -> {
            money(s.login()).remove("purse");
            sendPurse(s);
        });
        server.on("balance_payment", this::balancePayment);
    }

    @Override
    public void loggedIn(DispatchServer.Session s) {
        sendAccounts(s);
        sendPriority(s);
        s.send("sell_priorities", server.state().getAsJsonObject("sell_priorities"));
        s.send("paygate_settings", server.state().getAsJsonObject("paygate"));
        sendPurse(s);
    }

    /** The driver's part of "money"; a driver without one gets a main account only. */
    private JsonObject money(String login) {
        JsonObject all = server.state().getAsJsonObject("money");
        if (!all.has(login))
            all.add(login, JsonParser.parseString("{\"main\": {\"id\": 1, \"name\": \"Основной счёт\"}, \"operations\": [], \"hist\": []}"));
        return all.getAsJsonObject(login);
    }

    private JsonObject driver(String login) {
        return LoginFeature.driver(server, login);
    }

    private void sendAccounts(DispatchServer.Session s) {
        JsonObject money = money(s.login());
        JsonObject answer = new JsonObject();
        JsonObject main = money.getAsJsonObject("main").deepCopy();
        main.add("balance", driver(s.login()).get("balance"));
        answer.add("main", main);
        answer.add("accounts", money.has("accounts") ? money.get("accounts") : new JsonArray());
        answer.addProperty("allowed_operations", money.has("allowed_operations") && money.get("allowed_operations").getAsBoolean());
        s.send("accounts", answer);
    }

    private void sendPriority(DispatchServer.Session s) {
        JsonObject money = money(s.login());
        JsonObject answer = new JsonObject();
        answer.addProperty("common_priority", money.has("priority") ? money.get("priority").getAsInt() : 0);
        answer.addProperty("rating", money.has("rating") ? money.get("rating").getAsDouble() : 0);
        answer.addProperty("show_hist", money.has("show_hist") && money.get("show_hist").getAsBoolean());
        s.send("driver_priority", answer);
    }

    private void sendPurse(DispatchServer.Session s) {
        JsonObject answer = new JsonObject();
        if (money(s.login()).has("purse"))
            answer.add("purse", money(s.login()).get("purse"));
        answer.add("hint", server.state().get("purse_hint"));
        s.send("purse", answer);
    }

    /** {account_id (-1: the driver's terminal accounts), from} → operations since from. */
    private void operations(DispatchServer.Session s, JsonObject m) {
        int account = m.get("account_id").getAsInt();
        JsonArray terminal = driver(s.login()).has("term_accounts") ? driver(s.login()).getAsJsonArray("term_accounts") : new JsonArray();
        JsonArray items = new JsonArray();
        for (JsonElement e : money(s.login()).getAsJsonArray("operations")) {
            JsonObject op = e.getAsJsonObject();
            boolean ofAccount = account == -1 ? terminal.contains(op.get("account_id")) : op.get("account_id").getAsInt() == account;
            if (ofAccount && op.get("time").getAsLong() >= m.get("from").getAsLong())
                items.add(op);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("account_id", account);
        answer.add("items", items);
        s.send("operations", answer);
    }

    /** The history of the day (this machine's time zone) that holds unixTime. */
    private JsonObject history(String login, long unixTime) {
        ZoneId zone = ZoneId.systemDefault();
        long dayStart = Instant.ofEpochSecond(unixTime).atZone(zone).toLocalDate().atStartOfDay(zone).toEpochSecond();
        JsonArray items = new JsonArray();
        for (JsonElement e : money(login).getAsJsonArray("hist"))
            if (e.getAsJsonObject().get("time").getAsLong() >= dayStart && e.getAsJsonObject().get("time").getAsLong() < dayStart + 86400)
                items.add(e);
        JsonObject answer = new JsonObject();
        answer.addProperty("unix_time", unixTime);
        answer.add("items", items);
        return answer;
    }

    /** {id} → result: 0 bought, 2 no such priority, 3 not enough money on the balance. */
    private void buyPriority(DispatchServer.Session s, JsonObject m) {
        JsonObject priority = null;
        for (JsonElement e : server.state().getAsJsonObject("sell_priorities").getAsJsonArray("items"))
            if (e.getAsJsonObject().get("id").getAsInt() == m.get("id").getAsInt())
                priority = e.getAsJsonObject();
        JsonObject driver = driver(s.login());
        JsonObject money = money(s.login());
        int result = priority == null ? 2 : driver.get("balance").getAsDouble() < priority.get("price").getAsDouble() ? 3 : 0;
        if (result == 0) {
            int common = (money.has("priority") ? money.get("priority").getAsInt() : 0) + priority.get("add").getAsInt();
            money.addProperty("priority", common);
            long now = Instant.now().getEpochSecond();
            JsonObject hist = new JsonObject();
            hist.addProperty("time", now);
            hist.addProperty("priority", common);
            hist.add("comment", priority.get("name"));
            money.getAsJsonArray("hist").add(hist);
            credit(s.login(), -priority.get("price").getAsDouble(), priority.get("name").getAsString());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        s.send("buy_priority", answer);
        if (result == 0) {
            sendAccounts(s);
            sendPriority(s);
        }
    }

    /** Changes the main account's balance and records the operation. */
    private void credit(String login, double sum, String comment) {
        JsonObject driver = driver(login);
        driver.addProperty("balance", driver.get("balance").getAsDouble() + sum);
        JsonObject op = new JsonObject();
        op.add("account_id", money(login).getAsJsonObject("main").get("id"));
        op.addProperty("time", Instant.now().getEpochSecond());
        op.addProperty("sum", sum);
        op.addProperty("comment", comment);
        money(login).getAsJsonArray("operations").add(op);
    }

    /** {payment_id}: credited once, if the payment gateway says it is the driver's and paid. */
    private void balancePayment(DispatchServer.Session s, JsonObject m) {
        int id = m.get("payment_id").getAsInt();
        try {
            URL url = new URL(server.state().getAsJsonObject("paygate").get("url").getAsString() + "/payments/" + id
                    + "?login=" + URLEncoder.encode(s.login(), StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            if (c.getResponseCode() != 200)
                return;
            JsonObject payment = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (payment.get("paid").getAsBoolean() && creditedPayments.add(id)) {
                credit(s.login(), payment.get("amount").getAsDouble(), "Пополнение картой");
                sendAccounts(s);
            }
        } catch (IOException e) {
            System.err.println("dispatch: payment gateway: " + e);
        }
    }
}
