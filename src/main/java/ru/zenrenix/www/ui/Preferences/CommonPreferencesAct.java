package ru.zenrenix.www.ui.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.Preferences;

/**
 * Base of the settings screens. A subclass adds its settings in onCreate (after super.onCreate),
 * so setViewControls() is called after onCreate, and update() (summaries from the values) when
 * the screen is shown and on every settings change.
 */
public abstract class CommonPreferencesAct extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected abstract void update();

    protected abstract void setViewControls();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setViewControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        update();
    }
}
