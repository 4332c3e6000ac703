package ru.zenrenix.www.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Storage.Zone.ZonesStorage;
import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.script.ScriptManager;

/** Issue 6's jobs against the dispatch stand-in: lists, an offer, the trip's states, bundles, history, restart. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();

    /** The service's taximeter data, as TMService.init makes it. */
    static TaximeterData newTaximeterData() {
        return newTaximeterData(new CityRanges(RuntimeEnvironment.getApplication()));
    }

    static TaximeterData newTaximeterData(CityRanges cityRanges) {
        TaximeterData data = new TaximeterData(RuntimeEnvironment.getApplication(), new ScriptManager(), new ZonesStorage(), cityRanges);
        data.load();
        return data;
    }

    @Before
    public void start() {
        newTaximeterData();
        AtomicBoolean listsCame = new AtomicBoolean();
        Disposable d = Orders.updateSubject.subscribe(changed -> listsCame.set(true));
        dispatch.startLoggedIn();
        waitUntil(listsCame::get);
        d.dispose();
    }

    private static List<Integer> ids(List<OrderListItem> orders) {
        List<Integer> ids = new ArrayList<>();
        for (OrderListItem o : orders)
            ids.add(o.id);
        return ids;
    }

    /** Accepts an offered order and waits until it is the current one. */
    private void acceptOffer(int id) {
        dispatch.command("offer " + id + " 101");
        waitUntil(() -> Orders.getOffer() != null);
        Orders.answerOffer(true);
        waitUntil(Core::isExistOrder);
    }

    @Test
    public void listsAndTheirCounts() {
        assertEquals(List.of(1001, 1002, 1004, 1005, 1006), ids(Orders.getList(Orders.FREE)));
        assertEquals(List.of(1003), ids(Orders.getList(Orders.PRIOR)));
        assertEquals(List.of(1001), ids(Orders.getList(1)));
        assertEquals(5, (int) Orders.freeSizeSubject.blockingFirst());
        Orders.take(1003);
        waitUntil(() -> !Orders.getList(Orders.MY_PRIOR).isEmpty());
        assertEquals(0, (int) Orders.priorsSizeSubject.blockingFirst());
        assertTrue(Core.needShowPriorOrders());
    }

    @Test
    public void acceptedOfferIsTheCurrentOrder() {
        acceptOffer(1002);
        assertEquals(1002, Orders.getCurrentOrder().id);
        assertEquals(OrderState.Accepted, Core.getTaximeterData().getOrderState());
        assertEquals(List.of(1001, 1004, 1005, 1006), ids(Orders.getList(Orders.FREE)));
    }

    @Test
    public void atPlaceAndInsideReachTheServer() {
        acceptOffer(1001);
        Orders.atPlace(RuntimeEnvironment.getApplication());
        waitUntil(() -> Core.getTaximeterData().getOrderState() == OrderState.AtPlace);
        Orders.inside();
        waitUntil(() -> Core.getTaximeterData().getOrderState().isInside());
        Core.connectFromOrderViewAct(null);
        JsonObject order = dispatch.server.state().getAsJsonArray("orders").get(0).getAsJsonObject();
        waitUntil(() -> order.has("connect_requests"));
        assertEquals("Inside", order.get("state").getAsString());
    }

    @Test
    public void bundleIsTakenWhole() {
        Orders.take(1005);
        waitUntil(Core::isExistOrder);
        waitUntil(() -> !Orders.getList(Orders.QUEUE).isEmpty());
        assertEquals(1005, Orders.getCurrentOrder().id);
        assertEquals(List.of(1004), ids(Orders.getList(Orders.QUEUE)));
        assertEquals(List.of(1005, 1004), ids(Orders.getBundle(7)));
        dispatch.command("cancel 1005");
        waitUntil(() -> Orders.getCurrentOrder() != null && Orders.getCurrentOrder().id == 1004);
    }

    @Test
    public void currentOrderIsKeptAcrossARestart() {
        acceptOffer(1001);
        Orders.atPlace(RuntimeEnvironment.getApplication());
        waitUntil(() -> Core.getTaximeterData().getOrderState() == OrderState.AtPlace);
        TaximeterData restarted = newTaximeterData();
        assertNotNull(restarted.getOrder());
        assertEquals(1001, restarted.getOrder().id);
        assertEquals(OrderState.AtPlace, restarted.getOrderState());
        assertEquals("Тверская ул., 10", restarted.getOrder().destAddress);
    }
}
