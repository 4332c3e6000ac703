/*
 * Checks that choices made on the settings screens reach the code that reads them. A message sound
 * picked through the system ringtone picker ends up in Preferences and in the pref's summary. The
 * navigator app chosen in the route preferences decides the intent NavigatorManager starts. Each
 * test builds its preference activity with Robolectric and reads the recorded intents.
 */
package ru.zenrenix.www.ui.Preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.view.SoundPreferenceView;

/** The settings screens: a change made on the screen is read back by the code that uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void pickedMessageSoundIsReadBack() {
        SoundPreferencesAct act = Robolectric.buildActivity(SoundPreferencesAct.class).setup().get();
        SoundPreferenceView pref = (SoundPreferenceView) act.findPreference("messageSound");
        // Clicking the pref opens a choice dialog; item 2 opens the ringtone picker for a result.
        pref.performClick(act.getPreferenceScreen());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri uri = Uri.parse("content://media/internal/audio/media/7");
        // receiveResult hands the picked URI back, as the picker would on RESULT_OK.
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
        assertEquals(uri.toString(), Preferences.getMessageSound());
        assertEquals(uri.toString(), pref.getSummary());
    }

    @Test
    public void chosenNavigatorAppIsOpened() {
        RoutePreferencesAct act = Robolectric.buildActivity(RoutePreferencesAct.class).setup().get();
        ListPreference routeApp = (ListPreference) act.findPreference("routeApp");
        // With the value "5", the list's summary is expected to read Waze.
        routeApp.setValue("5");
        assertEquals("Waze", routeApp.getSummary());
        NavigatorManager.startNavigator(act, new RoutePoint(55.75, 37.61, ""), true);
        Intent waze = shadowOf(act).getNextStartedActivity();
        assertEquals("com.waze", waze.getPackage());
        // The link carries the latitude and longitude with six decimals each, followed by
        // navigate=yes.
        assertEquals("waze://?ll=55.750000,37.610000&navigate=yes", waze.getDataString());
    }
}
