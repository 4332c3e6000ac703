package ru.zenrenix.www.Storage.BankCard;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.www.R;

/**
 * The driver's bank card in the payment gateway. A new card carries the form data; a card from
 * the gateway: id, number mask, payment system and binding state.
 */
public class BankCard {
    public int id = 0;
    public String cardNumber = "";
    public String brand = "";
    public boolean authorized = false;
    public boolean isDelete = false;
    public String authUrl = "";
    private boolean webForm = false;
    /** Data of the add form (new card only) */
    private final JSONObject form = new JSONObject();

    /** Card whose data is entered on the gateway's page */
    public BankCard(CharSequence phone, CharSequence email) {
        put("phone", phone);
        put("email", email);
        put("web_form", true);
    }

    public BankCard(CharSequence phone, CharSequence email, CharSequence card, CharSequence owner, CharSequence date, CharSequence cvv) {
        this(phone, email);
        put("web_form", false);
        put("number", card.toString().replace(" ", ""));
        put("owner", owner);
        put("date", date);
        put("cvv", cvv);
    }

    /** Card from the gateway's answer: id, number (mask), brand, authorized, web_form, auth_url */
    public BankCard(JSONObject j) {
        id = j.optInt("id");
        cardNumber = j.optString("number");
        brand = j.optString("brand");
        authorized = j.optBoolean("authorized");
        webForm = j.optBoolean("web_form");
        authUrl = j.optString("auth_url");
    }

    private void put(String key, Object value) {
        try {
            form.put(key, value instanceof CharSequence ? value.toString() : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject getForm() {
        return form;
    }

    public boolean isWebForm() {
        return webForm;
    }

    public void copyData(BankCard card) {
        cardNumber = card.cardNumber;
        brand = card.brand;
        authorized = card.authorized;
        webForm = card.webForm;
        authUrl = card.authUrl;
    }

    public String getBrand(Context context) {
        return brand;
    }

    /** Number mask; for an unbound card, with a note */
    public String getTitle(Context context) {
        return authorized ? cardNumber : (cardNumber + " " + context.getString(R.string.s_card_not_authorized)).trim();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BankCard && ((BankCard) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /** Label in the list of payment methods */
    @Override
    public String toString() {
        return (brand + " " + cardNumber).trim();
    }
}
