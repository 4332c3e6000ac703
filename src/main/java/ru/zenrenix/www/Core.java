package ru.zenrenix.www;

// imports: each issue adds its own below its marker
// imports issue 2
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Date;

import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.Logger;
// imports issue 3
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.ui.MainActivity;
// imports issue 4
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import ru.zenrenix.www.misc.BannedAppList;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
// imports issue 5
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.misc.CrewState;
// imports issue 6
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.service.TaximeterData;
// imports issue 7
import java.util.Locale;
// imports issue 8
import io.reactivex.subjects.BehaviorSubject;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.News.News;
// imports issue 9
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.ui.ProfileAct;
import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.Storage.Accounts.DriverAccount;
import ru.zenrenix.www.interfaces.UpdateListener;
// imports issue 10
// imports issue 11
// imports issue 12
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.zenrenix.www.Retrofit.TMApiService;

/**
 * The app hub: the application, the activities on screen, strings, toasts, messages, listeners
 * and the state that the dispatch server fills. Static API; {@link #getInstance()} for the few
 * instance members.
 */
public class Core {

    // region issue 2: foundation
    private static final Core instance = new Core();
    private static TMApplication application;
    private static Activity activityOnFirstPlane = null;
    private static UpdateListener updateMainActivityListener = null;
    /** Время сервера минус время устройства, мс */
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

