package ru.zenrenix.www.Storage.Purse;

import org.json.JSONObject;

/**
 * The driver's purse for paying for orders by card
 */
public class Purse {
    public final String phone;
    public final String email;
    public final float balance;

    Purse(JSONObject j) {
        phone = j.optString("phone");
        email = j.optString("email");
        balance = (float) j.optDouble("balance", 0);
    }
}
