package ru.zenrenix.www.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ru.zenrenix.www.interfaces.ChangeLocationListener;

/**
 * Location source: gives the listener every location (new or repeated) and the number of
 * satellites in the fix, if the source knows it
 */
public abstract class CommonLocationListener {
    protected final ChangeLocationListener listener;
    LocationManager locationManager;
    private long lastTime = 0;

    CommonLocationListener(Context context, ChangeLocationListener listener) {
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGPSProviderEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Start receiving locations
     */
    public abstract void connect(Context context);

    /**
     * Stop receiving locations
     */
    public abstract void destroy();

    /**
     * A new location is one with another time than the last one's
     */
    protected void report(Location location) {
        if (location.getExtras() != null && location.getExtras().containsKey("satellites"))
            listener.onChangedSatellitesCount(location.getExtras().getInt("satellites"));
        boolean isNew = location.getTime() != lastTime;
        lastTime = location.getTime();
        listener.onLocationChanged(location, isNew);
    }
}
