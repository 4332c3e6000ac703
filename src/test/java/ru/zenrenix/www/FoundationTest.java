/*
 * Checks the app's shared helpers and settings against fixed expectations: number, money and time
 * formatting in Utils, the defaults Preferences gives with empty shared preferences, and
 * ServerSettings before and after the server sends values. Preferences and ServerSettings keep
 * static state that outlives a test, so the @Before and @After methods save and restore it around
 * each test.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.utils.Utils;

/**
 * Formatting rules and settings defaults that the jobs rest on
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    /**
     * Holds the listener Preferences had before the test, which preferencesDefaults replaces with
     * its own.
     */
    private Object printerListener; // the app's (PrinterManager's), as the test found it

    @Before
    public void keepStatics() throws Exception {
        // Read through reflection because the field is private and static.
        printerListener = DispatchFixture.field(Preferences.class, "printerChangeListener").get(null);
    }

    /** Statics outlast a test: put back as the test found them (no server settings). */
    @After
    public void staticsBack() throws Exception {
        // Puts the saved listener back so later tests in the same run get the app's own, not this
        // test's list.
        DispatchFixture.field(Preferences.class, "printerChangeListener").set(null, printerListener);
        // serverSettings stores values in a static object, and the next test must start with none.
        DispatchFixture.clearServerSettings();
    }

    @Test
    public void moneyAndNumbers() {
        assertEquals("150", Utils.amnt2Str(150f));
        assertEquals("150.50", Utils.amnt2Str(150.5f));
        // Expected "100", not "100.00": a value that comes out whole is printed without decimals.
        assertEquals("100", Utils.amnt2Str(99.999f));
        assertEquals("4.75", Utils.flt2Str(4.75f));
        assertEquals("5", Utils.flt2Str(5f));
        // A comma is read as the decimal point; text that is not a number yields the default given
        // as the second argument.
        assertEquals(10.5f, Utils.str2Float("10,5", 0), 0);
        assertEquals(-1f, Utils.str2Float("abc", -1), 0);
        // Counters above 99 are capped in the display as "99+".
        assertEquals("99+", Utils.getBigCounterStr("120"));
        assertEquals("7", Utils.getBigCounterStr("7"));
    }

    @Test
    public void time() {
        assertEquals("01:05", Utils.sec2String(65));
        // 3725 s is 1 h, 2 min and 5 s: the hours are unpadded, while minutes and seconds keep two
        // digits.
        assertEquals("1:02:05", Utils.sec2String(3725));
        // 7500 s is 2 h and 300 s, that is 5 min.
        assertEquals("2 ч 05 мин", Utils.sec2HhMm(Core.getApplication(), 7500, true));
        assertEquals(1609459210, Utils.strIso2UnixTime("2021-01-01T00:00:10Z"));
        // The same instant written with a +03:00 offset, three hours ahead, gives the same
        // seconds; the .123 fraction is dropped.
        assertEquals(1609459210, Utils.strIso2UnixTime("2021-01-01T03:00:10.123+03:00"));
    }

    @Test
    public void preferencesDefaults() {
        assertTrue(Preferences.isEmptyNetworkPreference());
        assertTrue(Preferences.isUseNavigator());
        assertEquals(0, Preferences.getPasswordHash());
        List<Object> printers = new ArrayList<>();
        // The list records every value the printer listener is called with.
        Preferences.setPrinterChangeListener(printers::add);
        PreferenceManager.getDefaultSharedPreferences(Core.getApplication()).edit()
                .putString("host", "localhost").putString("port", "7000").putString("login", "12")
                .putString("routeApp", "0").putString("printerNameForType", "2").commit();
        assertFalse(Preferences.isEmptyNetworkPreference());
        // A routeApp of "0" turns the built-in navigator off.
        assertFalse(Preferences.isUseNavigator());
        // This single commit is expected to call the listener twice, with 0 and then 2.
        assertEquals(List.of(0, 2), printers);
    }

    @Test
    public void serverSettings() throws Exception {
        assertFalse(ServerSettings.isUseLongPressAlarm());
        // With no server settings, the phone is hidden for a new order, shown at the place, and
        // shown for a new order when the third flag is set.
        assertFalse(ServerSettings.isVisiblePhone(OrderState.NewOrder, false, false));
        assertTrue(ServerSettings.isVisiblePhone(OrderState.AtPlace, false, false));
        assertTrue(ServerSettings.isVisiblePhone(OrderState.NewOrder, false, true));
        // After the server sends "visible_phone" as "None", the phone is shown even for a new
        // order.
        ServerSettings.set(new JSONObject("{\"use_long_press_alarm\":true,\"visible_phone\":\"None\"}"));
        assertTrue(ServerSettings.isUseLongPressAlarm());
        assertTrue(ServerSettings.isVisiblePhone(OrderState.NewOrder, false, false));
    }
}
