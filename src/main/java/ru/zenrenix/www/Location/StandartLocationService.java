/*
 * Feeds positions from the platform LocationManager to the inherited report method. connect
 * subscribes this object to the GPS and network providers the device lists, with updates delivered
 * on the main looper, and destroy unsubscribes it. Both do nothing when the inherited
 * locationManager is null.
 */
package ru.zenrenix.www.Location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import ru.zenrenix.www.interfaces.ChangeLocationListener;

/**
 * Locations from LocationManager: GPS and network, once a second
 */
public class StandartLocationService extends CommonLocationListener implements LocationListener {
    /**
     * Minimum interval in milliseconds passed to requestLocationUpdates; the minimum distance
     * passed with it is 0, so time alone spaces the updates.
     */
    private static final long MIN_TIME = 1000;

    public StandartLocationService(Context context, ChangeLocationListener listener) {
        super(context, listener);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void connect(Context context) {
        if (locationManager == null)
            return;
        // Only providers the device lists are requested, so a device that lacks one of the two
        // still gets updates from the other.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if (locationManager.getAllProviders().contains(provider))
                locationManager.requestLocationUpdates(provider, MIN_TIME, 0, this, Looper.getMainLooper());
        // last known location goes on the map at once, as not new
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The cached fix is taken from GPS only, and it is null when none is cached, so nothing is
        // reported then.
        if (last != null)
            report(last);
    }

    /**
     * removeUpdates drops every request made with this listener, both providers at once.
     */
    @Override
    public void destroy() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        report(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
