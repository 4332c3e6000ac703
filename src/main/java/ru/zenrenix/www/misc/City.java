package ru.zenrenix.www.misc;

import java.util.ArrayList;

/**
 * Город: его граница на карте (многоугольник)
 */
public class City {
    public int id;
    public String name;
    public ArrayList<TMDriverClasses.MapPoint> points = new ArrayList<>();
}
