/*
 * Checks that the Robolectric runtime creates YecaiApp as the application and that a started
 * HomeActivity shares its singleton state store, has state loaded and reports itself resumed.
 */
package cn.wayecai.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void startsOnTheAppsOwnApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YecaiApp);
        // setup() runs create through resume.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertSame(YecaiApp.instance, home.getApplication());
        assertSame(YecaiApp.instance.stateStore, home.stateStore);
        assertNotNull(home.stateStore.state());
        assertTrue(home.resumed);
    }
}
