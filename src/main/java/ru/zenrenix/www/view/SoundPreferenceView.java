package ru.zenrenix.www.view;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.preference.Preference;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.Preferences.SoundPreferencesAct;

/**
 * Sound setting: off ("-"), default ("") or a file chosen in the system ringtone
 * list (via SoundPreferencesAct)
 */
public class SoundPreferenceView extends Preference {
    private String startValue = "";

    public SoundPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        startValue = getPersistedString("");
        final SoundPreferencesAct activity = (SoundPreferencesAct) getContext();
        String[] items = {activity.getString(R.string.pref_off), activity.getString(R.string.pref_sound_defaut),
                activity.getString(R.string.pref_sound_choose_file)};
        new AlertDialog.Builder(activity).setTitle(getTitle()).setItems(items, (dialog, which) -> {
            if (which == 2) {
                activity.setWaiterBrowseFile(this);
                activity.startRingtonManager();
            } else
                setFile(which == 0 ? "-" : "");
        }).show();
    }

    /**
     * Save the chosen sound
     */
    public void setFile(String file) {
        persistString(file);
        notifyChanged();
    }

    /**
     * File choice cancelled: the sound stays as it was
     */
    public void setStartPreference() {
        setFile(startValue);
    }
}
