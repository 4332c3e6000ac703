/*
 * Runs the order flows from a logged-in launch against the DispatchFixture's server: taking orders
 * from the parking and free lists, prior orders by the server's clock, offers, at-place and
 * inside, bundles, history and rating, and a restart. Most tests call launch, then drive
 * MainActivity's fragments, found by tag, through the fixture's press, view and shown helpers,
 * polling with waitUntil. Orders and Core are read statically, so the assertions follow the same
 * state the app's screens change. The server's state is read back as Gson objects to check what
 * the app sent.
 */
package ru.zenrenix.www.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.press;
import static ru.zenrenix.www.DispatchFixture.shown;
import static ru.zenrenix.www.DispatchFixture.tap;
import static ru.zenrenix.www.DispatchFixture.text;
import static ru.zenrenix.www.DispatchFixture.view;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;


import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Zone.ZonesStorage;
import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.fragments.OrderFragment;
import ru.zenrenix.www.view.MainNavigationPanel;
import ru.zenrenix.www.view.OrderHistInfoView;

/** Orders, from the app's start against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    /**
     * Set by launch; every test here calls launch before touching it.
     */
    private MainActivity main;

    /** The app started and logged in, with the server's order lists. */
    private void launch() {
        main = dispatch.launchLoggedIn();
        // Waiting until list 1 holds one order ensures the server's lists have reached Orders
        // before any test acts.
        waitUntil(() -> Orders.getList(1).size() == 1);
    }

    @Test
    public void aParkingsOrdersAndTheListCounts() {
        launch();
        // blockingFirst returns the subject's current count: five free orders and one prior order
        // from the server's data.
        assertEquals(5, (int) Orders.freeSizeSubject.blockingFirst());
        assertEquals(1, (int) Orders.priorsSizeSubject.blockingFirst());
        // List 1 opens the parking fragment tagged FRAGMENT_PARK_ORDER_LIST, whose single row is
        // checked by its text.
        main.orderList(1);
        waitUntil(() -> view(main, "FRAGMENT_PARK_ORDER_LIST") != null);
        ListView list = view(main, "FRAGMENT_PARK_ORDER_LIST").findViewById(R.id.linearLayout);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Ленинградский вокзал", text(list.getAdapter().getView(0, null, list), R.id.tv_text));
        // The row opens the order card, and pressing order_take there makes order 1001 the current
        // order.
        shadowOf(list).performItemClick(0);
        press(main, "FRAGMENT_MAIN_ORDER", R.string.order_take);
        waitUntil(Core::isExistOrder);
        assertEquals(1001, Orders.getCurrentOrder().id);
        waitUntil(() -> shown(main, MainActivity.TAG_ORDER_HOME) != null && shown(main, MainActivity.TAG_ORDER_HOME).getView() != null);
        ViewGroup orderPanel = shown(main, MainActivity.TAG_ORDER_HOME).getView().findViewById(R.id.nav_panel);
        // The badge is looked up now, while the order panel is shown, so the later check reads the
        // same view after the free list opens.
        View queueBadge = ((ViewGroup) orderPanel.getChildAt(1)).getChildAt(0).findViewById(R.id.textCounter);

        // with an order on, one more taken from the free list goes to the queue: nothing to take again
        main.orderList(Orders.FREE);
        waitUntil(() -> view(main, "FRAGMENT_ORDER_LIST") != null);
        ListView free = view(main, "FRAGMENT_ORDER_LIST").findViewById(R.id.linearLayout);
        // The free list shows four rows here, with 1002 at the top.
        waitUntil(() -> free.getAdapter().getCount() == 4);
        assertEquals(1002, free.getAdapter().getItemId(0));
        shadowOf(free).performItemClick(0);
        press(main, "FRAGMENT_MAIN_ORDER", R.string.order_take);
        // With 1001 already current, taking 1002 places it in the QUEUE list instead of replacing
        // the order.
        waitUntil(() -> Orders.getList(Orders.QUEUE).size() == 1);
        // Once the order is queued, the card no longer shows its accept button.
        assertFalse(view(main, "FRAGMENT_MAIN_ORDER").findViewById(R.id.btnAccept).isShown());
        // the orders tab's panel, gone with the list's opening, no longer follows the queue's count
        idle();
        assertEquals(View.GONE, queueBadge.getVisibility());
    }

    @Test
    public void aPriorOrderOfTodayByTheServersClock() {
        // 86,400,000 ms is 24 hours.
        dispatch.server.clockOffset = 86_400_000; // the device's date is a day behind the server's
        Calendar noon = Calendar.getInstance();
        // Built from the server's time, so the calendar holds the server's date at 12:00; the
        // seconds left over do not show in the HH:mm text checked below.
        noon.setTimeInMillis(System.currentTimeMillis() + dispatch.server.clockOffset);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        // The third order in the server's data gets this time before launch, so the app loads it
        // as a prior order.
        dispatch.server.state().getAsJsonArray("orders").get(2).getAsJsonObject().addProperty("source_time", noon.getTimeInMillis());
        launch();
        main.orderList(Orders.PRIOR);
        waitUntil(() -> view(main, "FRAGMENT_ORDER_LIST") != null);
        ListView list = view(main, "FRAGMENT_ORDER_LIST").findViewById(R.id.linearLayout);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // The row shows 12:00 for an order whose date is one day ahead of the device's clock.
        assertEquals("12:00", text(list.getAdapter().getView(0, null, list), R.id.tv_time));
    }

    @Test
    public void anOfferedOrderAcceptedIsTheCurrentOrder() {
        launch();
        // The command makes the server offer order 1002; the card shows as soon as its source
        // field exists.
        dispatch.command("offer 1002 101");
        waitUntil(() -> view(main, "FRAGMENT_MAIN_ORDER") != null && view(main, "FRAGMENT_MAIN_ORDER").findViewById(R.id.tv_source) != null);
        assertEquals("Аэропорт Шереметьево, терминал B", text(view(main, "FRAGMENT_MAIN_ORDER"), R.id.tv_source));
        // Accepting makes 1002 the current order in state Accepted; the final press only drives
        // the at-place button, and nothing after it is checked.
        press(main, "FRAGMENT_MAIN_ORDER", R.string.order_accept);
        waitUntil(() -> view(main, "FRAGMENT_ORDER_HOME") != null);
        assertEquals(1002, Orders.getCurrentOrder().id);
        assertEquals(OrderState.Accepted, Core.getTaximeterData().getOrderState());
        press(main, "FRAGMENT_ORDER_HOME", R.string.order_at_place);
    }

    @Test
    public void atPlaceAndInsideReachTheServerAndTheClientIsCalled() {
        // The setting is changed before launch, so the app receives it with its first load and
        // shows the call button.
        dispatch.server.state().getAsJsonObject("settings").addProperty("use_call_for_connect_client_and_driver", true);
        launch();
        // Takes the order directly through Orders, skipping the lists.
        Orders.take(1001);
        press(main, "FRAGMENT_ORDER_HOME", R.string.order_at_place);
        JsonObject order = dispatch.server.state().getAsJsonArray("orders").get(0).getAsJsonObject();
        // Polls the same server object; the app's at-place request has to change its state field.
        waitUntil(() -> "AtPlace".equals(order.get("state").getAsString()));
        view(main, "FRAGMENT_ORDER_HOME").findViewById(R.id.makeCallButton).performClick();
        // The call button starts an ACTION_DIAL intent for the client's number, not a call.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79161234567", dial.getDataString());
        press(main, "FRAGMENT_ORDER_HOME", R.string.order_inside);
        // btnCalc appearing on the order home marks the inside screen; the server's state must
        // then read Inside.
        waitUntil(() -> view(main, "FRAGMENT_ORDER_HOME") != null && view(main, "FRAGMENT_ORDER_HOME").findViewById(R.id.btnCalc) != null);
        assertEquals("Inside", order.get("state").getAsString());
    }

    @Test
    public void aBundlesOrdersAndBackToTheOrder() {
        launch();
        // Order 1004 is taken because its order home shows btnBundle.
        Orders.take(1004);
        waitUntil(() -> view(main, "FRAGMENT_ORDER_HOME") != null && view(main, "FRAGMENT_ORDER_HOME").findViewById(R.id.btnBundle).isShown());
        view(main, "FRAGMENT_ORDER_HOME").findViewById(R.id.btnBundle).performClick();
        waitUntil(() -> view(main, "FRAGMENT_COMBINED_ORDER") != null);
        // The combined fragment's root is a ScrollView; its first child holds one view per bundled
        // order, two here.
        LinearLayout bundle = (LinearLayout) ((ScrollView) view(main, "FRAGMENT_COMBINED_ORDER")).getChildAt(0);
        waitUntil(() -> bundle.getChildCount() == 2);
        // The back key sent to MainActivity returns from the bundle to the order card, an
        // OrderFragment, where at-place can still be pressed.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_MAIN_ORDER") instanceof OrderFragment);
        press(main, "FRAGMENT_MAIN_ORDER", R.string.order_at_place);
    }

    @Test
    public void todaysHistoryAndTheLastOrdersRating() {
        launch();
        Orders.take(1001);
        waitUntil(Core::isExistOrder);
        // calc asks for the bill; the order is closed with false only after the bill is present,
        // which takes it out of Core.
        Core.getTaximeterData().calc();
        waitUntil(() -> Core.getTaximeterData().getBill() != null);
        Orders.closeOrder(false);
        waitUntil(() -> !Core.isExistOrder());

        // The menu's history row starts ListAct for a result, and the test builds that screen from
        // the recorded intent.
        tap(main.navigationPanel, MainNavigationPanel.MENU);
        menuRow(R.string.menu_orders_hist).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ListAct history = Robolectric.buildActivity(ListAct.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListView list = history.findViewById(R.id.linearLayout);
        // Picking the first history row shows that order in main's card as an OrderHistInfoView.
        shadowOf(list).performItemClick(0);
        waitUntil(() -> view(main, "FRAGMENT_MAIN_ORDER") != null);
        View order = view(main, "FRAGMENT_MAIN_ORDER");
        assertTrue(((ViewGroup) order.findViewById(R.id.order_container)).getChildAt(0) instanceof OrderHistInfoView);

        tap(main.navigationPanel, MainNavigationPanel.MENU);
        View rating = menuRow(R.string.set_rating);
        rating.performClick();
        // The rating dialog's view is the RatingBar itself; a rating of 4 must reach the first
        // server order as its rating field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) shadowOf(dialog).getView()).setRating(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsonObject rated = dispatch.server.state().getAsJsonArray("orders").get(0).getAsJsonObject();
        waitUntil(() -> rated.has("rating"));
        assertEquals(4, rated.get("rating").getAsInt());
        assertFalse(rating.isShown()); // rated: the row is gone
    }

    /** The More menu's row with this title, shown and enabled. */
    private View menuRow(int title) {
        // The fixture finds the row by its title; this wrapper also requires it to be shown and
        // enabled.
        View row = DispatchFixture.menuRow(title);
        assertTrue(row.isShown() && row.isEnabled());
        return row;
    }

    @Test
    public void theCurrentOrderIsKeptAcrossARestart() {
        launch();
        Orders.take(1001);
        press(main, "FRAGMENT_ORDER_HOME", R.string.order_at_place);
        waitUntil(() -> Core.getTaximeterData().getOrderState() == OrderState.AtPlace);
        // the service made anew after the process was killed
        TaximeterData restarted = new TaximeterData(RuntimeEnvironment.getApplication(), new ScriptManager(), new ZonesStorage(),
                Core.getTMService().getCityRanges());
        restarted.load();
        assertEquals(1001, restarted.getOrder().id);
        assertEquals(OrderState.AtPlace, restarted.getOrderState());
        assertEquals("Тверская ул., 10", restarted.getOrder().destAddress);
    }
}
