/*
 * Shows the navigator settings screen. update decides whether the map type choice gives way to a
 * custom tile source, and setViewControls makes one entry open the system location settings.
 */
package ru.zenrenix.www.ui.Preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Диалог настроек ТаксоМетра для Android
 *
 */
public class TMNavigatorPreferencesAct extends CommonPreferencesAct{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.nav_preferences);
    }

    @Override
    protected void update(){
        boolean useCustomTileBeforeConnect = !Utils.isEmpty(getString(R.string.custom_tile_host));
        boolean useCustomTileBeforeAuth = getResources().getBoolean(R.bool.use_custom_tile_before_auth);
        // Custom tiles apply only when a tile host is configured and either the build allows them
        // before authorization or the server has already been connected. For example, a set host
        // with the flag false and no connection yet gives false.
        boolean useCustomTile = useCustomTileBeforeConnect && (useCustomTileBeforeAuth || Network.getInstance().isWasConnectedServer());

        ListPreference mapType = (ListPreference)findPreference("mapType");
        mapType.setEnabled(!useCustomTile);
        // With custom tiles active the list is locked and labelled custom; otherwise the summary
        // mirrors the selected entry.
        mapType.setSummary(useCustomTile ? getString(R.string.nav_str_custom) : mapType.getEntry());

    }

    @Override
    protected void setViewControls() {
        Preference openGPS = findPreference("openGPS");
        openGPS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {

                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    startActivity(gpsOptionsIntent);
                } catch (ActivityNotFoundException e) {
                    // When no location settings screen exists, the error is only logged and the
                    // click still counts as handled.
                    Logger.error(e);
                }
                return true;
            }
        });
    }
}
