/*
 * Callbacks a location source makes: a new fix, the satellite count and a failed connection.
 */
package ru.zenrenix.www.interfaces;

import android.location.Location;

/**
 * Location source events
 */
public interface ChangeLocationListener {
    void onLocationChanged(Location location, boolean isNewLocation);

    void onChangedSatellitesCount(int count);

    void onConnectionFailed(boolean isNeedUpdate);
}
