package ru.zenrenix.www;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import media.MediaStoreStandIn;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.printer.PrinterManager;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.PhotoDialogAct;
import ru.zenrenix.www.view.CommonNavigationPanel;

/**
 * Shared test fixture (a JUnit rule in a Robolectric test): the dispatch stand-in in-process on a
 * free localhost port, the app's connection settings pointing at it (driver "101", password
 * "1111" from stubs/dispatch/data.json), and the app started as the program starts it; the
 * steps that tests of several jobs take through the app.
 */
public class DispatchFixture extends ExternalResource {
    public DispatchServer server;
    private MainActivity main;
    /** The launched MainActivity's lifecycle, for a test that leaves it for another screen and comes back. */
    public ActivityController<MainActivity> controller;

    @Override
    protected void before() throws Exception {
        // a new process: Robolectric keeps the app's statics from the test before, and the printer
        // manager takes the printer of this test's settings when it is built
        field(PrinterManager.class, "instance").set(null, null);
        Network.getInstance().stop();
        Core.setAuth(false, "");
        server = new DispatchServer().start("127.0.0.1", 0);
        settings("127.0.0.1", String.valueOf(server.getPort()), "101", "1111");
    }

    @Override
    protected void after() {
        if (Core.getMainActivity() != null)
            Core.exit(main);
        Network.getInstance().stop();
        Core.setServerTime(System.currentTimeMillis()); // the server's clock, sent at login, back to the device's
        try {
            clearServerSettings();
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An app class's private static field, opened (statics outlast a test, not a process). */
    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The server's settings are static: the next test starts, as a new process, with none. */
    public static void clearServerSettings() throws ReflectiveOperationException {
        JSONObject settings = (JSONObject) field(ServerSettings.class, "values").get(null);
        JSONArray keys = settings.names();
        for (int i = 0; keys != null && i < keys.length(); i++)
            settings.remove(keys.optString(i));
    }

    /** Stores the connection settings as the settings screen does. */
    public void settings(String host, String port, String login, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("host", host).putString("port", port)
                .putString("login", login).putString("password", password).commit();
    }

    /**
     * Launches the app as Android does from the launcher: MainActivity, which starts TMService
     * (started and bound; its init() builds the storages) and the connection.
     */
    public MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches the app as Android does with this intent (the launcher's, or a tapped notification's). */
    public MainActivity launch(Intent launcher) {
        Application app = RuntimeEnvironment.getApplication();
        // Android runs the service that the app starts and binds; Robolectric is told which it is
        ServiceController<TMService> service = Robolectric.buildService(TMService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TMService.class), service.get().onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, launcher);
        main = controller.create().start().postCreate(null).resume().get();
        // as on a device, the service's start and then its binding come after the first resume
        // (visible() runs the main looper, where the binding waits)
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null)
            service.withIntent(started).startCommand(0, 1);
        controller.visible();
        waitUntil(() -> Core.getTMService() != null);
        return main;
    }

    /** MainActivity comes to the front again, as when a screen opened over it closes. */
    public void backToMain() {
        controller.pause().stop().restart().start().resume();
    }

    public MainActivity launchLoggedIn() {
        launch();
        waitUntil(Core::getSuccessAuth);
        return main;
    }

    /** Runs an operator command on the stand-in; answers its reply. */
    public String command(String line) {
        return server.command(line);
    }

    /** Runs what waits on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run for a while (timers, drawing). */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void waitToast(int text) {
        waitUntil(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A GPS fix from the location service, a second (its interval) after the one before. */
    public static void fix(double lat, double lon, float bearing) {
        idle(1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setBearing(bearing);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** The screen the app starts (waiting for it), created as Android creates it. */
    public static <T extends Activity> T started(Class<T> type) {
        Intent[] intent = new Intent[1];
        waitUntil(() -> {
            do
                intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent[0] != null && !intent[0].getComponent().getClassName().equals(type.getName()));
            return intent[0] != null;
        });
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** The "More" menu's row whose title starts with the string (a trailing colon dropped). */
    public static View menuRow(int title) {
        MainActivity main = Core.getMainActivity();
        waitUntil(() -> main.findViewById(R.id.menu_profile_panel) != null);
        ViewGroup menu = main.findViewById(R.id.menu_profile_panel);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (text(menu.getChildAt(i), R.id.text).startsWith(main.getString(title).replace(":", "")))
                return menu.getChildAt(i);
        throw new AssertionError("no row " + main.getString(title));
    }

    public static Fragment shown(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A fragment of Home's container, once its view exists. */
    public static Fragment homeChild(MainActivity main, String tag) {
        Fragment home = shown(main, "FRAGMENT_HOME");
        Fragment f = home == null ? null : home.getChildFragmentManager().findFragmentByTag(tag);
        return f != null && f.getView() != null ? f : null;
    }

    /** The button of a navigation panel's item (1..4). */
    public static View item(CommonNavigationPanel panel, int id) {
        return ((ViewGroup) panel.getChildAt(id - 1)).getChildAt(0).findViewById(R.id.buttonCounter);
    }

    /** Whether the panel's item (1..4) is painted as the selected one. */
    public static boolean lit(CommonNavigationPanel panel, int id) {
        return ((TextView) item(panel, id)).getCurrentTextColor() == panel.getContext().getColor(Preferences.getMenuNavActiveButtonColor());
    }

    public static void tap(CommonNavigationPanel panel, int id) {
        item(panel, id).performClick();
        idle();
    }

    /** The view of the fragment under this tag (in the main screen or in the orders tab). */
    public static View view(MainActivity main, String tag) {
        Fragment f = shown(main, tag);
        if (f != null && "FRAGMENT_ORDER_HOME".equals(tag))
            f = f.getChildFragmentManager().findFragmentByTag("ORDER_HOME_CHILD");
        return f == null ? null : f.getView();
    }

    /** Waits until the order screen under this tag offers this action, and presses it. */
    public static void press(MainActivity main, String tag, int action) {
        String label = main.getString(action);
        waitUntil(() -> view(main, tag) != null && view(main, tag).findViewById(R.id.btnAccept) != null
                && text(view(main, tag), R.id.btnAccept).equals(label) && view(main, tag).findViewById(R.id.btnAccept).isShown());
        view(main, tag).findViewById(R.id.btnAccept).performClick();
    }

    /** The photo dialog the opener started, with a photo of size bytes from the camera app (its result stands in for the camera). */
    public static PhotoDialogAct shoot(Activity opener, int size) throws IOException {
        MediaStoreStandIn.install();
        PhotoDialogAct dialog = Robolectric.buildActivity(PhotoDialogAct.class, shadowOf(opener).getNextStartedActivity()).setup().get();
        Intent camera = shadowOf(dialog).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(MediaStoreStandIn.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))) {
            out.write(new byte[size]);
        }
        shadowOf(dialog).receiveResult(camera, Activity.RESULT_OK, null);
        return dialog;
    }
}
