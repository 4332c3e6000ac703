package ru.zenrenix.www;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.zenrenix.www.ui.MainActivity;

/**
 * Приложение: регистрирует себя и главный экран в Core, помнит первый запуск и видны ли его экраны
 */
public class TMApplication extends Application {
    private boolean firstLaunch;
    private int startedActivities = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Core.setApplication(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof MainActivity)
                    Core.setMainActivity((MainActivity) activity);
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Первый запуск приложения на устройстве (до следующего запуска процесса)
     */
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * Ни один экран приложения не виден
     */
    public boolean isApplicationBroughtToBackground() {
        return startedActivities == 0;
    }
}
