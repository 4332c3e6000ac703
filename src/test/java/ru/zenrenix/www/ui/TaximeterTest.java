/*
 * Tests the taximeter after a logged-in launch. The inside helper takes an order, marks it at
 * place and then inside, and returns the order home view once btnCalc shows. One test feeds
 * locations to TaximeterData directly, survives a reload, and checks the sum against the tariff.
 * Another checks the ids OrderStorage gives to border orders saved after a restart. The last gets
 * a bill from the server, waits for the card payment, prints a receipt over Bluetooth and closes
 * the order. The buttons act on Core's TaximeterData, which the UI and the test share.
 */
package ru.zenrenix.www.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.press;
import static ru.zenrenix.www.DispatchFixture.text;
import static ru.zenrenix.www.DispatchFixture.view;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.app.AlertDialog;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeSet;

import printer.BluetoothPrinterStandIn;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

/** The jobs from the app's start: the meter in the orders tab, the bill from the server and its receipt. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    private MainActivity main;

    /** The app started, the order taken and the client in the car: the taximeter's screen. */
    private View inside(int orderId) {
        main = dispatch.launchLoggedIn();
        // Waiting for list 1 makes sure the server's orders have loaded before one is taken.
        waitUntil(() -> Orders.getList(1).size() == 1);
        Orders.take(orderId);
        press(main, "FRAGMENT_ORDER_HOME", R.string.order_at_place);
        press(main, "FRAGMENT_ORDER_HOME", R.string.order_inside);
        waitUntil(() -> view(main, "FRAGMENT_ORDER_HOME") != null && view(main, "FRAGMENT_ORDER_HOME").findViewById(R.id.btnCalc) != null);
        return view(main, "FRAGMENT_ORDER_HOME");
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /**
     * MapPoint holds floats, so the corners are passed as floats.
     */
    private static TMDriverClasses.MapPoint point(float lat, float lon) {
        TMDriverClasses.MapPoint p = new TMDriverClasses.MapPoint();
        p.lat = lat;
        p.lon = lon;
        return p;
    }

    @Test
    public void theMeterSumsTheTariff() {
        View calc = inside(1001); // boarding 100, km 20 in the city and 30 outside, minute 5, min 200
        // The city is the square from 55.70 to 55.80 latitude and 37.50 to 37.70 longitude: a at
        // 55.75 and b at 55.79 lie inside it, and c at 55.84 lies outside.
        City city = new City();
        for (float[] p : new float[][]{{55.70f, 37.50f}, {55.80f, 37.50f}, {55.80f, 37.70f}, {55.70f, 37.70f}})
            city.points.add(point(p[0], p[1]));
        ArrayList<City> cities = new ArrayList<>();
        cities.add(city);
        Core.getTMService().getCityRanges().setCityRanges(cities, 1);

        calc.findViewById(R.id.btnStartOrStopping).performClick();
        TaximeterData taximeter = Core.getTaximeterData();
        assertTrue(taximeter.getTaximeterState().isStarted());
        Location a = at(55.75, 37.60), b = at(55.79, 37.60), c = at(55.84, 37.60);
        // The first update has no previous location, so it adds no distance.
        taximeter.updateLocation(null, a); // as GPSLocationManager hands them on
        taximeter.updateLocation(a, b);
        taximeter.updateLocation(b, c);
        calc.findViewById(R.id.btnService).performClick(); // two services: pick one
        ListAct services = Robolectric.buildActivity(ListAct.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        shadowOf((ListView) services.findViewById(R.id.linearLayout)).performItemClick(0); // luggage +50
        // One minute here and one after the reload: two minutes in all, hence 5 * 2 in the sum and
        // "02:00".
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // the process is killed and started again (the clock goes on): the service's data reloaded
        taximeter = new TaximeterData(RuntimeEnvironment.getApplication(), new ScriptManager(),
                Core.getTMService().getZonesStorage(), Core.getTMService().getCityRanges());
        // From here on the test reads the reloaded object for state and sum, so what it reports
        // has to come back through load.
        taximeter.load();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        calc.findViewById(R.id.btnStartOrStopping).performLongClick(); // the car stands: stopped at once
        assertTrue(taximeter.getTaximeterState().isStoped());
        idle(2000);

        // About 4.45 km from a to b at 20 per km is 89, and about 5.56 km from b to c at 30 per km
        // is 167. With boarding 100, two minutes at 5 and luggage 50, that is roughly 416, above
        // the minimum of 200.
        double expected = 100 + 20 * a.distanceTo(b) / 1000.0 + 30 * b.distanceTo(c) / 1000.0 + 5 * 2 + 50;
        assertEquals(expected, taximeter.getSum(), 0.01);
        // The price text is amnt2Str of the sum followed by " ₽".
        assertEquals(Utils.amnt2Str(taximeter.getSum()) + " ₽", text(calc, R.id.tx_price));
        assertEquals("02:00", text(calc, R.id.tx_way_time_value));
    }

    /** A border order: one the storage gives an id to (-1 until saved). */
    static class BorderBox extends OrderBox {
        BorderBox(int id) throws Exception {
            // Built from JSON holding only the id, in state None.
            super(new OrderListItem(new JSONObject().put("id", id)), Enums.OrderState.None, null, null);
        }

        @Override
        public boolean isBorder() {
            return true;
        }
    }

    @Test
    public void newBorderOrdersKeepTheStoredOnes() throws Exception {
        // Two orders with ids 2 and 3 are stored. After a restart, two more are saved with -1 and
        // receive 4 and 5, counting on from the highest stored id, so the set reads 2 to 5.
        OrderStorage before = new OrderStorage();
        before.saveOrderBox(1, new BorderBox(2));
        before.saveOrderBox(2, new BorderBox(3));
        OrderStorage after = new OrderStorage(); // the app started again
        after.saveOrderBox(3, new BorderBox(-1));
        after.saveOrderBox(4, new BorderBox(-1));
        TreeSet<Integer> ids = new TreeSet<>();
        for (OrderBox box : after.loadOrderBoxes())
            ids.add(box.getOrderId());
        assertEquals("[2, 3, 4, 5]", ids.toString());
    }

    @Test
    public void theBillComesFromTheServerIsPrintedAndTheOrderCloses() throws Exception {
        BluetoothPrinterStandIn printer = new BluetoothPrinterStandIn();
        // the functional settings' receipt printer: Bluetooth
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("printerNameForType", "1").commit();
        View calc = inside(1006); // fixed 700 from the partner, paid by bank card, 100 of client's bonus
        calc.findViewById(R.id.btnCalc).performLongClick();
        // idle(100) on each poll lets the UI run while the bill fragment loads.
        waitUntil(() -> {
            idle(100);
            return view(main, "FRAGMENT_ORDER_HOME").findViewById(R.id.totalAmntText) != null;
        });
        View bill = view(main, "FRAGMENT_ORDER_HOME");
        assertEquals("700 ₽", text(bill, R.id.totalAmntText));
        // Until the card payment completes, the card amount stays hidden.
        assertFalse(bill.findViewById(R.id.bankCardAmntText).isShown()); // the card payment is awaited

        // The server marks the card payment for 1006 as done, which the bill screen then shows.
        dispatch.server.completeCardPayment(1006);
        waitUntil(() -> bill.findViewById(R.id.bankCardAmntText).isShown());
        assertTrue(bill.findViewById(R.id.totalAmntText).isShown()); // the blinking over, the total shows again
        assertTrue(bill.findViewById(R.id.totalText).isShown());
        assertTrue(bill.findViewById(R.id.infoText).isShown());
        // The 700 total splits into 600 by card, 100 in bonus and 0 in cash.
        assertEquals("600", text(bill, R.id.bankCardAmntText));
        assertEquals("100", text(bill, R.id.bonusAmntText));
        assertEquals("0", text(bill, R.id.cashAmntText));

        bill.findViewById(R.id.btnPrint).performClick(); // no printer chosen yet: the picker opens
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker's first row, BT Printer, is the printer created at the start of this test;
        // choosing it lets the second click print.
        assertEquals("BT Printer", text(picker.getListView().getAdapter().getView(0, null, picker.getListView()), R.id.tv_text));
        shadowOf(picker).clickOnItem(0);
        bill.findViewById(R.id.btnPrint).performClick();
        // Printing counts as finished when the received text ends with two line breaks.
        waitUntil(() -> printer.printed().endsWith("\n\n"));
        assertTrue(printer.printed(), printer.printed().startsWith("ЧЕК\nЗаказ №1006\n"));
        assertTrue(printer.printed(), printer.printed().contains("Бонусы: 100\nБанковская карта: 600\nИТОГ: 700\n"));

        // Close ends the order, and Core then has no current order.
        bill.findViewById(R.id.btnClose).performClick();
        waitUntil(() -> !Core.isExistOrder());
    }
}
