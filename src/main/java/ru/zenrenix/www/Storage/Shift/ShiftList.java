/*
 * Builds the list of shifts from the server's JSON array, one Shift per element; toString gives
 * the text of each row in the shift list.
 */
package ru.zenrenix.www.Storage.Shift;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shifts that the server offers to the driver
 */
public class ShiftList extends ArrayList<ShiftList.Shift> {

    /**
     * A null array gives an empty list, which ShiftManager uses as its starting value.
     */
    public ShiftList(JSONArray list) {
        for (int i = 0; list != null && i < list.length(); i++)
            add(new Shift(list.optJSONObject(i)));
    }

    public static class Shift {
        public int shiftID;
        /**
         * The shift is on now
         */
        public boolean isWork;
        public String name;
        public String start;
        public String end;

        public Shift(JSONObject o) {
            // -1 marks a missing id; absent text fields become empty strings, and is_work becomes
            // false.
            shiftID = o.optInt("id", -1);
            isWork = o.optBoolean("is_work");
            name = o.optString("name");
            start = o.optString("start");
            end = o.optString("end");
        }

        @Override
        public String toString() {
            return name + "  " + start + " - " + end;
        }
    }
}
