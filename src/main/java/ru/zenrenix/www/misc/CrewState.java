package ru.zenrenix.www.misc;

import org.json.JSONObject;

/**
 * Crew state as the server sent it; blocked: in it the crew takes no orders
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
