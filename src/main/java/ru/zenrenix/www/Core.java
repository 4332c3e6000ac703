package ru.zenrenix.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Retrofit.TMApiService;
import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.Storage.Accounts.DriverAccount;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.BannedAppList;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.ProfileAct;
import ru.zenrenix.www.utils.Logger;

/**
 * The app hub: the application, the activities on screen, strings, toasts, messages, listeners
 * and the state that the dispatch server fills. Static API; {@link #getInstance()} for the few
 * instance members.
 */
public class Core {

    private static final Core instance = new Core();
    private static TMApplication application;
    private static Activity activityOnFirstPlane = null;
    private static UpdateListener updateMainActivityListener = null;
    /** Server time minus device time, ms */
    private static volatile long serverTimeDelta = 0;

    public static Core getInstance() {
        return instance;
    }

    static void setApplication(TMApplication app) {
        application = app;
    }

    public static TMApplication getApplication() {
        return application;
    }

    public static String getString(int resId) {
        return application.getString(resId);
    }

    public static boolean getBoolean(int resId) {
        return application.getResources().getBoolean(resId);
    }

    public static boolean isFirstLaunch() {
        return application.isFirstLaunch();
    }

    /** Runs on the main thread (after the current step) */
    private static void post(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    /** Toasts may be shown from any thread */
    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showToast(String text) {
        post(() -> Toast.makeText(application, text, Toast.LENGTH_SHORT).show(), 0);
    }

    public static void showToastLong(int resId, int delaySec) {
        showToastLong(getString(resId), delaySec);
    }

    /** A long toast in delaySec seconds */
    public static void showToastLong(String text, int delaySec) {
        post(() -> Toast.makeText(application, text, Toast.LENGTH_LONG).show(), delaySec * 1000L);
    }

    public static void showMessage(int resId) {
        showMessage(getString(resId));
    }

    public static void showMessage(String text) {
        showMessage(text, 0, null);
    }

    /**
     * A message over the screen in the foreground; closes by itself after seconds seconds (0: only
     * by the button), the OK button calls onClick. No screen in the foreground: a long toast.
     */
    public static void showMessage(String text, int seconds, IOnClickListener onClick) {
        post(() -> {
            Activity activity = activityOnFirstPlane;
            if (activity == null || activity.isFinishing()) {
                Toast.makeText(application, text, Toast.LENGTH_LONG).show();
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(text)
                    .setPositiveButton(android.R.string.ok, (d, which) -> {
                        if (onClick != null) onClick.onClick();
                    }).show();
            if (seconds > 0)
                post(() -> {
                    if (dialog.isShowing() && !activity.isDestroyed()) dialog.dismiss();
                }, seconds * 1000L);
        }, 0);
    }

    /** The screen now in the foreground (null: none) */
    public static void setActivityOnFirstPlane(Activity activity) {
        activityOnFirstPlane = activity;
    }

    public static Activity getActivityOnFirstPlane() {
        return activityOnFirstPlane;
    }

    public static void setUpdateMainActivityListener(UpdateListener listener) {
        updateMainActivityListener = listener;
    }

    /** Updates the main screen (from any thread) */
    public static void updateMainActivity() {
        post(() -> {
            if (updateMainActivityListener != null) updateMainActivityListener.update();
        }, 0);
    }

    public static void openUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
        }
    }

