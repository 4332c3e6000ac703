/*
 * Holds a city's id, name and border points parsed from server JSON; the empty constructor leaves
 * the border empty.
 */
package ru.zenrenix.www.misc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * City: its border on the map (polygon)
 */
public class City {
    public int id;
    public String name;
    public ArrayList<TMDriverClasses.MapPoint> points = new ArrayList<>();

    public City() {
    }

    /** City from the server message "city_ranges" */
    public City(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        JSONArray list = json.optJSONArray("points");
        // A missing points array leaves the border empty; each point reads lon and lat, which
        // become NaN when absent, and stores them as floats.
        for (int i = 0; list != null && i < list.length(); i++) {
            TMDriverClasses.MapPoint point = new TMDriverClasses.MapPoint();
            point.lon = (float) list.optJSONObject(i).optDouble("lon");
            point.lat = (float) list.optJSONObject(i).optDouble("lat");
            points.add(point);
        }
    }
}
