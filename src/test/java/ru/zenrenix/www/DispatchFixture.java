package ru.zenrenix.www;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.printer.PrinterManager;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.ui.MainActivity;

/**
 * Shared test fixture (a JUnit rule in a Robolectric test): the dispatch stand-in in-process on a
 * free localhost port, the app's connection settings pointing at it (driver "101", password
 * "1111" from stubs/dispatch/data.json), and the app started as the program starts it.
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
        Field printerManager = PrinterManager.class.getDeclaredField("instance");
        printerManager.setAccessible(true);
        printerManager.set(null, null);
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
            server.stop();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the connection settings as the settings screen does. */
    public void settings(String host, String port, String login, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("host", host).putString("port", port)
                .putString("login", login).putString("password", password).commit();
    }

    /** Starts the connection as the app's service does. */
    public void start() {
        Network.getInstance().start(RuntimeEnvironment.getApplication());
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
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TMService.class), service.get().onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, launcher);
        main = controller.create().start().postCreate(null).resume().get();
        // as on a device, the service's start and then its binding come after the first resume
        // (visible() runs the main looper, where the binding waits)
        Intent started = Shadows.shadowOf(app).getNextStartedService();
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

    /** Starts the connection and waits until it has logged in to the stand-in. */
    public void startLoggedIn() {
        start();
        waitUntil(Core::getSuccessAuth);
    }

    /** Runs an operator command on the stand-in; answers its reply. */
    public String command(String line) {
        return server.command(line);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