    /** true: the permission is not granted */
    public static boolean notPermission(String permission) {
        return ContextCompat.checkSelfPermission(application, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /** The server's time (ms), sent by it, sets the correction to the device's clock */
    public static void setServerTime(long serverTimeMillis) {
        serverTimeDelta = serverTimeMillis - System.currentTimeMillis();
    }

    public static long getServerTimeDelta() {
        return serverTimeDelta;
    }

    public static long getServerCurrentTimeMillis() {
        return System.currentTimeMillis() + serverTimeDelta;
    }

    public static Date getServerCurrentTime() {
        return new Date(getServerCurrentTimeMillis());
    }

    private static boolean successAuth = false;
    private static String wrongAuthText = "";

    /** Logged in to the dispatch server (in the current connection) */
    public static boolean getSuccessAuth() {
        return successAuth;
    }

    /** Why the server refused the login ("": it did not refuse) */
    public static String getWrongAuthText() {
        return wrongAuthText;
    }

    /** No connection to the dispatch server */
    public static boolean isTMDisconnected() {
        return !Network.getInstance().isConnectionServer();
    }

    /** The server's answer to the login; reason null keeps the previous reason (connection closed) */
    public static void setAuth(boolean success, String reason) {
        successAuth = success;
        if (reason != null) wrongAuthText = reason;
        updateHome();
    }

    private static TMService tmService = null;
    private static MainActivity mainActivity = null;
    private static ServiceConnection serviceConnection = null;

    public static TMService getTMService() {
        return tmService;
    }

    /** The service has created the storages (TMService.init) */
    public static void setTMService(TMService service) {
        tmService = service;
    }

    /** Saved data needed before connecting to the server (TMService.init); each storage adds its own */
    public static void loadData() {
        PriorityStorage.INSTANCE.load();
        BankCardStorage.getInstance().init();
    }

    /** The main screen (null: the app is closed) */
    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static boolean mainActivityIsNull() {
        return mainActivity == null;
    }

    /** The main screen is created (TMApplication): starts the service and the connection */
    static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
        startAppAndConnect();
    }

    /**
     * Starts the TMService service (started and bound; its init() creates the storages), the connection
     * to the server and the main screen if there is none
     */
    public static void startAppAndConnect() {
        if (tmService != null) {
            serviceStarted(tmService);
            return;
        }
        Intent intent = new Intent(application, TMService.class);
        application.startService(intent);
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    TMService service = ((TMService.sBinder) binder).getService();
                    if (tmService == null) service.init();
                    serviceStarted(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private static void serviceStarted(TMService service) {
        service.startNetworkConnection();
        if (mainActivity == null) service.start();
    }

    /** Exit: disconnects, stops the service and closes the app */
    public static void exit(Activity activity) {
        Network.getInstance().stop();
        if (serviceConnection != null) {
            application.unbindService(serviceConnection);
            serviceConnection = null;
        }
        application.stopService(new Intent(application, TMService.class));
        tmService = null;
        mainActivity = null; // MainActivity.onDestroy ends the process
        activity.finish();
    }

    private static final Subject<Object> homeChangedSubject = PublishSubject.create().toSerialized();
    /**
     * What the main screen shows has changed
     */
    public static final Observable<Object> updateHomeSubject = Observable.merge(homeChangedSubject, Network.getInstance().networkStateSubject);
    private static List<ParkingItem> parkingList = new ArrayList<>();
    private static int currentParkingId = 0;
    private int myParkingPosition = -1;
    private static int crewsListParkId = 0;
    private static ArrayList<TMDriverClasses.CarListItem> parkingCrews = null;
    private static long driverBlockEndMs = 0;
    private static AlertDialog bannedAppDialog = null;
    private static final BannedAppList bannedAppList = new BannedAppList();
    /**
     * " Name" of the first installed banned app found ("": none found)
     */
    public static String firstBannedApplicationName = "";

    /**
     * The server's data for the main screen changed: updates it and the main activity
     */
    public static void updateHome() {
        homeChangedSubject.onNext(true);
        updateMainActivity();
    }

    public static List<ParkingItem> getParkingList() {
        return parkingList;
    }

    /**
     * The parking in whose queue the driver stands (0: none)
     */
    public static int getCurrentParkingId() {
        return currentParkingId;
    }

    /**
     * The driver's place in the current parking's queue (-1: not in the queue)
     */
    public int getMyParkingPosition() {
        return myParkingPosition;
    }

    public static void setParkings(List<ParkingItem> list, int currentParkId, int position) {
        parkingList = list;
        currentParkingId = currentParkId;
        getInstance().myParkingPosition = position;
        updateHome();
    }

    /**
     * The parking whose crews the crews list shows
     */
    public static int getCrewsListParkId() {
        return crewsListParkId;
    }

    public static void setCrewsListParkId(int parkId) {
        if (parkId != crewsListParkId)
            parkingCrews = null;
        crewsListParkId = parkId;
    }

    /**
     * The crews at parking getCrewsListParkId() (null: not come yet)
     */
    public static ArrayList<TMDriverClasses.CarListItem> getParkingCrews() {
        return parkingCrews;
    }

    public static void setParkingCrews(ArrayList<TMDriverClasses.CarListItem> crews) {
        parkingCrews = crews;
    }

    /**
     * Alarm to the dispatcher (buttons, keys); true: the press is handled
     */
    public static boolean alarm() {
        Network.getInstance().sendAlarm();
        return true;
    }

    public static boolean getDriverBlock() {
        return getDriverBlockRemainderSec() > 0;
    }

    public static long getDriverBlockRemainderSec() {
        return Math.max(0, (driverBlockEndMs - System.currentTimeMillis() + 999) / 1000);
    }

    /**
     * The driver is blocked by the server for sec seconds (0: the block is lifted)
     */
    public static void setDriverBlock(long sec) {
        driverBlockEndMs = System.currentTimeMillis() + sec * 1000;
        updateDriverBlock(driverBlockEndMs);
    }

    /** Updates the main screen each second while the block that ends at endMs lasts: the time left counts down. */
    private static void updateDriverBlock(long endMs) {
        if (endMs != driverBlockEndMs)
            return;
        updateHome();
        if (getDriverBlock())
            post(() -> updateDriverBlock(endMs), 1000);
    }

    /**
     * Banned apps from the server ("package;Name"): installed ones are searched for in the background, the first
     * found is shown by the main screen (firstBannedApplicationName)
     */
    public static void setBannedApps(ArrayList<String> apps) {
        bannedAppList.set(apps);
        firstBannedApplicationName = "";
        if (getMainActivity() == null)
            return;
        try {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> bannedAppList.showBannedAppName(continuation));
        } catch (InterruptedException e) {
            Logger.error(e);
        }
    }

    /**
     * The warning about a banned app, one on screen
     */
    public static void showBannedAppListAttention(Activity activity) {
        if (bannedAppDialog != null && bannedAppDialog.isShowing())
            return;
        bannedAppDialog = new AlertDialog.Builder(activity).setTitle(R.string.attention)
                .setMessage(activity.getString(R.string.s_banned_app, firstBannedApplicationName))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * true: the server offered cars to choose from, false: the choice is closed
     */
    public static final Subject<Boolean> availCarsSubject = PublishSubject.<Boolean>create().toSerialized();
    /**
     * The list of shifts from the server (ShiftListPresenter)
     */
    public static final Subject<ShiftList> shiftListSubject = PublishSubject.<ShiftList>create().toSerialized();

    /**
     * The crew's current state does not allow taking orders
     */
    public static boolean isCrewBlocked() {
        CrewState state = CrewStates.getCurrent();
        return state != null && state.blocked;
    }

    /**
     * The driver can take orders: logged in to the server, not blocked, the crew's state allows it
     */
    public static boolean driverIsAvailable() {
        return getSuccessAuth() && !isTMDisconnected() && !getDriverBlock() && !isCrewBlocked();
    }

    public static String getCurrentCrewStateText() {
        CrewState state = CrewStates.getCurrent();
        return state == null ? "" : state.name;
    }

    private static TaximeterData taximeterData = null;

    /**
     * The current order and taximeter (created by the TMService service; null: not yet)
     */
    public static TaximeterData getTaximeterData() {
        return taximeterData;
    }

    public static void setTaximeterData(TaximeterData data) {
        taximeterData = data;
    }

    public static boolean isExistOrder() {
        return taximeterData != null && taximeterData.isExistOrder();
    }

    /**
     * There are my prior orders: the orders tab is available without a shift too
     */
    public static boolean needShowPriorOrders() {
        return !Orders.getList(Orders.MY_PRIOR).isEmpty();
    }

    public static boolean isVisibleCallButtonInInsideOrder() {
        return ServerSettings.isVisibleCallInInsideOrder();
    }

    /**
     * Connects the client and the driver by phone through the server
     */
    public static void connectFromOrderViewAct(Activity activity) {
        Orders.connectClient();
    }
    /**
     * The order offered by the server, if any (start on the orders tab)
     */
    public static void showNextInQueueOrder(Activity activity) {
        OrderListItem offer = Orders.getOffer();
        if (offer != null)
            MainActivity.order(offer.id, Enums.OrderViewActEnum.Offer, 0);
    }

    /**
     * The orders tab with the current order
     */
    public static void showCurrentOrder() {
        MainActivity.order();
    }

    /**
     * Distance in km or, by the server's setting, in miles
     */
    public static String getStringDist(double km) {
        boolean miles = ServerSettings.isUseMilesAndFeet();
        return String.format(Locale.getDefault(), "%.2f %s", miles ? km / 1.609344 : km, getString(miles ? R.string.s_mi : R.string.s_km));
    }

    public static String getStringSpeed(float kmh) {
        boolean miles = ServerSettings.isUseMilesAndFeet();
        return String.format(Locale.getDefault(), "%.0f %s", miles ? kmh / 1.609344 : kmh, getString(miles ? R.string.s_mph : R.string.s_kmh));
    }

    /** Unread messages and news (the "Сообщения" tab's badge) */
    public static final BehaviorSubject<Integer> unreadMessageSizeSubject = BehaviorSubject.createDefault(0);

    public static void sendUnreadMessageSize() {
        unreadMessageSizeSubject.onNext(DrvMessages.getUnreadMessageCount() + News.getUnreadCount());
    }

    static {
        // chats listen to the server's messages from the start, once per process
        DrvMessages.init();
    }

    public static void showToastNewMessage(String text) {
        showToastLong(text, 0);
    }

    /**
     * Closes the app in delayMs (a screen opened without the main one goes last)
     */
    public static void closeApplication(int delayMs) {
        post(() -> {
            if (getMainActivity() != null)
                exit(getMainActivity());
        }, delayMs);
    }

    private static UpdateListener updateBalanceListener = null;

    public static boolean isTaximeterNotNull() {
        return getTaximeterData() != null;
    }

    public static boolean isNotEmptyDispPhone() {
        return !ServerSettings.getDispPhone().isEmpty();
    }

    /** The balance of the driver's main account */
    public static double getDriverBalanceSum() {
        DriverAccount main = AccountsStorage.getMainAccount();
        return main == null ? 0 : main.balance;
    }

    /** A new balance listener gets the current one at once */
    public static void setUpdateBalanceListener(UpdateListener listener) {
        updateBalanceListener = listener;
        if (listener != null)
            listener.update();
    }

    public static void updateBalance() {
        if (updateBalanceListener != null)
            updateBalanceListener.update();
    }

    public static boolean isCanPutBalance() {
        return ProfileAct.isCanPutBalance();
    }

    /** Balance top-up from the menu, as on the profile screen */
    public static void showPaymentList(Activity activity) {
        ProfileAct.showPaymentList(activity);
    }

    /** Calls the service that created the current order, otherwise the dispatcher */
    public static void makeDispCall() {
        getMainActivity().call(getTaximeterData().isCanCallCreatorTaxiPhone() ? getTaximeterData().getOrder().creatorTaxiPhone : ServerSettings.getDispPhone());
    }

    /** Coordinates from Google Play services do not come until they are updated */
    public static boolean needUpdateGoogleService = false;

    /**
     * No coordinates yet
     */
    public static boolean isNotCurrentCoords() {
        return getTMService() == null || getTMService().getGPSLocationManager().getLastKnownLocation() == null;
    }

    /**
     * The photo inspection's state changed: the main screen redraws (orders tab, home screen with
     * its parking list); the argument is not used
     */
    public static void updateHomeAndParking(boolean parkingChanged) {
        updateHome();
    }

    private static TMApiService tmApiService = null;

    /**
     * The taxi service's REST API for candidates, at the address in the settings; answers come on
     * the main thread
     */
    public static TMApiService getTmApiService() {
        if (tmApiService == null)
            tmApiService = new Retrofit.Builder().baseUrl(Preferences.getCandidateApiUrl())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create()).build().create(TMApiService.class);
        return tmApiService;
    }
}
