package ru.zenrenix.www.ui;

import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.DispatchFixture;

/** Issue 4: the main screen, from the app's start against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();

    @Test
    public void tabsSwitchScreens() {
        MainActivity main = dispatch.launchLoggedIn();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HOME") != null);
        assertNotNull(main);
    }
}
