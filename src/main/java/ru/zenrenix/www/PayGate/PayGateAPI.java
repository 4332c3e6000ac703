/*
 * HTTP client for the payment gateway whose base URL comes from the "paygate_settings" message;
 * without it, every request fails with an IOException. Each public call runs request() on an
 * RxJava io thread. Card binding and payment report back through listeners posted to the Android
 * main thread, while the card list and deletions are published on the two PublishSubjects from the
 * background thread. The static settings field is shared by all calls and is replaced only by
 * setSettings.
 */
package ru.zenrenix.www.PayGate;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Payment gateway client (HTTP, JSON; address in the settings from the dispatch server): the
 * driver's cards and their binding, deletion, card payment. Requests run in the background;
 * listeners are called on the main thread, lists and deletions come through subjects.
 */
public class PayGateAPI {
    public interface IBankCardListener {
        void onResult(boolean success, BankCard card);
    }

    /**
     * Gets SubjectWrapper(true, list) after a successful card list, or SubjectWrapper(false, null)
     * on any network or parse failure.
     */
    public static final PublishSubject<SubjectWrapper> bankCardsCreateSubject = PublishSubject.create();
    public static final PublishSubject<DeleteCardResult> bankCardsDeleteSubject = PublishSubject.create();

    private static PayGateSettings settings = null;

    /** "paygate_settings"; without a url there is no gateway */
    public static void setSettings(JSONObject m) {
        // An empty or missing url clears the settings, which turns isCanUse false and makes
        // request() throw.
        settings = m.optString("url").isEmpty() ? null : new PayGateSettings(m);
    }

    public static PayGateSettings getSettings() {
        return settings;
    }

    public static boolean isCanUse() {
        return settings != null;
    }

    /** Crew number in the gateway; null: not set */
    public static String getMarketCrewId() {
        // An empty crew id is reported as null, so callers test only for null.
        return settings == null || settings.getMarketCrewId().isEmpty() ? null : settings.getMarketCrewId();
    }

    /** Adds a card; the gateway answers with the card (bound or not) */
    public static void authorization(Activity activity, BankCard card, IBankCardListener listener) {
        cardRequest("/cards", card.getForm(), card, listener);
    }

    /** Confirms the binding with the sum charged to the card */
    public static void authorizationFinishCode(Activity activity, BankCard card, String code, IBankCardListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
        } catch (JSONException e) {
            Logger.error(e);
        }
        cardRequest("/cards/" + card.id + "/confirm", body, card, listener);
    }

    private static void cardRequest(String path, JSONObject body, BankCard card, IBankCardListener listener) {
        // Network work runs on an io thread and the listener is posted to the main thread; result
        // is copied into a final local because the inner lambda can capture only effectively final
        // values.
        Schedulers.io().scheduleDirect(() -> {
            BankCard answer = null;
            try {
                answer = new BankCard(request("POST", path, body));
            } catch (IOException | JSONException e) {
                Logger.error(e);
            }
            BankCard result = answer;
            // On success the listener gets true and the card parsed from the gateway's answer; on
            // failure it gets false and the card it was called with.
            AndroidSchedulers.mainThread().scheduleDirect(() -> listener.onResult(result != null, result != null ? result : card));
        });
    }

    public static void getBankCards(Activity activity) {
        Schedulers.io().scheduleDirect(() -> {
            try {
                // getJSONArray throws when "cards" is missing or is not an array, which lands in
                // the catch and emits the failure wrapper.
                JSONArray cards = request("GET", "/cards", null).getJSONArray("cards");
                ArrayList<BankCard> list = new ArrayList<>();
                for (int i = 0; i < cards.length(); i++)
                    list.add(new BankCard(cards.getJSONObject(i)));
                bankCardsCreateSubject.onNext(new SubjectWrapper(true, list));
            } catch (IOException | JSONException e) {
                Logger.error(e);
                bankCardsCreateSubject.onNext(new SubjectWrapper(false, null));
            }
        });
    }

    public static void deleteBankCard(Activity activity, int id) {
        Schedulers.io().scheduleDirect(() -> {
            DeleteCardResult result;
            try {
                JSONObject j = request("DELETE", "/cards/" + id, null);
                result = new DeleteCardResult(j.optBoolean("success"), j.optBoolean("internal_error"));
            } catch (IOException | JSONException e) {
                Logger.error(e);
                // Network and parse errors are reported as a plain failure with isInternalError
                // false; only the gateway's own answer can set that flag.
                result = new DeleteCardResult(false, false);
            }
            // Emitted on the io thread, so subscribers that touch views must switch to the main
            // thread themselves.
            bankCardsDeleteSubject.onNext(result);
        });
    }

    /**
     * Card payment: listener gets 1 and the payment id if the gateway made the payment, otherwise 0
     */
    public static void pay(BankCard card, float amount, String description, ResultListener listener) {
        Schedulers.io().scheduleDirect(() -> {
            // Starts as an empty object so that any failure reads as paid false and id 0, giving
            // onResult(0, 0); a gateway answer {"paid":true,"id":42} gives onResult(1, 42).
            JSONObject answer = new JSONObject();
            try {
                answer = request("POST", "/payments", new JSONObject().put("card_id", card.id)
                        .put("amount", amount).put("description", description));
            } catch (IOException | JSONException e) {
                Logger.error(e);
            }
            JSONObject result = answer;
            AndroidSchedulers.mainThread().scheduleDirect(() -> listener.onResult(result.optBoolean("paid") ? 1 : 0, result.optInt("id")));
        });
    }

    /** Request to the gateway on behalf of the driver (login); the answer is a JSON object */
    static JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
        // Settings are read once into a local, so a concurrent setSettings cannot change the base
        // URL halfway through building this request.
        PayGateSettings s = settings;
        if (s == null)
            throw new IOException("no payment gateway");
        // The login is form-encoded as UTF-8 and sent in the query string on every method, e.g. a
        // login with a space becomes "+" in the URL.
        URL url = new URL(s.getUrl() + path + "?login=" + URLEncoder.encode(Preferences.getLogin(), "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            // Connect and read timeouts of 10 s and 20 s, so a stalled gateway ends in an
            // IOException rather than holding the io thread indefinitely.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod(method);
            // Only requests with a body send one; the GET and DELETE calls here pass null and send
            // none.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("payment gateway: " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(Utils.convertStreamToString(in));
            }
        } finally {
            // The connection is released in finally, after a normal return as well as after any
            // exception.
            c.disconnect();
        }
    }
}
