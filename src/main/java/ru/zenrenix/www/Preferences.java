package ru.zenrenix.www;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

/**
 * The driver's settings on the device (default SharedPreferences). Keys match the keys of the
 * settings screens; numbers are stored in them as strings (ListPreference, EditTextPreference).
 */
public class Preferences {
    private static UpdateValueListener printerChangeListener = null;
    private static Handler locationPrefWasChangedHandler = null;

    private static final SharedPreferences.OnSharedPreferenceChangeListener changeListener = (prefs, key) -> {
        if ("printerNameForType".equals(key) && printerChangeListener != null)
            printerChangeListener.update(getPrinterValue());
        if (("useGoogleService".equals(key) || "delayResetGps".equals(key)) && locationPrefWasChangedHandler != null)
            locationPrefWasChangedHandler.sendEmptyMessage(0);
    };

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Core.getApplication());
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    private static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static int getInt(String key, int def) {
        return Utils.str2Int(prefs().getString(key, null), def);
    }

    // Theme and text sizes

    private static boolean isDarkTheme() {
        return "dark".equals(getString("theme", "light"));
    }

    /**
     * Activity style by theme ("theme": light, dark)
     */
    public static int getTheme() {
        return isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    /**
     * AppCompat night mode for the theme
     */
    public static int getThemeMode() {
        return isDarkTheme() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
    }

    /**
     * Normal font ("textSize": normal) or large (large)
     */
    public static boolean isNormFontTheme() {
        return !"large".equals(getString("textSize", "normal"));
    }

    public static int getMenuNavTextSize() {
        return isNormFontTheme() ? R.dimen.text_nav_normal : R.dimen.text_nav_large;
    }

    public static int getSingleDescriptionTextSize() {
        return isNormFontTheme() ? R.dimen.text_button_normal : R.dimen.text_button_large;
    }

    public static int getOrderAddressTextSize() {
        return isNormFontTheme() ? R.dimen.text_address_normal : R.dimen.text_address_large;
    }

    public static int getOrderDescriptionTextSize() {
        return isNormFontTheme() ? R.dimen.text_description_normal : R.dimen.text_description_large;
    }

    public static int getMenuItemTextSize() {
        return isNormFontTheme() ? R.dimen.text_menu_item_normal : R.dimen.text_menu_item_large;
    }

    public static int getMenuItemTextDescriptionSize() {
        return getOrderDescriptionTextSize();
    }

    // Theme colours (resource ids)

    public static int getPanelBackgroundColor() {
        return isDarkTheme() ? R.color.dark_panel_background : R.color.light_panel_background;
    }

    public static int getMenuNavActiveButtonColor() {
        return isDarkTheme() ? R.color.dark_active : R.color.light_active;
    }

    public static int getMenuNavInactiveButtonColor() {
        return isDarkTheme() ? R.color.dark_inactive : R.color.light_inactive;
    }

    public static int getDisabledButtonBackgroundColor() {
        return isDarkTheme() ? R.color.dark_disabled : R.color.light_disabled;
    }

    public static int getMenuItemIconColor() {
        return getMenuNavActiveButtonColor();
    }

    public static int getItemButtonBackgroundColor() {
        return getMenuNavInactiveButtonColor();
    }

    public static int getParkColor() {
        return isDarkTheme() ? R.color.dark_text : R.color.light_text;
    }

    public static int getPriceColor() {
        return isDarkTheme() ? R.color.dark_price : R.color.light_price;
    }

    public static int getParkDrawable() {
        return isDarkTheme() ? R.drawable.dark_park : R.drawable.light_park;
    }

    /**
     * Background of an unselected list row
     */
    public static int getSelRow() {
        return getPanelBackgroundColor();
    }

    public static boolean getNoScreenTimeout() {
        return getBoolean("noScreenTimeout", false);
    }

    /**
     * Car choice before the shift starts
     */
    public static boolean isCarIdBeforeStart() {
        return getBoolean("carIdBeforeStart", false);
    }

    // Connection to the server

    public static String getHost() {
        return getString("host", "");
    }

    public static int getPort() {
        return getInt("port", 0);
    }

    public static String getLogin() {
        return getString("login", "");
    }

    /**
     * CRC32 of the password (UTF-8); 0: no password set
     */
    public static long getPasswordHash() {
        String password = getString("password", "");
        if (password.isEmpty()) return 0;
        CRC32 crc = new CRC32();
        crc.update(password.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    public static boolean isEmptyNetworkPreference() {
        return getHost().isEmpty() || getPort() <= 0 || getLogin().isEmpty();
    }

    /**
     * Log in as a driver candidate instead of the usual authorization
     */
    public static boolean showDriverCandidateAuth() {
        return getBoolean("driverCandidateAuth", false);
    }

    /**
     * Service's REST API address for candidates (by default on the server of the connection settings)
     */
    public static String getCandidateApiUrl() {
        return getString("candidateApiUrl", "http://" + getHost() + "/");
    }

    // Sounds: "-" off, "" default (for alarm and GPS: no sound)

    public static String getAlertSound() {
        return getString("soundAlert", "");
    }

    public static String getLoseLocationSound() {
        return getString("loseLocationSound", "");
    }

    public static String getNewLocationSound() {
        return getString("newLocationSound", "");
    }

    public static String getMessageSound() {
        return getString("messageSound", "");
    }

    public static String getOrderSound() {
        return getString("orderSound", "");
    }

    public static String getFreeOrderSound() {
        return getString("freeOrderSound", "");
    }

    public static String getRefuseSound() {
        return getString("refuseSound", "");
    }

    public static String getIntMessageSound() {
        return getString("intMessageSound", "");
    }

    public static String getDisconnectSound() {
        return getString("disconnectSound", "");
    }

    /**
     * Connection loss sound: -1 off, 0 every time, above 0 at most once in that many seconds
     */
    public static int getDisconnectSoundDelay() {
        return getInt("disconnectSoundDelay", 0);
    }

    // Routes and navigator

    /**
     * App for the route ("routeApp"), built-in navigator by default
     */
    public static Enums.RouteAppEnum getNavigatorApp() {
        Enums.RouteAppEnum[] apps = Enums.RouteAppEnum.values();
        int i = getInt("routeApp", Enums.RouteAppEnum.TMNavigator.ordinal());
        return i >= 0 && i < apps.length ? apps[i] : Enums.RouteAppEnum.TMNavigator;
    }

    public static boolean isUseNavigator() {
        return getNavigatorApp() != Enums.RouteAppEnum.NotUse;
    }

    public static String getExportNavitelFile() {
        return getString("exportNavitelFile", "");
    }

    public static String getExportCityGuideFile() {
        return getString("exportCityGuideFile", "");
    }

    // Hardware and features

    /**
     * Receipt printer ("printerNameForType"), 0: none
     */
    public static int getPrinterValue() {
        return getInt("printerNameForType", 0);
    }

    /**
     * The listener gets the current printer (Integer) at once and on every change of the setting
     */
    public static void setPrinterChangeListener(UpdateValueListener listener) {
        printerChangeListener = listener;
        prefs().registerOnSharedPreferenceChangeListener(changeListener);
        if (listener != null)
            listener.update(getPrinterValue());
    }

    /**
     * Address of the chosen Bluetooth printer ("": none chosen)
     */
    public static String getPrinterAddress() {
        return getString("printerAddress", "");
    }

    public static void setPrinterAddress(String address) {
        prefs().edit().putString("printerAddress", address).apply();
    }

    public static boolean useZello() {
        return getBoolean("use_zello", false);
    }

    public static boolean isUseOBD() {
        return getBoolean("useOBD", false);
    }

    /**
     * mPOS card reader ("mPosReader": none, lifepay)
     */
    public static boolean useMPosReader() {
        return !"none".equals(getString("mPosReader", "none"));
    }

    public static boolean useLifePayReader() {
        return "lifepay".equals(getString("mPosReader", "none"));
    }

    public static boolean isUseAutoDeleteMessageTime() {
        return getBoolean("autoDeleteMessage", false);
    }

    /**
     * Delete messages older than this many hours
     */
    public static int getAutoDeleteMessageTime() {
        return getInt("autoDeleteMessageTime", 24);
    }

    // Location

    public static boolean isUseGoogleService() {
        return getBoolean("useGoogleService", false);
    }

    /**
     * AGPS reset every this many minutes; 0: no reset
     */
    public static int getDelayResetAGPS() {
        return getInt("delayResetGps", 0);
    }

    /**
     * The handler gets a message when the location source settings change
     */
    public static void setLocationPrefWasChangedHandler(Handler handler) {
        locationPrefWasChangedHandler = handler;
        prefs().registerOnSharedPreferenceChangeListener(changeListener);
    }
}
