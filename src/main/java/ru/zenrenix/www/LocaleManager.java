package ru.zenrenix.www;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Язык приложения из настройки "lang" ("default" — язык устройства)
 */
public class LocaleManager {

    private static String getLang(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lang", "default");
    }

    /**
     * Код языка, на котором показывается приложение
     */
    public static String getLanguage(Context context) {
        String lang = getLang(context);
        return "default".equals(lang) ? Locale.getDefault().getLanguage() : lang;
    }

    /**
     * Контекст с выбранным языком (для attachBaseContext)
     */
    public static Context setLocale(Context base) {
        String lang = getLang(base);
        if ("default".equals(lang))
            return base;
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        return base.createConfigurationContext(config);
    }
}
