package ru.zenrenix.www.Storage.Zone;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Cost of travel from zone to zone (for the crew group groupId; 0: for all)
 */
public class ZonePath implements Serializable {
    public int fromZone;
    public int toZone;
    public int groupId;
    public float cost;

    /** From the server message "zones" */
    public ZonePath(JSONObject json) {
        fromZone = json.optInt("from_zone");
        toZone = json.optInt("to_zone");
        groupId = json.optInt("group_id");
        cost = (float) json.optDouble("cost", 0);
    }
}
