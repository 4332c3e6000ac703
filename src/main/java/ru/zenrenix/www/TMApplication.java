/*
 * Application object that hands itself to Core at start, records in preferences whether the app
 * has run before, and counts started activities to tell whether any screen is visible. Each
 * MainActivity is passed to Core as it is created.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.zenrenix.www.ui.MainActivity;

/**
 * Application: registers itself and the main screen in Core, remembers the first launch and whether its screens are visible
 */
public class TMApplication extends Application {
    private boolean firstLaunch;
    private int startedActivities = 0;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LocaleManager.setLocale before the application uses it.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Core.setApplication(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is read before it is written, so firstLaunch is true only in the process that
        // first sets "launched": a fresh install reads false and reports true, and the next start
        // reads true and reports false.
        firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                // Started minus stopped is the number of screens now visible; one activity started
                // and then stopped brings the count back to 0.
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
     * First launch of the app on the device (until the next process start)
     */
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * No screen of the app is visible
     */
    public boolean isApplicationBroughtToBackground() {
        return startedActivities == 0;
    }
}
