/*
 * Robolectric tests that launch MainActivity logged in to the in-memory dispatch server of the
 * DispatchFixture rule and drive the shift, crew state, car and filter screens. The server's JSON
 * state is edited before launch, or operator commands are pushed through dispatch.command while a
 * test runs. Each step then waits for the UI or the static stores (ShiftManager, Core, Orders,
 * DriverInfo, ReservationCarStorage) to catch up. Most tests check the result on both sides: in
 * the app, and in the server's record of the first driver.
 */
package ru.zenrenix.www.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.DispatchFixture.homeChild;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.lit;
import static ru.zenrenix.www.DispatchFixture.shown;
import static ru.zenrenix.www.DispatchFixture.tap;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Cars.ReservationCarStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.view.MainNavigationPanel;
import ru.zenrenix.www.view.StateView;

/** Shift, crew state, cars and filters, from the app's start against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkStateTest {
    /**
     * JUnit builds a new test instance per method, so every test gets its own fixture, server and
     * seeded state.
     */
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    /**
     * Set by each test through launchLoggedIn; every helper below reads it, so they can only be
     * called after launch.
     */
    private MainActivity main;

    /**
     * Returns the live object inside the server's state, not a snapshot, so polling it inside
     * waitUntil sees what the app has sent since.
     */
    private JsonObject driver() {
        return dispatch.server.state().getAsJsonArray("drivers").get(0).getAsJsonObject();
    }

    /** Sets the stand-in's shift i to start so many hours from now and last two hours; answers "start - end". */
    private String shiftHours(int i, int fromHours) {
        // Example: at 14:30 with fromHours -1, start is 13:30 and end is 15:30, giving "13:30 -
        // 15:30". LocalTime wraps at midnight, so near it the end can come before the start.
        JsonObject shift = dispatch.server.state().getAsJsonArray("shifts").get(i).getAsJsonObject();
        LocalTime start = LocalTime.now().plusHours(fromHours);
        shift.addProperty("start", start.format(DateTimeFormatter.ofPattern("HH:mm")));
        shift.addProperty("end", start.plusHours(2).format(DateTimeFormatter.ofPattern("HH:mm")));
        // Reads the values back from the JSON, so the string matches exactly what the server will
        // send.
        return shift.get("start").getAsString() + " - " + shift.get("end").getAsString();
    }

    /** Home's "start shift" button. */
    private void startShift() {
        // The home child fragment appears only after login finishes, so its view must not be
        // looked up before this wait.
        waitUntil(() -> homeChild(main, "TAG_START_SHIFT") != null);
        homeChild(main, "TAG_START_SHIFT").getView().findViewById(R.id.button).performClick();
    }

    /** Waits for a list screen of MainActivity and taps its row i (0: the header). */
    private void tapRow(String tag, int i) {
        // Waits for the view as well as the fragment, because the fragment is attached before its
        // view is created.
        waitUntil(() -> shown(main, tag) != null && shown(main, tag).getView() != null);
        ListView list = shown(main, tag).getView().findViewById(R.id.linearLayout);
        // performItemClick needs a row view, so one is built from the adapter; the position is
        // also passed as the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** The "More" tab's state page. */
    private View statePage() {
        tap(main.navigationPanel, MainNavigationPanel.MENU);
        ViewPager pager = shown(main, "FRAGMENT_MENU").getView().findViewById(R.id.menu_pager);
        // Page 1 of the menu pager is the state page; idle() lets the pager create it before it is
        // read.
        pager.setCurrentItem(1);
        idle();
        // Assumes the child fragment list is in page order, so index 1 is the page just selected.
        return shown(main, "FRAGMENT_MENU").getChildFragmentManager().getFragments().get(1).getView();
    }

    @Test
    public void shiftPickedFromListOfTwoStarts() {
        main = dispatch.launchLoggedIn();
        startShift();
        // Row 2 is the second shift because row 0 is the header; the server's shift_id 2 confirms
        // the choice.
        tapRow("TAG_SELECT_SHIFT", 2);
        waitUntil(() -> shown(main, "FRAGMENT_HOME") != null);
        assertEquals("Смена начата", ShadowToast.getTextOfLatestToast());
        assertEquals(2, driver().get("shift_id").getAsInt());
    }

    @Test
    public void singleWorkingShiftStartsAtOnceAndStateButtonStopsIt() {
        // Edits index 1 before removing index 0, because the removal moves the later entries down.
        // That leaves one shift, which started an hour ago.
        shiftHours(1, -1);
        dispatch.server.state().getAsJsonArray("shifts").remove(0);
        main = dispatch.launchLoggedIn();
        startShift();
        waitUntil(ShiftManager::getOnShift);
        // With one shift already running, the start button starts it without opening the selection
        // list.
        assertNull(shown(main, "TAG_SELECT_SHIFT"));
        TextView button = statePage().findViewById(R.id.shiftButton);
        // The button's text is polled because it changes only once the shift state has arrived.
        waitUntil(() -> button.getText().toString().equals("ЗАКОНЧИТЬ СМЕНУ"));
        button.performClick();
        waitUntil(() -> !ShiftManager.getOnShift());
        // A stopped shift shows as shift_id 0 on the server.
        assertEquals(0, driver().get("shift_id").getAsInt());
    }

    @Test
    public void myShiftShowsTheShiftOrTheFixedSchedule() {
        main = dispatch.launchLoggedIn();
        // Starts shift 2 directly instead of through the home screen, so the test covers only the
        // "My shift" view.
        ShiftManager.startShift(2);
        waitUntil(ShiftManager::getOnShift);
        tap(main.navigationPanel, MainNavigationPanel.MENU);
        MainActivity.myShift(); // the More menu's shift row
        idle();
        TextView info = shown(main, "FRAGMENT_MY_SHIFT").getView().findViewById(R.id.tv_text);
        assertEquals("Смена: Ночная\n20:00 - 08:00", info.getText().toString());
        // a message from the server leaves More the only tab lit
        dispatch.command("park 101 1");
        waitUntil(() -> ru.zenrenix.www.Core.getCurrentParkingId() == 1);
        idle();
        assertTrue(lit(main.navigationPanel, MainNavigationPanel.MENU));
        assertFalse(lit(main.navigationPanel, MainNavigationPanel.ORDERS));

        // Day starts in an hour and night started an hour ago, so only the night row should carry
        // the "now running" suffix.
        String day = shiftHours(0, 1), night = shiftHours(1, -1);
        dispatch.server.state().getAsJsonObject("settings").addProperty("use_fixed_shifts", true);
        // Dropping the session and waiting for auth to fall and come back forces a new login; the
        // test relies on that login bringing use_fixed_shifts.
        dispatch.command("drop 101");
        waitUntil(() -> !ru.zenrenix.www.Core.getSuccessAuth());
        waitUntil(ru.zenrenix.www.Core::getSuccessAuth);
        MainActivity.myShift();
        // With fixed shifts, myShift starts FixedShiftAct instead of showing a fragment.
        // Robolectric only records the intent, so the activity is built from it here.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(FixedShiftAct.class, intent).setup().get().findViewById(R.id.linearLayout);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.text);
        assertEquals("Дневная  " + day, row.getText().toString());
        row = list.getAdapter().getView(1, null, list).findViewById(R.id.text);
        assertEquals("Ночная  " + night + " (идёт сейчас)", row.getText().toString());
    }

    @Test
    public void crewStateChosenShowsInStateViewAndBlockedStateOnHome() {
        main = dispatch.launchLoggedIn();
        StateView state = main.findViewById(R.id.state);
        waitUntil(() -> state.getText().toString().equals("Свободен"));
        ViewGroup grid = statePage().findViewById(R.id.crew_state_list);
        waitUntil(() -> grid.getChildCount() > 0);
        ViewGroup rows = (ViewGroup) grid.getChildAt(0);
        // row 0 is the spacer; the second button of the first row is Break
        ((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
        waitUntil(() -> state.getText().toString().equals("Перерыв"));
        // Clicking Break is checked on the server as crew_state 2.
        assertEquals(2, driver().get("crew_state").getAsInt());

        // A state pushed by the server, here 4, shows as a blocking fragment on home rather than
        // only in the state view.
        dispatch.command("crew_state 101 4");
        tap(main.navigationPanel, MainNavigationPanel.HOME);
        waitUntil(() -> homeChild(main, "TAG_BLOCK") != null);
        assertEquals("Ремонт", ((TextView) homeChild(main, "TAG_BLOCK").getView().findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void carChosenBeforeShiftBecomesTheDrivers() {
        // commit() writes synchronously, so the flag is stored before the launched activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("carIdBeforeStart", true).commit();
        main = dispatch.launchLoggedIn();
        startShift();
        waitUntil(() -> shown(main, "TAG_AVAILABLE_CAR") != null);
        // The navigation panel is hidden while a car must be picked.
        assertEquals(View.GONE, main.navigationPanel.getVisibility());
        // Row 3 is the third car after the header, which the server records as car_id 3.
        tapRow("TAG_AVAILABLE_CAR", 3);
        waitUntil(() -> "О555ОО77".equals(DriverInfo.carGosnumber));
        assertEquals(3, driver().get("car_id").getAsInt());
        // Picking the car leads on to the shift selection, so the car comes before the shift.
        waitUntil(() -> shown(main, "TAG_SELECT_SHIFT") != null);
    }

    @Test
    public void carReservedAndCancelled() {
        main = dispatch.launchLoggedIn();
        // Requests the reservable cars before the list is shown, so the adapter can fill once the
        // answer comes.
        ru.zenrenix.www.Network.Network.getInstance().sendGetCarToReserve();
        ReservationCarAct.show(main);
        ListView list = Robolectric.buildActivity(ReservationCarAct.class, Shadows.shadowOf(main).getNextStartedActivity())
                .setup().get().findViewById(R.id.linearLayout);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        waitUntil(() -> ReservationCarStorage.INSTANCE.getReservedCarId() == 2);
        assertEquals("Е777КХ77  Hyundai Solaris, синий (забронирован)",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());
        // Tapping the reserved row again cancels the reservation, so the same row view is reused
        // for both clicks.
        list.performItemClick(row, 0, 0);
        waitUntil(() -> ReservationCarStorage.INSTANCE.getReservedCarId() == 0);
        assertEquals(0, driver().get("reserved_car_id").getAsInt());
    }

    @Test
    public void filterChosenOnStatePageGoesToServer() {
        main = dispatch.launchLoggedIn();
        ListView list = statePage().findViewById(R.id.ll_distrib_and_filter);
        // Seven rows: a distributions header with 2 items, then a filters header with 3 items
        // (positions 3 to 6).
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        // distributions: header, 2 items; filters: header, 3 items
        assertEquals(5, Orders.getList(Orders.FREE).size());
        // Position 5 is the second filter, which the server records as filter_id 2.
        RadioButton parkOnly = list.getAdapter().getView(5, null, list).findViewById(R.id.radioButton);
        assertEquals("Только с моей стоянки", parkOnly.getText().toString());
        parkOnly.performClick();
        // Checks has() first, since filter_id may be missing from the driver's record until a
        // filter is sent.
        waitUntil(() -> driver().has("filter_id") && driver().get("filter_id").getAsInt() == 2);
        // not queued at any parking: no free orders come
        waitUntil(() -> Orders.getList(Orders.FREE).isEmpty());
        // queued at parking 2: its order comes
        dispatch.command("park 101 2");
        waitUntil(() -> Orders.getList(Orders.FREE).size() == 1);
        // Order 1002 is the one free order tied to parking 2.
        assertEquals(1002, Orders.getList(Orders.FREE).get(0).id);

        MainActivity.filters();
        idle();
        ListView filters = shown(main, "FRAGMENT_FILTERS").getView().findViewById(R.id.linearLayout);
        // On the filters screen row 2 is the second filter after its header, the same one chosen
        // on the state page.
        assertTrue(((RadioButton) filters.getAdapter().getView(2, null, filters).findViewById(R.id.radioButton)).isChecked());
    }
}
