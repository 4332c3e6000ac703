package ru.zenrenix.www.ui.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.Preferences;

/**
 * Основа экранов настроек. Наследник в onCreate добавляет свои настройки (после super.onCreate),
 * поэтому setViewControls() вызывается после onCreate, а update() (описания по значениям) — при
 * показе экрана и при каждой смене настройки.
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
