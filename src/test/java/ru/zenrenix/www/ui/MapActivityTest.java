/*
 * Drives MapActivity under Robolectric against the DispatchFixture's server, logged in with
 * location permissions granted and a location fix set before every test. Each test opens the map
 * through NavigatorManager and builds the activity from the intent that the launching activity
 * recorded. It then checks the result by reading the osmdroid MapView's overlays, the dialogs, the
 * toasts, or the result handed back to the caller. Only the route test starts a RoutingServer; the
 * After method stops it when the field is set, so no later test inherits it.
 */
package ru.zenrenix.www.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.fix;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.waitToast;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.view.ImgButton;
import ru.zenrenix.www.view.TMNavigatorView;
import ru.zenrenix.www.view.tmnavigator.overlays.MyOsmOverlay;
import ru.zenrenix.www.view.tmnavigator.routing.RoutePath;
import routing.RoutingServer;

/** The map jobs: an order's route on the map, a road event, picking a point. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The rule gives each test a freshly launched app, the server's state, text commands to that
     * server and the waiting helpers.
     */
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    /**
     * Stays null unless a test starts a routing server, which is why stopRouting checks it.
     */
    private RoutingServer routing;
    private MainActivity main;

    @Before
    public void startApp() {
        // Permissions are granted before launchLoggedIn, so the app's location code can run from
        // the first screen on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main = dispatch.launchLoggedIn();
        // Gives the app a location fix at 55.75, 37.61, close to the route points used below.
        fix(55.75, 37.61, 0);
    }

    @After
    public void stopRouting() {
        if (routing != null)
            routing.stop();
    }

    /**
     * Under Robolectric, startNavigator only records the started intent on main; MapActivity is
     * then built and set up from that intent. A null route, as in the road event test, opens the
     * map without an order route.
     */
    private MapActivity openMap(RoutePoints route) {
        NavigatorManager.startNavigator(main, route, true, Enums.OrderState.Accepted);
        return Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Takes the first child of the navigator view as the MapView and returns the first overlay of
     * the requested class, or null when there is none yet. The waitUntil calls rely on that null
     * while a route is still loading.
     */
    private static <T extends Overlay> T overlay(MapActivity map, Class<T> type) {
        for (Overlay o : ((MapView) map.getTmNavigator().getChildAt(0)).getOverlays())
            if (type.isInstance(o))
                return type.cast(o);
        return null;
    }

    @Test
    public void orderRouteIsShownAndDrawn() throws Exception {
        // A routing server is needed for this test's route to be built; refusedRouteShowsError
        // starts none on purpose.
        routing = new RoutingServer().start();
        RoutePoints route = new RoutePoints();
        route.add(new RoutePoint(55.76, 37.62, "Тверская, 1"));
        route.add(new RoutePoint(55.765, 37.64, "Петровка, 5")); // a stop
        route.add(new RoutePoint(55.77, 37.63, "Арбат, 2"));
        MapActivity map = openMap(route);
        // The first marker's text puts the point's number, "1.", in front of its address.
        assertEquals("1. Тверская, 1", overlay(map, MyOsmOverlay.class).getItem(0).getTextInfo());
        // Waits for a RoutePath drawn through the three given points, after which the
        // route_completed toast is expected.
        waitUntil(() -> overlay(map, RoutePath.class) != null && overlay(map, RoutePath.class).getNumberOfPoints() == 3);
        assertEquals(map.getString(R.string.route_completed), ShadowToast.getTextOfLatestToast());
        // the route button's first choice, the whole route: the grid's path has a corner before
        // the stop and one after it
        ((View) DispatchFixture.field(TMNavigatorView.class, "mBtnRoute").get(map.getTmNavigator())).performClick();
        // Item 0 of the route button's dialog is the whole-route choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MapView mapView = (MapView) map.getTmNavigator().getChildAt(0);
        // The overlays are searched afresh on every poll, because the five-point path may be a new
        // overlay rather than the three-point one found above.
        waitUntil(() -> mapView.getOverlays().stream().anyMatch(o -> o instanceof RoutePath && ((RoutePath) o).getNumberOfPoints() == 5));
    }

    @Test
    public void refusedRouteShowsError() {
        // No RoutingServer is started here, so the route request fails and the map is expected to
        // toast route_request_error.
        RoutePoints route = new RoutePoints();
        route.add(new RoutePoint(55.76, 37.62, "Тверская, 1"));
        openMap(route);
        waitToast(R.string.route_request_error);
    }

    @Test
    public void roadEventByLongTapReachesServer() {
        MapActivity map = openMap(null);
        MyOsmOverlay marks = overlay(map, MyOsmOverlay.class);
        // With no order route, the map starts with two marks; the road event adds a third.
        assertEquals(2, marks.size());
        map.getTmNavigator().onLongTap(new GeoPoint(55.751, 37.612));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // idle lets the dialog's RecyclerView lay out, so that position 0 has a view holder to
        // click.
        idle();
        RecyclerView types = dialog.findViewById(R.id.recyclerView);
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) dialog.findViewById(R.id.edit_comment)).setText("Авария на перекрёстке");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The third mark appears only after the event is sent; the server's road_events must then
        // hold the comment.
        waitUntil(() -> marks.size() == 3);
        assertTrue(dispatch.server.state().get("road_events").toString().contains("Авария на перекрёстке"));
        // A single tap on the new mark, index 2, opens its info dialog, whose description is the
        // comment.
        map.getTmNavigator().onItemSingleTapUp(2, marks.getItem(2));
        TextView info = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_description);
        assertEquals("Авария на перекрёстке", info.getText().toString());
    }

    @Test
    public void pickedPointGoesBackToTheCaller() {
        // A plain Activity acts as the caller, so the map's result can be read back from the map's
        // own shadow.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        NavigatorManager.startTMNavigator(chat, 55);
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        // Confirm finishes with RESULT_OK and puts the map's centre in the "point" extra; its
        // latitude is compared within 1e-9.
        map.findViewById(R.id.btnConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        RoutePoint point = (RoutePoint) shadowOf(map).getResultIntent().getSerializableExtra("point");
        assertEquals(map.getTmNavigator().getCenterMapPoint().lat, point.lat, 1e-9);
        assertTrue(!point.isEmptyCoords());
    }

    @Test
    public void imHereNearThePickupReachesTheServer() throws Exception {
        // Server settings turn on the at-place button within a radius of 300; the offer of 1001 is
        // then accepted so that an order exists.
        ServerSettings.set(new JSONObject().put("use_enable_button_at_place_in_radius", true)
                .put("enable_button_at_place_in_radius", 300));
        dispatch.command("offer 1001 101");
        waitUntil(() -> Orders.getOffer() != null);
        Orders.answerOffer(true);
        waitUntil(Core::isExistOrder);
        // Moves the fix so that the radius check passes; the VISIBLE assertion below depends on
        // it.
        fix(55.7770, 37.6553, 0);
        NavigatorManager.startNavigatorWithOrderRoute(main);
        ActivityController<MapActivity> mapScreen = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // idle(1000) gives the map's per-second update time to show the button.
        idle(1000);
        // The first ImgButton in the navigator's view tree is taken as the at-place button.
        View imHere = find(mapScreen.get().getTmNavigator(), ImgButton.class);
        assertEquals(View.VISIBLE, imHere.getVisibility());
        imHere.performClick();
        // the map closed: its button is no longer updated each second
        mapScreen.pause().stop().destroy();
        // The test polls this same object, so the server's state changes must reach it in place.
        JsonObject order = dispatch.server.state().getAsJsonArray("orders").get(0).getAsJsonObject();
        waitUntil(() -> "AtPlace".equals(order.get("state").getAsString()));
        waitUntil(() -> Core.getTaximeterData().getOrderState() == Enums.OrderState.AtPlace);
        idle(1000);
        // Even a second after AtPlace is reached, the button keeps the visibility it had when the
        // map was destroyed.
        assertEquals(View.VISIBLE, imHere.getVisibility());
    }

    /**
     * A depth-first search: it checks the view itself, then each child in order, and returns the
     * first match or null. For a view that is not a ViewGroup the loop condition fails at once.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}
