package ru.zenrenix.www;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;

/**
 * Shared test fixture (a JUnit rule in a Robolectric test): the dispatch stand-in in-process on a
 * free localhost port, the app's connection settings pointing at it (driver "101", password
 * "1111" from stubs/dispatch/data.json), and the app started as the program starts it.
 */
public class DispatchFixture extends ExternalResource {
    public DispatchServer server;

    @Override
    protected void before() throws IOException {
        server = new DispatchServer().start("127.0.0.1", 0);
        settings("127.0.0.1", String.valueOf(server.getPort()), "101", "1111");
    }

    @Override
    protected void after() {
        Network.getInstance().stop();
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

    /** Starts the app and waits until it has logged in to the stand-in. */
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
