package ru.zenrenix.www.misc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parking: its orders (ids) and the number of cars in the queue, as the server sent them
 */
public class ParkingItem {
    public int id;
    public String name;
    public int[] orders;
    public int carsCount;
    /**
     * The parking came anew and its button must be redrawn
     */
    public boolean needUpdate = true;

    public ParkingItem(JSONObject p) {
        id = p.optInt("id");
        name = p.optString("name");
        JSONArray o = p.optJSONArray("orders");
        orders = new int[o == null ? 0 : o.length()];
        for (int i = 0; i < orders.length; i++)
            orders[i] = o.optInt(i);
        carsCount = p.optInt("cars_count");
    }

    public static ArrayList<ParkingItem> list(JSONArray a) {
        ArrayList<ParkingItem> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            list.add(new ParkingItem(a.optJSONObject(i)));
        return list;
    }

    /**
     * Status line on the button: "orders/cars"
     */
    public String getTextForParkButton() {
        return orders.length + "/" + carsCount;
    }
}
