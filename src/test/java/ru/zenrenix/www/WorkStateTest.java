package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.Cars.ReservationCarStorage;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftListFragment;
import ru.zenrenix.www.Storage.Shift.ShiftListPresenter;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.ui.AvailableCarsFragment;
import ru.zenrenix.www.ui.FixedShiftAct;
import ru.zenrenix.www.ui.ReservationCarAct;
import ru.zenrenix.www.ui.fragments.MyShiftFragment;
import ru.zenrenix.www.view.StateView;

/** Issue 5: shift, crew state, cars, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkStateTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();

    private JsonObject driver() {
        return dispatch.server.state().getAsJsonArray("drivers").get(0).getAsJsonObject();
    }

    private static FragmentActivity show(Fragment fragment) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** Taps list row i (the header is row 0). */
    private static void tap(FragmentActivity activity, int i) {
        ListView list = activity.findViewById(R.id.linearLayout);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void shiftPickedFromListOfTwoStarts() {
        dispatch.startLoggedIn();
        List<ShiftList> shown = new ArrayList<>();
        ShiftListPresenter presenter = new ShiftListPresenter();
        presenter.attachView(shown::add);
        Network.getInstance().prepareBeforeStartShift();
        waitUntil(() -> !shown.isEmpty());
        assertEquals(2, shown.get(0).size());
        FragmentActivity activity = show(new ShiftListFragment());
        tap(activity, 2);
        waitUntil(ShiftManager::getOnShift);
        presenter.detach();
        assertEquals(2, driver().get("shift_id").getAsInt());

        MyShiftFragment myShift = new MyShiftFragment();
        show(myShift);
        waitUntil(() -> ((TextView) myShift.getView()).getText().toString().startsWith("Смена: Ночная"));
    }

    @Test
    public void singleWorkingShiftStartsAtOnceAndStops() {
        dispatch.server.state().getAsJsonArray("shifts").remove(1);
        dispatch.startLoggedIn();
        List<ShiftList> shown = new ArrayList<>();
        ShiftListPresenter presenter = new ShiftListPresenter();
        presenter.attachView(shown::add);
        Network.getInstance().prepareBeforeStartShift();
        waitUntil(ShiftManager::getOnShift);
        presenter.detach();
        assertTrue(shown.isEmpty());
        ShiftManager.offShift();
        waitUntil(() -> !ShiftManager.getOnShift());
        assertEquals(0, driver().get("shift_id").getAsInt());
    }

    @Test
    public void fixedShiftsListTheSchedule() {
        dispatch.startLoggedIn();
        FixedShiftAct activity = Robolectric.setupActivity(FixedShiftAct.class);
        ListView list = activity.findViewById(R.id.linearLayout);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.text);
        assertEquals("Дневная  08:00 - 20:00 (идёт сейчас)", row.getText().toString());
    }

    @Test
    public void crewStateChosenShowsInStateView() {
        dispatch.startLoggedIn();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        StateView state = new StateView(activity, null);
        state.subscribe();
        waitUntil(() -> state.getText().toString().equals("Свободен"));
        CrewStates.sendCrewState(2);
        waitUntil(() -> state.getText().toString().equals("Перерыв"));
        assertEquals(2, driver().get("crew_state").getAsInt());
        assertTrue(Core.driverIsAvailable());

        dispatch.command("crew_state 101 4");
        waitUntil(Core::isCrewBlocked);
        assertFalse(Core.driverIsAvailable());
        state.unSubscribe();
    }

    @Test
    public void carChosenBeforeShiftBecomesTheDrivers() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("carIdBeforeStart", true).commit();
        dispatch.startLoggedIn();
        List<Boolean> offered = new ArrayList<>();
        Core.availCarsSubject.subscribe(offered::add);
        Network.getInstance().prepareBeforeStartShift();
        waitUntil(() -> !offered.isEmpty());
        assertTrue(offered.get(0));
        FragmentActivity activity = show(new AvailableCarsFragment());
        tap(activity, 3);
        waitUntil(() -> "О555ОО77".equals(DriverInfo.carGosnumber));
        assertEquals(List.of(true, false), offered);
        assertEquals(3, driver().get("car_id").getAsInt());
    }

    @Test
    public void carReservedAndCancelled() {
        dispatch.startLoggedIn();
        Network.getInstance().sendGetCarToReserve();
        ReservationCarAct activity = Robolectric.setupActivity(ReservationCarAct.class);
        ListView list = activity.findViewById(R.id.linearLayout);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        waitUntil(() -> ReservationCarStorage.INSTANCE.getReservedCarId() == 2);
        assertEquals("Е777КХ77  Hyundai Solaris, синий (забронирован)",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());
        list.performItemClick(row, 0, 0);
        waitUntil(() -> ReservationCarStorage.INSTANCE.getReservedCarId() == 0);
        assertEquals(0, driver().get("reserved_car_id").getAsInt());
    }
}
