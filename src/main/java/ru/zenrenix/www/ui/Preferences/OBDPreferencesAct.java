/*
 * Settings screen for the on-board computer's adapter, built from R.xml.obd_preferences. update()
 * and setViewControls() are empty, so the settings look exactly as the XML defines them.
 */
package ru.zenrenix.www.ui.Preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.R;

/**
 * On-board computer settings (OBD adapter)
 */
public class OBDPreferencesAct extends CommonPreferencesAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added after super.onCreate, which sets the theme first.
        addPreferencesFromResource(R.xml.obd_preferences);
    }

    @Override
    protected void update() {
    }

    @Override
    protected void setViewControls() {
    }

    /**
     * Returns false when the screen cannot be started.
     */
    static public boolean show(Context context) {
        try {
            context.startActivity(new Intent(context, OBDPreferencesAct.class));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
