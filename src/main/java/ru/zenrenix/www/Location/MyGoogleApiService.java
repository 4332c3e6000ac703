/*
 * Fused location source from Google Play services. connect checks that the services are available,
 * then asks for high-accuracy locations on the main looper. The callback passes every location to
 * report, and destroy removes that callback.
 */
package ru.zenrenix.www.Location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import ru.zenrenix.www.interfaces.ChangeLocationListener;

/**
 * Locations from Google Play services (fused location). Without the services, onConnectionFailed:
 * with a flag if the services need an update
 */
public class MyGoogleApiService extends CommonLocationListener {
    private static final long INTERVAL = 1000;
    private FusedLocationProviderClient client;

    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // One result may carry several locations; report takes each one and marks repeats by
            // their time.
            for (Location location : result.getLocations())
                report(location);
        }
    };

    public MyGoogleApiService(Context context, ChangeLocationListener listener) {
        super(context, listener);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void connect(Context context) {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (code != ConnectionResult.SUCCESS) {
            // When the services are missing or unusable, the listener gets true only if they need
            // an update. No client is created, so destroy then does nothing.
            listener.onConnectionFailed(code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
            return;
        }
        client = LocationServices.getFusedLocationProviderClient(context);
        // Both intervals are 1000 ms, so updates come about once a second and no faster.
        LocationRequest request = LocationRequest.create().setInterval(INTERVAL).setFastestInterval(INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // If the request itself fails, the listener is told with false.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnFailureListener(e -> listener.onConnectionFailed(false));
    }

    @Override
    public void destroy() {
        if (client != null)
            client.removeLocationUpdates(callback);
    }
}
