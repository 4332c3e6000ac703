package ru.zenrenix.www.ui.Preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

/**
 * Settings: connection to the server (address, port, call sign, password) and links to the other
 * settings screens. On leaving the screen, reconnects if the connection settings changed.
 */
public class PreferencesAct extends CommonPreferencesAct {
    private static final String EXTRA_CONNECT = "connect";
    private static final String[] CONNECTION_KEYS = {"host", "port", "login", "password"};

    private String connection; // connection settings when the screen was opened

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // the application to become a driver: in the candidate mode only
        if (!Preferences.showDriverCandidateAuth())
            getPreferenceScreen().removePreference(findPreference("candidateApplication"));
        connection = connectionSettings();
    }

    @Override
    protected void update() {
        // address, port and call sign show under their headings; the password does not
        for (int i = 0; i < 3; i++)
            findPreference(CONNECTION_KEYS[i]).setSummary(Preferences.getString(CONNECTION_KEYS[i], ""));
    }

    @Override
    protected void setViewControls() {
        // the other settings screens open through the intents in R.xml.preferences
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing() && (getIntent().getBooleanExtra(EXTRA_CONNECT, false) || !connection.equals(connectionSettings())))
            Network.getInstance().reconnect(getApplicationContext());
    }

    private static String connectionSettings() {
        StringBuilder s = new StringBuilder();
        for (String key : CONNECTION_KEYS)
            s.append(Preferences.getString(key, "")).append('\n');
        return s.toString();
    }

    public static void show(Context context) {
        show(context, false);
    }

    /** connect: connect on leaving the screen even if the connection settings stay the same. */
    public static void show(Context context, boolean connect) {
        context.startActivity(new Intent(context, PreferencesAct.class).putExtra(EXTRA_CONNECT, connect));
    }
}
