/*
 * One partner service, parsed from a JSON object. Absent flags read as false and a missing id
 * reads as 0. The constructor is package-private, so MarketsStorage builds these.
 */
package ru.zenrenix.www.Storage.Market;

import org.json.JSONObject;

/**
 * Partner service (order exchange) and its rules for contacting the client
 */
public class Market {
    public int id;
    public String name;
    public boolean useCall;
    public boolean canConnectClientAndDriver;
    public boolean showCreatorTaxiName;

    Market(JSONObject o) {
        id = o.optInt("id");
        name = o.optString("name");
        useCall = o.optBoolean("use_call");
        canConnectClientAndDriver = o.optBoolean("can_connect_client_and_driver");
        showCreatorTaxiName = o.optBoolean("show_creator_taxi_name");
    }
}
