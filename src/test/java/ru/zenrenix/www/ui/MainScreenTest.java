package ru.zenrenix.www.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.DispatchFixture.homeChild;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.item;
import static ru.zenrenix.www.DispatchFixture.lit;
import static ru.zenrenix.www.DispatchFixture.shown;
import static ru.zenrenix.www.DispatchFixture.tap;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.ui.fragments.ParkingAdapter;
import ru.zenrenix.www.view.CenteredToolbar;
import ru.zenrenix.www.view.CommonNavigationPanel;
import ru.zenrenix.www.view.HomeNavigationPanel;
import ru.zenrenix.www.view.MainNavigationPanel;
import ru.zenrenix.www.view.ParkButton;

/** The main screen, from the app's start against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    /**
     * Each test sets this from the fixture's launch before the helpers that read it are used.
     */
    private MainActivity main;

    /** A finger's tap at (x, y) inside the view, delivered to the window. */
    static void touch(View v, int x, int y) {
        // The tap goes through the root view's touch dispatch, so it lands on whatever view lies
        // at that point of the window, unlike performClick on a chosen view.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share one timestamp and carry no meta state; after both, the looper is idled
        // so that the click handlers run.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0));
        idle();
    }

    private CommonNavigationPanel homePanel() {
        // This is the navigation panel inside the view of the home fragment that is currently
        // shown.
        return shown(main, "FRAGMENT_HOME").getView().findViewById(R.id.nav_panel);
    }

    /** Logged in, on shift, Home showing the parkings. */
    private void onShift() {
        main = dispatch.launchLoggedIn();
        // Shift 1 is started directly through ShiftManager rather than by the start-shift button.
        ShiftManager.startShift(1);
        waitUntil(() -> homeChild(main, "FRAGMENT_PARK") != null);
    }

    private ParkButton parkButton(int index) {
        ViewPager pager = homeChild(main, "FRAGMENT_PARK").getView().findViewById(R.id.park_pager);
        // The adapter fills its button list as the pager creates pages, so the wait for a first
        // child comes before the list is read.
        waitUntil(() -> pager.getChildCount() > 0);
        return ((ParkingAdapter) pager.getAdapter()).getParkButtonsList().get(index);
    }

    /** The status line that a parking button draws, and whether its background has this colour. */
    private static String parkText(ParkButton b, int colorId) {
        // The button is laid out at 300 by 200 so that drawing it onto a bitmap of the same size
        // actually draws its text.
        b.layout(0, 0, 300, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        b.draw(canvas);
        int color = b.getResources().getColor(colorId);
        // The background's filter must be an OVERLAY filter of the given colour resource, which is
        // how the test checks the button's colour.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.OVERLAY), b.getBackground().getColorFilter());
        // The last text drawn on the canvas is taken to be the status line.
        return Shadows.shadowOf(canvas).getDrawnTextEvent(Shadows.shadowOf(canvas).getTextHistoryCount() - 1).text.toString();
    }

    @Test
    public void tabsSwitchScreens() {
        main = dispatch.launchLoggedIn();
        // Before a shift, Home shows the start-shift fragment and the Orders tab is disabled.
        waitUntil(() -> homeChild(main, "TAG_START_SHIFT") != null);
        assertEquals(MainNavigationPanel.HOME, main.navigationPanel.getSelectedItem());
        assertFalse(item(main.navigationPanel, MainNavigationPanel.ORDERS).isEnabled());
        // a tap on the disabled Orders tab's cell, beside its button
        touch(main.navigationPanel.getChildAt(0), 2, 2);
        assertTrue(shown(main, "FRAGMENT_HOME").isVisible());
        assertEquals(MainNavigationPanel.HOME, main.navigationPanel.getSelectedItem());
        tap(main.navigationPanel, MainNavigationPanel.MENU);
        assertTrue(shown(main, "FRAGMENT_MENU").isVisible());
        assertEquals(MainNavigationPanel.MENU, main.navigationPanel.getSelectedItem());
        tap(main.navigationPanel, MainNavigationPanel.CHATS);
        assertTrue(shown(main, "FRAGMENT_CHATS").isVisible());
        tap(main.navigationPanel, MainNavigationPanel.HOME);
        assertTrue(shown(main, "FRAGMENT_HOME").isVisible());

        ShiftManager.startShift(1);
        waitUntil(() -> item(main.navigationPanel, MainNavigationPanel.ORDERS).isEnabled());
        // The same tap, once a shift has started and Orders is enabled, selects Orders and shows
        // its fragment.
        touch(main.navigationPanel.getChildAt(0), 2, 2);
        assertTrue(shown(main, MainActivity.TAG_ORDER_HOME).isVisible());
        assertEquals(MainNavigationPanel.ORDERS, main.navigationPanel.getSelectedItem());
    }

    @Test
    public void homeShowsStartShiftThenBlockFromServer() throws InterruptedException {
        main = dispatch.launchLoggedIn();
        waitUntil(() -> homeChild(main, "TAG_START_SHIFT") != null);
        TextView button = homeChild(main, "TAG_START_SHIFT").getView().findViewById(R.id.button);
        // The spaces around the button's text are part of the expected string.
        assertEquals(" Начать смену ", button.getText().toString());
        dispatch.command("block 101 600");
        waitUntil(() -> homeChild(main, "TAG_BLOCK") != null);
        TextView text = homeChild(main, "TAG_BLOCK").getView().findViewById(R.id.tv_text);
        assertTrue(text.getText().toString().startsWith("Блокировка ещё "));
        // While the block is shown, the home panel is hidden but keeps its place in the layout
        // (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, homePanel().getVisibility());
        // the time left counts down each second
        String left = text.getText().toString();
        // Both real time and the Robolectric clock move on by about a second, so the countdown
        // ticks whichever clock it reads.
        Thread.sleep(1100);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idle();
        assertNotEquals(left, ((TextView) homeChild(main, "TAG_BLOCK").getView().findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void parkingButtonsShowOrdersCarsAndQueue() {
        for (int id = 4; id <= 25; id++) // 25 parkings: three pages
            dispatch.server.state().getAsJsonArray("parkings").add(JsonParser.parseString("{\"id\": " + id + ", \"name\": \"P" + id + "\", \"queue\": []}"));
        onShift();
        assertEquals("1/1", parkText(parkButton(0), R.color.yellow_button));
        assertEquals("1/0", parkText(parkButton(1), R.color.green_button));
        dispatch.command("park 101 3");
        // The park command makes parking 3 the current one, and its button then changes its text
        // and turns blue.
        waitUntil(() -> Core.getCurrentParkingId() == 3);
        idle();
        assertEquals("1#0/1", parkText(parkButton(2), R.color.blue_button));
        // paged to the last page and back: the buttons of the two pages held, no more
        ViewPager pager = homeChild(main, "FRAGMENT_PARK").getView().findViewById(R.id.park_pager);
        pager.setCurrentItem(2, false);
        idle();
        pager.setCurrentItem(0, false);
        idle();
        // After paging to the last page and back, 24 buttons are held, the worth of two pages, so
        // the third page's buttons were dropped and not left in the list.
        assertEquals(24, ((ParkingAdapter) pager.getAdapter()).getParkButtonsList().size());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // parking 1's button (its page was made again, so its place in the list moved)
        ((ParkingAdapter) pager.getAdapter()).getParkButtonsList().stream().filter(b -> b.getParkingItem().id == 1).findFirst().get().performClick();
        idle();
        assertTrue(shown(main, "FRAGMENT_PARK_ORDER_LIST").isVisible());
    }

    @Test
    public void freeAndPriorOpenTheirListsWithBadges() {
        onShift();
        // The free-order counter is the textCounter inside the first child of the home panel's
        // second cell.
        TextView freeBadge = ((ViewGroup) homePanel().getChildAt(1)).getChildAt(0).findViewById(R.id.textCounter);
        waitUntil(() -> freeBadge.getVisibility() == View.VISIBLE);
        assertEquals("5", freeBadge.getText().toString());
        tap(homePanel(), HomeNavigationPanel.FREE);
        assertTrue(homeChild(main, "FRAGMENT_ORDER_LIST_FREE").isVisible());
        tap(homePanel(), HomeNavigationPanel.PRIOR);
        assertTrue(homeChild(main, "FRAGMENT_ORDER_LIST_PRIOR").isVisible());
        // Home left for More: its panel is gone and no longer follows the count
        tap(main.navigationPanel, MainNavigationPanel.MENU);
        dispatch.command("offer 1001 101");
        // The offer takes one of the five free orders from the list, leaving four, yet the badge
        // of the left Home screen keeps showing 5.
        waitUntil(() -> Orders.getList(Orders.FREE).size() == 4);
        idle();
        assertEquals("5", freeBadge.getText().toString());
    }

    @Test
    public void crewsAtParkingListedAndOpenChat() {
        // Driver messages are enabled in the server's settings before login, and the crew row's
        // click is then expected to open the personal-messages screen.
        dispatch.server.state().getAsJsonObject("settings").addProperty("driver_messages", true);
        onShift();
        // A long click on the first parking button starts the crews list for that parking.
        parkButton(0).performLongClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        CrewsListAct crews = Robolectric.buildActivity(CrewsListAct.class, intent).setup().get();
        ListView list = crews.findViewById(R.id.linearLayout);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1. 23 Петров Сергей, Skoda Octavia", ((TextView) row.findViewById(R.id.text)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals(PersonalMessagesAct.class.getName(), Shadows.shadowOf(crews).getNextStartedActivity().getComponent().getClassName());

        // the list as a fragment, paused and resumed (the screen off and on), still follows the parking
        CrewsListFragment fragment = new CrewsListFragment();
        // commitNow adds the fragment at once, so its view exists for the checks below.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The main activity's controller is paused and resumed while the fragment is attached.
        dispatch.controller.pause().resume();
        // After the server's park command for login 102, the fragment is expected to show its
        // no-data view.
        dispatch.command("park 102 0");
        waitUntil(() -> {
            idle(1000);
            return fragment.getView().findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void alarmFromHomeAndCameraKeyReachesDispatcher() {
        onShift();
        tap(homePanel(), HomeNavigationPanel.ALARM);
        waitUntil(() -> dispatch.server.state().has("alarms"));
        main.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        waitUntil(() -> dispatch.server.state().getAsJsonArray("alarms").size() == 2);
        // The camera key raises a second alarm, and the first one is recorded under login 101.
        assertEquals("101", dispatch.server.state().getAsJsonArray("alarms").get(0).getAsJsonObject().get("login").getAsString());
    }

    @Test
    public void longPressAlarmOnShiftAtStart() {
        dispatch.server.state().getAsJsonObject("settings").addProperty("use_long_press_alarm", true);
        // The driver already holds shift 1 on the server, so the app opens on the parking screen
        // without startShift being called.
        dispatch.server.state().getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("shift_id", 1);
        main = dispatch.launchLoggedIn();
        waitUntil(() -> homeChild(main, "FRAGMENT_PARK") != null);
        item(homePanel(), HomeNavigationPanel.ALARM).performLongClick();
        waitUntil(() -> dispatch.server.state().has("alarms"));
        // a short tap raises no alarm
        item(homePanel(), HomeNavigationPanel.ALARM).performClick();
        idle();
        // With long-press alarms, a short tap neither selects the alarm item nor sends a second
        // alarm.
        assertEquals(HomeNavigationPanel.PARK, homePanel().getSelectedItem());
        assertEquals(1, dispatch.server.state().getAsJsonArray("alarms").size());
    }

    @Test
    public void toolbarShowsTheTitleItsLayoutGives() {
        // as LayoutInflater builds a screen's toolbar whose layout sets app:title
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.title, "Новости").build();
        CenteredToolbar toolbar = new CenteredToolbar(RuntimeEnvironment.getApplication(), attrs);
        assertEquals("Новости", toolbar.getTitle().toString());
        assertEquals(1, toolbar.getChildCount()); // the centred title alone, not Toolbar's own too
    }

    @Test
    public void bannedAppInstalledShowsAttention() {
        // A package with a launcher activity is installed in the shadow package manager, so a
        // launcher query for its package finds it.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.fakegps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = info.packageName;
        resolve.activityInfo.name = "Main";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, resolve);
        main = dispatch.launchLoggedIn();
        // the location permission's dialog may come first
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Фальшивый GPS"));
        // The banned name is kept with its leading space.
        assertEquals(" Фальшивый GPS", Core.firstBannedApplicationName);
    }

    @Test
    public void menuAndBackKeysAndRecreationOnLanguageChange() {
        main = dispatch.launchLoggedIn();
        // The menu key shows the More screen and highlights only its tab.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
        assertTrue(shown(main, "FRAGMENT_MENU").isVisible());
        assertEquals(MainNavigationPanel.MENU, main.navigationPanel.getSelectedItem());
        assertTrue(lit(main.navigationPanel, MainNavigationPanel.MENU));
        assertFalse(lit(main.navigationPanel, MainNavigationPanel.HOME));
        // Back from More returns to Home.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(shown(main, "FRAGMENT_HOME").isVisible());

        // With the language changed, a pause and resume make the activity finish and start a new
        // MainActivity.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("lang", "en").commit();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(main.isFinishing());
        Intent again = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // the new instance comes and the old one is destroyed: only the new one opens the car choice
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        dispatch.controller.stop().destroy();
        // With the car choice required before a shift, the start-shift click on the new instance
        // hides its navigation panel, while the old instance's panel stays visible.
        PreferenceManager.getDefaultSharedPreferences(fresh).edit().putBoolean("carIdBeforeStart", true).commit();
        waitUntil(() -> homeChild(fresh, "TAG_START_SHIFT") != null);
        homeChild(fresh, "TAG_START_SHIFT").getView().findViewById(R.id.button).performClick();
        waitUntil(() -> fresh.navigationPanel.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.navigationPanel.getVisibility());
    }
}
