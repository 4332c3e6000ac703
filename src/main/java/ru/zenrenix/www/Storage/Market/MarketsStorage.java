/*
 * Keeps the latest list of partner services as static state. set replaces the whole list, and the
 * lookups search it one by one for a matching id.
 */
package ru.zenrenix.www.Storage.Market;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Partner services from the server ("markets")
 */
public class MarketsStorage {
    private static ArrayList<Market> markets = new ArrayList<>();

    public static void set(JSONObject m) {
        // The new list is built separately and assigned at the end, so a message without "list"
        // leaves an empty list rather than the old one.
        ArrayList<Market> list = new ArrayList<>();
        JSONArray a = m.optJSONArray("list");
        for (int i = 0; a != null && i < a.length(); i++)
            list.add(new Market(a.optJSONObject(i)));
        markets = list;
    }

    public static Market getMarketById(int id) {
        for (Market market : markets)
            if (market.id == id)
                return market;
        return null;
    }

    /**
     * An unknown market id gives false, the same as in isCanConnectClientAndDriver.
     */
    public static boolean isUseCall(int marketId) {
        Market market = getMarketById(marketId);
        return market != null && market.useCall;
    }

    public static boolean isCanConnectClientAndDriver(int marketId) {
        Market market = getMarketById(marketId);
        return market != null && market.canConnectClientAndDriver;
    }
}
