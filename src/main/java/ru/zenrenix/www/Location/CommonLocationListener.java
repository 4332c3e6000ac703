package ru.zenrenix.www.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ru.zenrenix.www.interfaces.ChangeLocationListener;

/**
 * Источник координат: отдаёт слушателю каждое место (новое или повторное) и число спутников в
 * решении, если источник его знает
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
     * Начать получать координаты
     */
    public abstract void connect(Context context);

    /**
     * Перестать получать координаты
     */
    public abstract void destroy();

    /**
     * Новое место — с другим временем, чем у прошлого
     */
    protected void report(Location location) {
        if (location.getExtras() != null && location.getExtras().containsKey("satellites"))
            listener.onChangedSatellitesCount(location.getExtras().getInt("satellites"));
        boolean isNew = location.getTime() != lastTime;
        lastTime = location.getTime();
        listener.onLocationChanged(location, isNew);
    }
}
