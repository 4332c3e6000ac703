/*
 * Shows the functional settings screen from the preferences_functional XML. onCreate fills the
 * printer list from PrinterEnum, and update refreshes summaries and enabled states from values
 * read through Preferences, Core and AvailableCarStorage. setViewControls makes two entries open
 * nested screens through the static show methods of RoutePreferencesAct and OBDPreferencesAct.
 */
package ru.zenrenix.www.ui.Preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Cars.AvailableCarStorage;
import ru.zenrenix.www.printer.PrinterEnum;

/**
 * Диалог функциональные настройки
 */
public class PreferencesFunctionalAct extends CommonPreferencesAct {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_functional);

        // PrinterEnum supplies both the labels and the stored values, and the ListPreference pairs
        // them by index.
        ListPreference pref = (ListPreference) findPreference("printerNameForType");
        pref.setEntries(PrinterEnum.getEntries(this));
        pref.setEntryValues(PrinterEnum.getEntryValues());
    }

    @Override
    protected void update() {
        ListPreference pref = (ListPreference) findPreference("printerNameForType");
        pref.setSummary(PrinterEnum.parseOf(Preferences.getPrinterValue()).getPrinterSummary(this));
        if(Preferences.useZello())
            findPreference("use_zello").setSummary(R.string.pref_use_zello_hint);
        else
            findPreference("use_zello").setSummary("");
        // When the build resource demands authorization before start, the option is greyed out so
        // it cannot be changed here; the car ID option is handled the same way when available cars
        // are in use.
        if (Core.getBoolean(R.bool.auth_before_start))
            findPreference("authBeforeStart").setEnabled(false);

        if(AvailableCarStorage.INSTANCE.getUseAvailableCars())
            findPreference("carIdBeforeStart").setEnabled(false);


        // A positive delay, e.g. 30, is formatted into the summary text; zero or a negative value
        // shows the not-reset text.
        if (Preferences.getDelayResetAGPS() > 0) {
            findPreference("delayResetGps").setSummary(getString(R.string.pref_delay_reset_gps_summer, Preferences.getDelayResetAGPS()));
        } else {
            findPreference("delayResetGps").setSummary(R.string.pref_not_reset_gps_summer);
        }

    }

    @Override
    protected void setViewControls() {
        final Preference exportRoutePref = findPreference("exportRoute");
        exportRoutePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click counts as handled only when the route screen actually started.
                return RoutePreferencesAct.show(PreferencesFunctionalAct.this);
            }
        });
        final Preference obdPref = findPreference("OBDPreferences");
        obdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return OBDPreferencesAct.show(PreferencesFunctionalAct.this);
            }
        });
    }

    static public boolean show(Context context) {
        try {
            Intent intent = new Intent(context, PreferencesFunctionalAct.class);
            // REORDER_TO_FRONT brings a running instance forward; false is returned when no
            // activity matches the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
