/*
 * Checks when location fixes reach the dispatch server, for both values of the server's
 * "new_coords" setting. Each test launches the logged-in app, sets the server setting, feeds GPS
 * fixes through the shadow location manager, and asks the server through an operator command which
 * latitude it holds.
 */
package ru.zenrenix.www.Location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.fix;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.ServerSettings;

/** The GPS job: fixes from the location service reach the dispatch server by the sending rules. */
@RunWith(RobolectricTestRunner.class)
public class GPSLocationManagerTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();

    @Before
    public void startApp() {
        // Granted before the launch, so the app starts with location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        dispatch.launchLoggedIn();
    }

    private boolean serverHas(String lat) {
        // The "gps 101" command answers what the server holds for driver 101, matched here by its
        // latitude text.
        return dispatch.command("gps 101").contains("\"lat\":" + lat);
    }

    @Test
    public void oldServerGetsAFixEvery15Seconds() throws Exception {
        // With "new_coords" off, a fix is sent at most once every 15 s by the server's clock.
        ServerSettings.set(new JSONObject().put("new_coords", false));
        fix(55.75, 37.61, 0);
        idle(2000);
        waitUntil(() -> serverHas("55.75"));
        fix(55.875, 37.61, 0);
        idle(2000);
        // Two seconds on, the server still has the first fix, not the second.
        assertTrue(serverHas("55.75"));
        // Only the server clock moves ahead; the fixture's after() sets it back to the device's
        // time.
        Core.setServerTime(System.currentTimeMillis() + 15000); // 15 s later by the server's clock
        idle(1000);
        waitUntil(() -> serverHas("55.875"));
    }

    @Test
    public void newServerGetsATurnAtOnce() throws Exception {
        // With "new_coords" on, a change of course is sent at once.
        ServerSettings.set(new JSONObject().put("new_coords", true));
        fix(55.75, 37.61, 90);
        idle(2000);
        waitUntil(() -> serverHas("55.75"));
        // Barely moved, but turned from 90 to 180 degrees, this fix must reach the server without
        // the 15 s wait.
        fix(55.75006103515625, 37.61, 180);
        idle(2000);
        waitUntil(() -> serverHas("55.75006103515625"));
    }
}
