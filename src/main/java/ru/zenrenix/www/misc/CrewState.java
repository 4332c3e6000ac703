package ru.zenrenix.www.misc;

import org.json.JSONObject;

/**
 * Состояние экипажа, как его прислал сервер; blocked — в нём экипаж не берёт заказы
 */
public class CrewState {
    public int id;
    public String name;
    public boolean blocked;

    public CrewState(JSONObject o) {
        id = o.optInt("id");
        name = o.optString("name");
        blocked = o.optBoolean("blocked");
    }
}
