package ru.zenrenix.www.misc;

import java.io.Serializable;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

/**
 * Точка маршрута: координаты и адрес
 */
public class RoutePoint implements Serializable {
    public double lat;
    public double lon;
    public String address = "";

    public RoutePoint() {
    }

    public RoutePoint(double lat, double lon, String address) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
    }

    public RoutePoint(IGeoPoint point, String address) {
        this(point.getLatitude(), point.getLongitude(), address);
    }

    /**
     * Нулевая широта или долгота — координат у точки нет
     */
    public boolean isEmptyCoords() {
        return lat == 0 || lon == 0;
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(lat, lon);
    }

    @Override
    public String toString() {
        return address;
    }
}
