package ru.zenrenix.www.Storage.Zone;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Tariff zone
 */
public class Zone implements Serializable {
    public int id;
    public String name;

    /** Zone from the server message "zones" */
    public Zone(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
    }
}
