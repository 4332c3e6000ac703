package ru.zenrenix.www.Storage.Zone;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Тарифная зона
 */
public class Zone implements Serializable {
    public int id;
    public String name;

    /** Зона из сообщения сервера "zones" */
    public Zone(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
    }
}
