package ru.zenrenix.www.misc;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Value of a crew's global attribute; the value type is set by the directory's attribute
 */
public class GlobalAttribute implements Serializable {
    private final int id;
    private final float numValue;
    private final boolean boolValue;
    private final String strValue;

    /**
     * {"id", "num", "bool", "str"}
     */
    public GlobalAttribute(JSONObject o) {
        id = o.optInt("id");
        numValue = (float) o.optDouble("num", 0);
        boolValue = o.optBoolean("bool");
        strValue = o.optString("str");
    }

    public int getId() {
        return id;
    }

    public float getNumValue() {
        return numValue;
    }

    public boolean getBoolValue() {
        return boolValue;
    }

    public String getStrValue() {
        return strValue;
    }
}