    /** Выполнить в главном потоке (после текущего шага) */
    private static void post(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    /** Тосты можно показывать из любого потока */
    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showToast(String text) {
        post(() -> Toast.makeText(application, text, Toast.LENGTH_SHORT).show(), 0);
    }

    public static void showToastLong(int resId, int delaySec) {
        showToastLong(getString(resId), delaySec);
    }

    /** Длинный тост через delaySec секунд */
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
     * Сообщение поверх экрана на первом плане; закрывается само через seconds секунд (0 — только
     * кнопкой), кнопка OK вызывает onClick. Нет экрана на первом плане — длинный тост.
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

    /** Экран, который сейчас на первом плане (null — ни один) */
    public static void setActivityOnFirstPlane(Activity activity) {
        activityOnFirstPlane = activity;
    }

    public static Activity getActivityOnFirstPlane() {
        return activityOnFirstPlane;
    }

    public static void setUpdateMainActivityListener(UpdateListener listener) {
        updateMainActivityListener = listener;
    }

    /** Обновить главный экран (из любого потока) */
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

    /** true — разрешение не выдано */
    public static boolean notPermission(String permission) {
        return ContextCompat.checkSelfPermission(application, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /** Время сервера (мс), присланное им, задаёт поправку к часам устройства */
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
    // endregion issue 2

    // region issue 3: dispatch connection
    private static boolean successAuth = false;
    private static String wrongAuthText = "";

    /** Вход на сервер диспетчерской выполнен (в текущем соединении) */
    public static boolean getSuccessAuth() {
        return successAuth;
    }

    /** Причина, по которой сервер отказал во входе ("" — не отказывал) */
    public static String getWrongAuthText() {
        return wrongAuthText;
    }

    /** Нет соединения с сервером диспетчерской */
    public static boolean isTMDisconnected() {
        return !Network.getInstance().isConnectionServer();
    }

    /** Ответ сервера на вход; reason null оставляет прежнюю причину (соединение закрыто) */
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

    /** Служба создала хранилища (TMService.init) */
    public static void setTMService(TMService service) {
        tmService = service;
    }

    /** Сохранённые данные, нужные до соединения с сервером (TMService.init); каждое хранилище добавляет своё */
    public static void loadData() {
        PriorityStorage.INSTANCE.load();
        BankCardStorage.getInstance().init();
    }

    /** Главный экран (null — приложение закрыто) */
    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static boolean mainActivityIsNull() {
        return mainActivity == null;
    }

    /** Главный экран создан (TMApplication): запуск службы и соединения */
    static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
        startAppAndConnect();
    }

    /**
     * Запускает службу TMService (запущена и привязана; её init() создаёт хранилища), соединение
     * с сервером и главный экран, если его нет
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

    /** Выход: разрыв соединения, остановка службы и закрытие приложения */
    public static void exit(Activity activity) {
        Network.getInstance().stop();
        if (serviceConnection != null) {
            application.unbindService(serviceConnection);
            serviceConnection = null;
        }
        application.stopService(new Intent(application, TMService.class));
        tmService = null;
        mainActivity = null; // MainActivity.onDestroy завершает процесс
        activity.finish();
    }
    // endregion issue 3

    // region issue 4: main screen
    private static final Subject<Object> homeChangedSubject = PublishSubject.create().toSerialized();
    /**
     * Изменилось то, что показывает главный экран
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
     * " Имя" первого найденного установленного запрещённого приложения ("" — не найдено)
     */
    public static String firstBannedApplicationName = "";

    /**
     * Данные сервера для главного экрана изменились: обновить его и главную активити
     */
    public static void updateHome() {
        homeChangedSubject.onNext(true);
        updateMainActivity();
    }

    public static List<ParkingItem> getParkingList() {
        return parkingList;
    }

    /**
     * Стоянка, в очереди которой стоит водитель (0 — ни одна)
     */
    public static int getCurrentParkingId() {
        return currentParkingId;
    }

    /**
     * Место водителя в очереди текущей стоянки (-1 — не в очереди)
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
     * Стоянка, экипажи которой показывает список экипажей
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
     * Экипажи на стоянке getCrewsListParkId() (null — ещё не пришли)
     */
    public static ArrayList<TMDriverClasses.CarListItem> getParkingCrews() {
        return parkingCrews;
    }

    public static void setParkingCrews(ArrayList<TMDriverClasses.CarListItem> crews) {
        parkingCrews = crews;
    }

    /**
     * Тревога диспетчеру (кнопки, клавиши); true — нажатие обработано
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
     * Водитель заблокирован сервером на sec секунд (0 — блокировка снята)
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
     * Запрещённые приложения от сервера ("пакет;Имя"): установленные ищутся в фоне, первое
     * найденное показывает главный экран (firstBannedApplicationName)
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
     * Предупреждение о запрещённом приложении, одно на экране
     */
    public static void showBannedAppListAttention(Activity activity) {
        if (bannedAppDialog != null && bannedAppDialog.isShowing())
            return;
        bannedAppDialog = new AlertDialog.Builder(activity).setTitle(R.string.attention)
                .setMessage(activity.getString(R.string.s_banned_app, firstBannedApplicationName))
                .setPositiveButton(android.R.string.ok, null).show();
    }
    // endregion issue 4

    // region issue 5: shift, crew state, cars, filters
    /**
     * true — сервер предложил автомобили на выбор, false — выбор закрыт
     */
    public static final Subject<Boolean> availCarsSubject = PublishSubject.<Boolean>create().toSerialized();
    /**
     * Список смен от сервера (ShiftListPresenter)
     */
    public static final Subject<ShiftList> shiftListSubject = PublishSubject.<ShiftList>create().toSerialized();

    /**
     * Текущее состояние экипажа не позволяет брать заказы
     */
    public static boolean isCrewBlocked() {
        CrewState state = CrewStates.getCurrent();
        return state != null && state.blocked;
    }

    /**
     * Водитель может брать заказы: вошёл на сервер, не заблокирован, состояние экипажа позволяет
     */
    public static boolean driverIsAvailable() {
        return getSuccessAuth() && !isTMDisconnected() && !getDriverBlock() && !isCrewBlocked();
    }

    public static String getCurrentCrewStateText() {
        CrewState state = CrewStates.getCurrent();
        return state == null ? "" : state.name;
    }
    // endregion issue 5

    // region issue 6: orders
    private static TaximeterData taximeterData = null;

    /**
     * Текущий заказ и таксометр (их создаёт служба TMService; null — ещё нет)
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
     * Есть мои предварительные заказы: вкладка заказов доступна и без смены
     */
    public static boolean needShowPriorOrders() {
        return !Orders.getList(Orders.MY_PRIOR).isEmpty();
    }

    public static boolean isVisibleCallButtonInInsideOrder() {
        return ServerSettings.isVisibleCallInInsideOrder();
    }

    /**
     * Соединить клиента и водителя по телефону через сервер
     */
    public static void connectFromOrderViewAct(Activity activity) {
        Orders.connectClient();
    }
    /**
     * Предложенный сервером заказ, если он есть (запуск на вкладке заказов)
     */
    public static void showNextInQueueOrder(Activity activity) {
        OrderListItem offer = Orders.getOffer();
        if (offer != null)
            MainActivity.order(offer.id, Enums.OrderViewActEnum.Offer, 0);
    }

    /**
     * Вкладка заказов с текущим заказом
     */
    public static void showCurrentOrder() {
        MainActivity.order();
    }
    // endregion issue 6

    // region issue 7: taximeter, bill, sound, printing
    /**
     * Расстояние в км или, по настройке сервера, в милях
     */
    public static String getStringDist(double km) {
        boolean miles = ServerSettings.isUseMilesAndFeet();
        return String.format(Locale.getDefault(), "%.2f %s", miles ? km / 1.609344 : km, getString(miles ? R.string.s_mi : R.string.s_km));
    }

    public static String getStringSpeed(float kmh) {
        boolean miles = ServerSettings.isUseMilesAndFeet();
        return String.format(Locale.getDefault(), "%.0f %s", miles ? kmh / 1.609344 : kmh, getString(miles ? R.string.s_mph : R.string.s_kmh));
    }
    // endregion issue 7

    // region issue 8: chats, templates, news, push
    /** Непрочитанные сообщения и новости (значок вкладки "Сообщения") */
    public static final BehaviorSubject<Integer> unreadMessageSizeSubject = BehaviorSubject.createDefault(0);

    public static void sendUnreadMessageSize() {
        unreadMessageSizeSubject.onNext(DrvMessages.getUnreadMessageCount() + News.getUnreadCount());
    }

    static {
        // чаты слушают сообщения сервера с начала работы, один раз за процесс
        DrvMessages.init();
    }

    public static void showToastNewMessage(String text) {
        showToastLong(text, 0);
    }

    /**
     * Закрыть приложение через delayMs (экран, открытый без главного, уходит последним)
     */
    public static void closeApplication(int delayMs) {
        post(() -> {
            if (getMainActivity() != null)
                exit(getMainActivity());
        }, delayMs);
    }
    // endregion issue 8

    // region issue 9: profile and money
    private static UpdateListener updateBalanceListener = null;

    public static boolean isTaximeterNotNull() {
        return getTaximeterData() != null;
    }

    public static boolean isNotEmptyDispPhone() {
        return !ServerSettings.getDispPhone().isEmpty();
    }

    /** Баланс основного счёта водителя */
    public static double getDriverBalanceSum() {
        DriverAccount main = AccountsStorage.getMainAccount();
        return main == null ? 0 : main.balance;
    }

    /** Новый слушатель баланса сразу получает текущий */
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

    /** Пополнение баланса из меню, как на экране профиля */
    public static void showPaymentList(Activity activity) {
        ProfileAct.showPaymentList(activity);
    }

    /** Звонок в службу, создавшую текущий заказ, иначе диспетчеру */
    public static void makeDispCall() {
        getMainActivity().call(getTaximeterData().isCanCallCreatorTaxiPhone() ? getTaximeterData().getOrder().creatorTaxiPhone : ServerSettings.getDispPhone());
    }
    // endregion issue 9

    // region issue 10: map, GPS, road events, zones, settings
    /** Координаты от Google Play services не идут, пока их не обновят */
    public static boolean needUpdateGoogleService = false;

    /**
     * Координат ещё нет
     */
    public static boolean isNotCurrentCoords() {
        return getTMService() == null || getTMService().getGPSLocationManager().getLastKnownLocation() == null;
    }
    // endregion issue 10

    // region issue 11: photo inspection
    /**
     * The photo inspection's state changed: the main screen redraws (orders tab, home screen with
     * its parking list); the argument is not used
     */
    public static void updateHomeAndParking(boolean parkingChanged) {
        updateHome();
    }
    // endregion issue 11

    // region issue 12: driver candidate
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
    // endregion issue 12
}
