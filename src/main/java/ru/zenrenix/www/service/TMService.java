/*
 * Android service that owns the app's long-lived components: city ranges, script manager, zones
 * storage, taximeter data and GPS location manager. Bound clients reach the service through its
 * binder. init builds the components in dependency order and registers the service with Core. When
 * the system redelivers the start intent and Core has no service yet, onStartCommand calls init
 * itself and starts the network connection if no main activity exists. A notification listener
 * created on the first start command switches the status icon between connected and disconnected.
 */
package ru.zenrenix.www.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Location.GPSLocationManager;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.Zone.ZonesStorage;
import ru.zenrenix.www.interfaces.NetworkResultListener;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.TMNotification;

public class TMService extends Service {

    private sBinder binder = new sBinder(); // Binder Класс для взаимодействия с клиентом

    private TaximeterData taximeterData; // класс для работы с данными
    private GPSLocationManager gpsLocationManager; // класс для работы с GPS координатами

    private NetworkResultListener notificationListener = null;

    private ScriptManager scriptManager; // для работы со скриптами
    private ZonesStorage zonesStorage;
    private CityRanges cityRanges;

    @Override
    public void onCreate() {
        Logger.info("TMService onCreate");

        // The field initializer already creates the binder. This only guards against it being
        // null.
        if (binder == null)
            binder = new sBinder();

        super.onCreate();
    }

    //Возвращает TaximeterData
    public TaximeterData getTaximeterData() {
        return taximeterData;
    }

    public GPSLocationManager getGPSLocationManager() {
        return gpsLocationManager;
    }

    public ZonesStorage getZonesStorage() { return zonesStorage; }

    public AttributesStorage getAttributesStorage() {
        // Valid only after init, since taximeterData is created there.
        return taximeterData.getAttributesStorage();
    }

    public CityRanges getCityRanges() { return cityRanges; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("TMService onStartCommand flags = " + flags + "; startId = " + startId);

        // Only a redelivered start (possibly with the retry flag) can trigger initialization here.
        // A first start with flags 0 never calls init in this method.
        if ((flags == (TMService.START_FLAG_REDELIVERY | TMService.START_FLAG_RETRY))
                || (flags == TMService.START_FLAG_REDELIVERY)) {

            try {
                if (Core.getTMService() == null) {
                    init();

                    // With no main activity present, the service opens the network connection on
                    // its own.
                    if (Core.getMainActivity() == null) {
                        startNetworkConnection();
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
                e.printStackTrace();
            }
        }

        if (notificationListener == null) {
            // Created once per service instance. The initial call shows the disconnected icon
            // until a network result arrives.
            createNotificationListener();

            updateNotification(false);
        }

        // Asks the system to restart the service and redeliver the last intent after the process
        // is killed, which is what produces the redelivery flags checked above.
        return TMService.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy()
    {
        Logger.info("TMService onDestroy ");

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.info("TMService onRebind ");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info("TMService onUnbind ");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("TMService onBind ");

        return binder;
    }

    // Используется для передачи ссылки на службу клиенту
    public class sBinder extends Binder {
        public TMService getService() {
            return TMService.this;
        }
    }

    /**
     * Each component is created only if absent, so repeated calls reuse them. Core.loadData and
     * taximeterData.load still run on every call.
     */
    public void init() {
        Logger.info("TMService create ");

        Core.loadData();

        if (cityRanges == null) {
            cityRanges = new CityRanges(this);
        }

        if (scriptManager == null) {
            scriptManager = new ScriptManager();
        }

        if (zonesStorage == null) {
            zonesStorage = new ZonesStorage();
        }

        if (taximeterData == null) {
            // City ranges, scripts and zones must exist before TaximeterData, which receives them,
            // and TaximeterData must exist before the GPS manager.
            taximeterData = new TaximeterData(this, scriptManager, zonesStorage, cityRanges);
        }

        if (gpsLocationManager == null) {
            gpsLocationManager = new GPSLocationManager(this, taximeterData);
        }

        // The service is registered with Core before taximeter data is loaded, so code reached
        // from load can already find the service through Core.
        Core.setTMService(this);

        if (taximeterData != null) {
            taximeterData.load();
        }
    }

    public void startNetworkConnection() {
        Network.getInstance().start(this);
    }

    // запускает главную активность
    public void start() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(this, MainActivity.class));
        startActivity(intent);
    }

    public void updateNotification(boolean isConnected) {
        Logger.info("TMService updateNotification " + isConnected + " " + (notificationListener != null));

        // Does nothing until onStartCommand has created the listener.
        if (notificationListener != null)
            notificationListener.onResult(isConnected);
    }

    private void createNotificationListener() {
        Logger.info("TMService createNotificationListener ");

        notificationListener = new NetworkResultListener() {

            @Override
            public void onResult(boolean isConnected) {
                Logger.debug("NetworkState " + (isConnected ? "connected" : "disconnected"));

                int iconId;
                // KitKat and older versions get the separate _old icon set.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    iconId = isConnected ? R.drawable.icon1_old : R.drawable.icon0_old;
                } else {
                    iconId = isConnected ? R.drawable.icon1 : R.drawable.icon0;
                }
                TMNotification.showMain(TMService.this, iconId);
            }
        };
    }
}
