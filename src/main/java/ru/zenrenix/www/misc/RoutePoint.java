/*
 * Holds one route point as latitude, longitude and address text, built from plain numbers, from an
 * osmdroid point, or from the first bracketed number pair in a message tag, and turned back into
 * an osmdroid GeoPoint for the map.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

/**
 * Route point: coordinates and address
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

    /**
     * Point from a coordinates tag in a message: ###{"coords":[55.751244, 37.618423]}###
     */
    public RoutePoint(String coordsTag) {
        // Takes the first "[number, number]" pair; if none is found, both coordinates stay 0 and
        // isEmptyCoords reports true.
        Matcher m = Pattern.compile("\\[(-?[\\d.]+),\\s?(-?[\\d.]+)]").matcher(coordsTag);
        if (m.find()) {
            lat = Double.parseDouble(m.group(1));
            lon = Double.parseDouble(m.group(2));
        }
    }

    public RoutePoint(IGeoPoint point, String address) {
        this(point.getLatitude(), point.getLongitude(), address);
    }

    /**
     * Zero latitude or longitude: the point has no coordinates
     */
    public boolean isEmptyCoords() {
        // One coordinate being exactly zero is enough, so (0, 37.6) also counts as empty.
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
