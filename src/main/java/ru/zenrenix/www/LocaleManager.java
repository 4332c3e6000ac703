package ru.zenrenix.www;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * App language from the "lang" setting ("default": the device's language)
 */
public class LocaleManager {

    private static String getLang(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lang", "default");
    }

    /**
     * Code of the language the app is shown in
     */
    public static String getLanguage(Context context) {
        String lang = getLang(context);
        return "default".equals(lang) ? Locale.getDefault().getLanguage() : lang;
    }

    /**
     * Context with the chosen language (for attachBaseContext)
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
