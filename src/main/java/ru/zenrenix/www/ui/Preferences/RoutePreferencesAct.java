/*
 * Shows the route settings screen. onCreate builds the labels for the navigator app list, update
 * writes the current navigator and the two export file paths into summaries, and show starts the
 * screen from any Context.
 */
package ru.zenrenix.www.ui.Preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

/**
 * Диалог настроек маршрутов
 */
public class RoutePreferencesAct extends CommonPreferencesAct {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.route_preferences);
        ListPreference pref = (ListPreference) findPreference("routeApp");
        // The seven labels are matched to R.array.routeAppValues by position, so their order must
        // follow that array, and a new app must be added to both.
        final List<String> entries = new ArrayList<>();
        entries.add(getString(R.string.pref_route_app_not_use));
        entries.add(getString(R.string.pref_route_app_tm_navigate));
        entries.add(getString(R.string.pref_route_app_city_guide));
        entries.add(getString(R.string.pref_route_app_yandex_navigate));
        entries.add(getString(R.string.pref_route_app_google_maps));
        entries.add(getString(R.string.pref_route_app_waze));
        entries.add(getString(R.string.pref_route_app_dgis));
        pref.setEntries(entries.toArray(new CharSequence[0]));
        pref.setEntryValues(getResources().getStringArray(R.array.routeAppValues));

    }

    @Override
    protected void setViewControls() {

    }

    @Override
    protected void update() {
        ListPreference pref = (ListPreference) findPreference("routeApp");
        // The summary text comes from the navigator object returned by Preferences, not from the
        // selected list entry.
        pref.setSummary(Preferences.getNavigatorApp().getSummary(this));
        findPreference("exportNavitelFile").setSummary(Preferences.getExportNavitelFile());
        findPreference("exportCityGuideFile").setSummary(Preferences.getExportCityGuideFile());
    }


    static public boolean show(Context context) {
        try {
            Intent intent = new Intent(context, RoutePreferencesAct.class);
            // REORDER_TO_FRONT reuses a running instance; a missing activity yields false instead
            // of an exception.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
