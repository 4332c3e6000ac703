/*
 * Checks that after login the zones at version 2 and the city boundaries reach the service, and
 * that a ZonesStorage made anew reads the same zones back from what was saved.
 */
package ru.zenrenix.www.Storage.Zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DispatchFixture;

/** The zones job: the server's zones and city boundaries reach the service's storages; zones load back. */
@RunWith(RobolectricTestRunner.class)
public class ZonesStorageTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();

    @Test
    public void zonesFromServerAreKeptAndLoadBack() {
        dispatch.launchLoggedIn();
        waitUntil(() -> Core.getTMService().getZonesStorage().getZonesVersion() == 2);
        assertTrue(Core.getTMService().getCityRanges().hasCities());
        // A fresh instance, so zone 2's name and the cost 1700 for the arguments 2, 1, 5 come from
        // what the service stored.
        ZonesStorage reloaded = new ZonesStorage();
        assertEquals("Аэропорт", reloaded.getZoneById(2).name);
        assertEquals(1700, reloaded.getZonePathCost(2, 1, 5), 0);
    }
}
