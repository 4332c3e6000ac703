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
// imports issue 4
// imports issue 5
// imports issue 6
// imports issue 7
// imports issue 8
// imports issue 9
import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.Storage.Accounts.DriverAccount;
import ru.zenrenix.www.interfaces.UpdateListener;
// imports issue 10
// imports issue 11
// imports issue 12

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
    private static long serverTimeDelta = 0;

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
    // endregion issue 3

    // region issue 4: main screen
    // endregion issue 4

    // region issue 5: shift, crew state, cars, filters
    // endregion issue 5

    // region issue 6: orders
    // endregion issue 6

    // region issue 7: taximeter, bill, sound, printing
    // endregion issue 7

    // region issue 8: chats, templates, news, push
    // endregion issue 8

    // region issue 9: profile and money
    private static UpdateListener updateBalanceListener = null;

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
    // endregion issue 9

    // region issue 10: map, GPS, road events, zones, settings
    // endregion issue 10

    // region issue 11: photo inspection
    // endregion issue 11

    // region issue 12: driver candidate
    // endregion issue 12
}
