/*
 * A car the server offers for choosing or reserving, read from car_mark, car_color and
 * car_gosnumber. list builds the cars from an array, and toString gives the row label.
 */
package ru.zenrenix.www.Storage.Cars;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A car that the server offers to the driver (choice before the shift, reservation)
 */
public class Car {
    public int id;
    public String mark;
    public String color;
    public String gosNumber;

    public Car(JSONObject o) {
        id = o.optInt("id");
        mark = o.optString("car_mark");
        color = o.optString("car_color");
        gosNumber = o.optString("car_gosnumber");
    }

    public static ArrayList<Car> list(JSONArray a) {
        ArrayList<Car> list = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; a != null && i < a.length(); i++)
            list.add(new Car(a.optJSONObject(i)));
        return list;
    }

    @Override
    public String toString() {
        // For gosNumber "A1", mark "M" and color "C", the label is "A1  M, C".
        return gosNumber + "  " + mark + ", " + color;
    }
}
