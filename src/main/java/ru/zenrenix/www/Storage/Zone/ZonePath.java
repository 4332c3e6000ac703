package ru.zenrenix.www.Storage.Zone;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Стоимость проезда из зоны в зону (для группы экипажей groupId; 0 — для всех)
 */
public class ZonePath implements Serializable {
    public int fromZone;
    public int toZone;
    public int groupId;
    public float cost;

    /** Из сообщения сервера "zones" */
    public ZonePath(JSONObject json) {
        fromZone = json.optInt("from_zone");
        toZone = json.optInt("to_zone");
        groupId = json.optInt("group_id");
        cost = (float) json.optDouble("cost", 0);
    }
}
