/*
 * Parses the server's "attributes" message into a list of Attribute, one per entry of "list", and
 * keeps its version number. getById finds an entry by id, and sort orders the list by name.
 */
package ru.zenrenix.www.Storage.Attributes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import ru.zenrenix.www.misc.AttributeField;

/**
 * Directory of order and crew attributes with a version number ("attributes" from the server)
 */
public class Attributes extends ArrayList<Attribute> {
    private final int version;

    /**
     * {"version", "list": [{"id", "name", "short_name", "value_type", "is_global", "is_hidden",
     * "rgb_color", "num_min", "num_max", "num_list": [..], "enum_values": [{"index", "value"}]}]}
     */
    public Attributes(JSONObject m) {
        // A missing version reads as 0.
        version = m.optInt("version");
        JSONArray list = m.optJSONArray("list");
        // A missing "list" gives an empty directory that still carries its version.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            Attribute a = new Attribute();
            a.id = o.optInt("id");
            a.name = o.optString("name");
            a.shortName = o.optString("short_name");
            a.valueType = o.optInt("value_type");
            a.isGlobal = o.optBoolean("is_global");
            a.isHidden = o.optBoolean("is_hidden");
            a.rgbColor = o.optInt("rgb_color");
            // A missing num_min or num_max becomes 0. The values are narrowed from double to
            // float.
            a.typeNumMinValue = (float) o.optDouble("num_min", 0);
            a.typeNumMaxValue = (float) o.optDouble("num_max", 0);
            JSONArray nums = o.optJSONArray("num_list");
            for (int j = 0; nums != null && j < nums.length(); j++)
                a.typeNumListValues.add((float) nums.optDouble(j));
            JSONArray values = o.optJSONArray("enum_values");
            for (int j = 0; values != null && j < values.length(); j++)
                a.typeEnumValues.add(new AttributeField(values.optJSONObject(j).optInt("index"), values.optJSONObject(j).optString("value")));
            add(a);
        }
    }

    public int getVersion() {
        return version;
    }

    /**
     * Scans linearly and returns the first entry with this id, or null when none matches.
     */
    public Attribute getById(int id) {
        for (Attribute a : this)
            if (a.id == id)
                return a;
        return null;
    }

    /**
     * By name
     */
    public void sort() {
        // Sorts in place, ignoring case, so "bar" comes before "Foo".
        Collections.sort(this, (a, b) -> a.name.compareToIgnoreCase(b.name));
    }
}
