package ru.zenrenix.www.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;

/** The jobs from the app's start: start and login, a refused login, the settings, reconnection, exit. */
@RunWith(RobolectricTestRunner.class)
public class DispatchConnectionTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();

    private static int notificationIcon() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the small icon of the first notification posted. The tests expect icon1 while
        // logged in and icon0 after the connection drops.
        return Shadows.shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId();
    }

    @Test
    public void launchStartsServiceAndLogsIn() {
        MainActivity main = dispatch.launchLoggedIn();
        assertSame(main, Core.getMainActivity());
        assertNotNull(Core.getTMService());
        assertNotNull(Core.getTaximeterData());
        assertFalse(Core.isTMDisconnected());
        assertEquals("17", DriverInfo.crewCode);
        waitUntil(() -> notificationIcon() == R.drawable.icon1);
    }

    @Test
    public void wrongPasswordShowsServersReasonOnHome() {
        // settings takes host, port, login and password; the server refuses login 101 with this
        // password.
        dispatch.settings("127.0.0.1", String.valueOf(dispatch.server.getPort()), "101", "1234");
        MainActivity main = dispatch.launch();
        // A refused login leaves a non-empty reason text, and the home screen then shows the
        // server's wording.
        waitUntil(() -> !Core.getWrongAuthText().isEmpty());
        assertFalse(Core.getSuccessAuth());
        TextView text = main.findViewById(R.id.tv_text);
        waitUntil(() -> "Неверный позывной или пароль".equals(text.getText().toString()));
    }

    @Test
    public void emptySettingsAskForThemAndConnectOnceFilled() throws InterruptedException {
        // An empty login and password make the app show a dialog asking for the connection data.
        dispatch.settings("127.0.0.1", String.valueOf(dispatch.server.getPort()), "", "");
        MainActivity main = dispatch.launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.fill_data_for_connection), Shadows.shadowOf(message).getMessage().toString());
        // A real pause plus idling gives any background connection attempt time to run, so the
        // next assertion shows that none connected.
        Thread.sleep(300);
        idle();
        assertFalse(Network.getInstance().isConnectionServer());

        // The dialog's positive button starts the settings screen, whose intent is taken from the
        // shadow.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        ActivityController<PreferencesAct> screen = Robolectric.buildActivity(PreferencesAct.class, intent).setup();
        ((EditTextPreference) screen.get().findPreference("login")).setText("101");
        ((EditTextPreference) screen.get().findPreference("password")).setText("1111");
        // The screen is finished and paused as when the user leaves it, and the test then waits
        // for a login with the values just typed.
        screen.get().finish();
        screen.pause();
        waitUntil(Core::getSuccessAuth);
    }

    @Test
    public void droppedConnectionIsNoticedAndReconnects() {
        List<DataSource> played = new ArrayList<>();
        // Every data source that the media player is given is recorded; MediaInfo(10, 0) gives it
        // a duration of 10 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
        // The sound is addressed as an android.resource URI built from the package name and the
        // raw resource id.
        DataSource disconnectSound = DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.snd_disconnect);
        dispatch.launchLoggedIn();
        dispatch.command("drop 101");
        waitUntil(Core::isTMDisconnected);
        assertFalse(Core.getSuccessAuth());
        assertEquals(R.drawable.icon0, notificationIcon());
        waitUntil(() -> played.contains(disconnectSound)); // by default at every loss
        // After the loss, the app logs in again by itself and the notification icon turns back to
        // icon1.
        waitUntil(Core::getSuccessAuth);
        assertEquals(R.drawable.icon1, notificationIcon());

        // with a delay of an hour the next loss is silent
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("disconnectSoundDelay", "3600").commit();
        played.clear();
        dispatch.command("drop 101");
        waitUntil(Core::isTMDisconnected);
        waitUntil(Core::getSuccessAuth);
        // Reconnection is awaited first, so the absence of the sound is checked only after the
        // whole loss-and-return cycle.
        assertFalse(played.contains(disconnectSound));
    }

    @Test
    public void backOnHomeExits() {
        MainActivity main = dispatch.launchLoggedIn();
        // Back on the home screen finishes the activity, clears Core's reference to it, closes the
        // connection and stops TMService.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertNull(Core.getMainActivity());
        assertFalse(Network.getInstance().isConnectionServer());
        Intent stopped = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(TMService.class.getName(), stopped.getComponent().getClassName());
        // The server drops the session in the background, so the test waits until login 101 has no
        // sessions left.
        waitUntil(() -> dispatch.server.sessions("101").isEmpty());

        // started again while the process lives on: the new service is in the foreground
        dispatch.launch();
        // A recorded foreground notification shows that the new service was started in the
        // foreground.
        assertNotNull(Shadows.shadowOf(Core.getTMService()).getLastForegroundNotification());
    }
}
