/*
 * Holds the driver's accounts and one account's operations in static fields, filled from server
 * messages. set replaces the main account, the account list and the operations flag, then calls
 * Core.updateBalance. setOperations stores the items for a single account id and calls the one
 * registered listener. getOperations hands those items out only for the account they were sent
 * for.
 */
package ru.zenrenix.www.Storage.Accounts;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * The driver's accounts and the operations of the chosen account, sent by the server
 */
public class AccountsStorage {
    private static DriverAccount mainAccount = null;
    private static final ArrayList<DriverAccount> accounts = new ArrayList<>();
    private static boolean allowedOperations = false;
    /**
     * Starts at -1 and holds whatever the last setSelectedAccountId call gave.
     */
    private static int selectedAccountId = -1;
    private static int operDate = 0;
    /**
     * Starts at 0, so getOperations(0) returns the initial empty array until the server sends
     * operations.
     */
    private static int operationsAccountId = 0;
    private static JSONArray operations = new JSONArray();
    private static UpdateListener operationsListener = null;

    /**
     * "accounts": main {id, name, balance}, accounts [{id, name, balance}], allowed_operations
     */
    public static void set(JSONObject m) {
        JSONObject main = m.optJSONObject("main");
        // A message without "main" leaves the main account null.
        mainAccount = main == null ? null : DriverAccount.from(main);
        // The same list object is cleared and refilled, so anyone holding the result of
        // getAccounts sees each new set.
        accounts.clear();
        JSONArray list = m.optJSONArray("accounts");
        // A missing "accounts" array leaves the list empty.
        for (int i = 0; list != null && i < list.length(); i++)
            accounts.add(DriverAccount.from(list.optJSONObject(i)));
        // A missing flag reads as false.
        allowedOperations = m.optBoolean("allowed_operations");
        Core.updateBalance();
    }

    /**
     * "operations": account_id, items [{time, sum, comment}]
     */
    public static void setOperations(JSONObject m) {
        operationsAccountId = m.optInt("account_id");
        // Without "items", a fresh empty array is stored, so getOperations never returns null.
        operations = m.optJSONArray("items") == null ? new JSONArray() : m.optJSONArray("items");
        // Only one listener is kept; each setOperationsListener call replaces it.
        if (operationsListener != null)
            operationsListener.update();
    }

    public static DriverAccount getMainAccount() {
        return mainAccount;
    }

    public static List<DriverAccount> getAccounts() {
        return accounts;
    }

    public static boolean getAllowedOperations() {
        return allowedOperations;
    }

    public static void setSelectedAccountId(int id) {
        selectedAccountId = id;
    }

    public static int getSelectedAccountId() {
        return selectedAccountId;
    }

    /** When the operations were requested (Unix time, s) */
    public static void setOperDate(int unixTime) {
        operDate = unixTime;
    }

    /** Operations of account accountId; empty until the server sends them */
    public static JSONArray getOperations(int accountId) {
        // If items were stored for account 5, getOperations(7) returns a new empty array.
        return accountId == operationsAccountId ? operations : new JSONArray();
    }

    public static void setOperationsListener(UpdateListener listener) {
        operationsListener = listener;
    }
}
