package ru.zenrenix.www.Storage.Accounts;

import org.json.JSONObject;

/**
 * Driver's account; balance NaN: not shown (terminal accounts)
 */
public class DriverAccount {
    public final int id;
    public final String name;
    public final double balance;

    public DriverAccount(int id, String name, double balance) {
        this.id = id;
        this.name = name;
        this.balance = balance;
    }

    /** {id, name, balance}; without a name, null */
    static DriverAccount from(JSONObject j) {
        return new DriverAccount(j.optInt("id"), j.isNull("name") ? null : j.optString("name"), j.optDouble("balance", 0));
    }
}
