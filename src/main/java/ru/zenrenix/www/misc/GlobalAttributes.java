/*
 * Builds a list of GlobalAttribute values from the "list" array of a JSON object, and looks values
 * up by attribute id or by position.
 */
package ru.zenrenix.www.misc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Values of the crew's global attributes
 */
public class GlobalAttributes extends ArrayList<GlobalAttribute> {

    /**
     * "global_attributes": {"list": [..]}
     */
    public static ArrayList<GlobalAttribute> parse(JSONObject m) {
        ArrayList<GlobalAttribute> res = new ArrayList<>();
        // A missing or non-array "list" gives an empty result, not an error.
        JSONArray list = m.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++)
            res.add(new GlobalAttribute(list.optJSONObject(i)));
        return res;
    }

    public GlobalAttribute getById(int id) {
        // Linear scan: with duplicate ids the first match wins, and null means there is no value
        // for that id; getIdByIndex answers -1 for a position out of range.
        for (GlobalAttribute a : this)
            if (a.getId() == id)
                return a;
        return null;
    }

    public int getIdByIndex(int index) {
        return index >= 0 && index < size() ? get(index).getId() : -1;
    }
}
