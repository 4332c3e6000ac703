package ru.zenrenix.www.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.location.Location;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.disposables.Disposable;
import ru.zenrenix.www.Bill.Bill;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.TMDriverClasses;

/** Issue 7's jobs against the dispatch stand-in: the meter, the bill, and the history it leaves. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    private TaximeterData taximeter;

    @Before
    public void start() {
        taximeter = OrdersTest.newTaximeterData();
        AtomicBoolean listsCame = new AtomicBoolean();
        Disposable d = Orders.updateSubject.subscribe(changed -> listsCame.set(true));
        dispatch.startLoggedIn();
        waitUntil(listsCame::get);
        d.dispose();
    }

    /** Takes the order and puts the client in the car. */
    private void inside(int id) {
        Orders.take(id);
        waitUntil(Core::isExistOrder);
        Orders.inside();
        waitUntil(() -> taximeter.getOrderState().isInside());
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private static TMDriverClasses.MapPoint point(float lat, float lon) {
        TMDriverClasses.MapPoint p = new TMDriverClasses.MapPoint();
        p.lat = lat;
        p.lon = lon;
        return p;
    }

    @Test
    public void meterSumsTheTariffAfterGpsMoves() {
        City city = new City();
        city.points.add(point(55.70f, 37.50f));
        city.points.add(point(55.80f, 37.50f));
        city.points.add(point(55.80f, 37.70f));
        city.points.add(point(55.70f, 37.70f));
        ArrayList<City> cities = new ArrayList<>();
        cities.add(city);
        CityRanges cityRanges = new CityRanges(RuntimeEnvironment.getApplication());
        cityRanges.setCityRanges(cities, 1);
        taximeter = OrdersTest.newTaximeterData(cityRanges);
        inside(1001); // boarding 100, km 20 in the city and 30 outside, minute 5, min 200

        Location a = at(55.75, 37.60), b = at(55.79, 37.60), c = at(55.84, 37.60);
        taximeter.updateLocation(null, a);
        taximeter.updateLocation(a, b);
        assertEquals(0, taximeter.getTripDistance(), 0); // not started yet
        assertTrue(taximeter.getTaximeterState().isInited());
        taximeter.startOrPause();
        taximeter.updateLocation(a, b);
        taximeter.updateLocation(b, c);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        taximeter.getScriptList().get(0).listener.onClick(null); // "Багаж" +50
        float expected = 100 + 20 * a.distanceTo(b) / 1000 + 30 * b.distanceTo(c) / 1000 + 5 * 2 + 50;
        assertEquals(expected, taximeter.getSum(), 0.01);

        taximeter.setStopMode(); // the car stands still: the meter stops at once
        assertTrue(taximeter.getTaximeterState().isStoped());
        taximeter.updateLocation(b, c);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertEquals(expected, taximeter.getSum(), 0.01);
        assertEquals(120, taximeter.getTripTimeSec());
    }

    @Test
    public void billComesFromTheServerAndTheClosedOrderGoesToHistory() {
        inside(1006); // fixed 700 from the partner, paid by bank card, 100 of client's bonus
        taximeter.calc();
        waitUntil(() -> taximeter.getBill() != null);
        Bill bill = taximeter.getBill();
        assertEquals(700, bill.sum, 0);
        assertEquals(100, bill.bonusSum, 0);
        assertEquals(600, bill.bankCardSum, 0);
        assertEquals(0, bill.cashSum, 0);
        assertEquals(Bill.AutoPaymentStatus.Wait, bill.autoPayment);
        assertFalse(bill.paid);

        dispatch.command("pay 1006");
        waitUntil(() -> taximeter.getBill().paid);
        assertTrue(taximeter.getBill().autoPayment.isSuccess());

        Orders.closeOrder(false);
        waitUntil(() -> !Core.isExistOrder());
        assertTrue(Orders.isCanSetRatingForLastOrder());
        Orders.sendOrdersHistoryReqToday(null);
        waitUntil(() -> Orders.getOrder(1006) != null);
        assertEquals(600, Orders.getOrder(1006).bankCardSum, 0);
        assertEquals(700, Orders.getOrder(1006).balanceChangeSum, 0);
    }
}
