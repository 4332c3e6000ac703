package ru.zenrenix.www.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;

/** Issue 3's jobs at the Network level: login, a refused login, the settings, reconnection. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();

    @Test
    public void loginSucceedsAndFillsCore() {
        dispatch.startLoggedIn();
        assertFalse(Core.isTMDisconnected());
        assertTrue(Network.getInstance().isWasConnectedServer());
        assertEquals("17", DriverInfo.crewCode);
    }

    @Test
    public void wrongPasswordGivesServersReason() {
        dispatch.settings("127.0.0.1", String.valueOf(dispatch.server.getPort()), "101", "1234");
        dispatch.start();
        waitUntil(() -> !Core.getWrongAuthText().isEmpty());
        assertEquals("Неверный позывной или пароль", Core.getWrongAuthText());
        assertFalse(Core.getSuccessAuth());
    }

    @Test
    public void emptySettingsDontConnectUntilFilledInSettingsScreen() throws InterruptedException {
        dispatch.settings("127.0.0.1", String.valueOf(dispatch.server.getPort()), "", "");
        dispatch.start();
        Thread.sleep(500);
        waitUntil(() -> true);
        assertFalse(Network.getInstance().isConnectionServer());

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PreferencesAct.show(caller, false);
        Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
        ActivityController<PreferencesAct> screen = Robolectric.buildActivity(PreferencesAct.class, intent).setup();
        ((EditTextPreference) screen.get().findPreference("login")).setText("101");
        ((EditTextPreference) screen.get().findPreference("password")).setText("1111");
        screen.get().finish();
        screen.pause();
        waitUntil(Core::getSuccessAuth);
    }

    @Test
    public void droppedConnectionIsNoticedAndReconnects() {
        dispatch.startLoggedIn();
        List<Boolean> states = new ArrayList<>();
        Disposable d = Network.getInstance().networkStateSubject.subscribe(states::add);
        dispatch.command("drop 101");
        waitUntil(Core::isTMDisconnected);
        assertFalse(Core.getSuccessAuth());
        waitUntil(Core::getSuccessAuth);
        d.dispose();
        assertEquals(List.of(false, true), states);
    }
}
