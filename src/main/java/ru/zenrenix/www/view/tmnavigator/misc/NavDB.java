/*
 * Keeps the map's centre and zoom in a private SharedPreferences file. The getters fall back to
 * the constants when nothing is saved. Each saver writes one key asynchronously through apply().
 */
package ru.zenrenix.www.view.tmnavigator.misc;

import android.content.Context;
import android.content.SharedPreferences;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

/**
 * Last centre and zoom of the navigator map
 */
public class NavDB {
    private static final String NAME = "navigator";
    private static final int DEF_ZOOM = 14;
    // Moscow, while the map has never been closed
    private static final float DEF_LAT = 55.7539f;
    private static final float DEF_LON = 37.6208f;

    private final SharedPreferences prefs;

    public NavDB(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public int getDefZoom() {
        return prefs.getInt("zoom", DEF_ZOOM);
    }

    /**
     * Latitude and longitude are stored as separate float keys, so a point read back has only
     * float precision.
     */
    public IGeoPoint getGeoPoint() {
        return new GeoPoint(prefs.getFloat("lat", DEF_LAT), prefs.getFloat("lon", DEF_LON));
    }

    public void saveDefaultLat(float lat) {
        prefs.edit().putFloat("lat", lat).apply();
    }

    public void saveDefaultLon(float lon) {
        prefs.edit().putFloat("lon", lon).apply();
    }

    public void saveDefZoom(int zoom) {
        prefs.edit().putInt("zoom", zoom).apply();
    }
}
