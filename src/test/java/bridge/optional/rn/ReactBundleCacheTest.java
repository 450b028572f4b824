/*
 * Checks that ReactBundleCache starts a manager only for a module that is listed as available and
 * has a bundle, hands it out once, and replaces it after destroyBundle. It reuses the shared setup
 * and cleanup from ReactBridgeManagerTest.
 */
package bridge.optional.rn;

import android.app.Activity;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.LifecycleState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import static bridge.optional.rn.ReactBridgeManagerTest.catalyst;
import static bridge.optional.rn.ReactBridgeManagerTest.write;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReactBundleCacheTest {
    /**
     * Used only for its setUp, tearDown and static helpers.
     */
    final ReactBridgeManagerTest settings = new ReactBridgeManagerTest();
    final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    final ReactBundleCache cache = ReactBundleCache.getInstance();

    @Before
    public void setUp() {
        settings.setUp();
        RnSettings.availableModules.add("foo");
    }

    @After
    public void tearDown() {
        // Destroys foo before the settings are cleared, so no started manager stays in the static
        // cache.
        ReactBundleCache.destroyBundle("foo");
        RnSettings.availableModules.clear();
        settings.tearDown();
    }

    @Test
    public void loadsTakesOnceAndDestroys() throws Exception {
        // bar is refused twice: first because it is not listed, then because it has no bundle.
        assertFalse(cache.loadBundle("bar", activity));
        RnSettings.availableModules.add("bar");
        assertFalse(cache.loadBundle("bar", activity));

        assertTrue(cache.loadBundle("foo", activity));
        ReactInstanceManager manager = cache.takeManager("foo");
        assertTrue(manager.hasStartedCreatingInitialContext());
        assertEquals("assets://react/foo/foo.bundle", catalyst(manager).getSourceURL());
        assertNull(cache.takeManager("foo"));

        File foo = write("foo/foo.bundle", "foo from disk");
        assertTrue(cache.loadBundle("foo", activity));
        // After the disk copy is gone, loading again still succeeds and the cached manager keeps
        // its file URL, so the earlier manager was kept.
        foo.delete();
        assertTrue(cache.loadBundle("foo", activity));
        // Reads the private static map by reflection, so the manager is seen without being taken.
        Field managers = ReactBundleCache.class.getDeclaredField("managers");
        managers.setAccessible(true);
        manager = ((Map<String, ReactBridgeManager.ManagerHolder>) managers.get(null)).get("foo").manager;
        assertEquals(foo.getPath(), catalyst(manager).getSourceURL());

        ReactBundleCache.destroyBundle("foo");
        // The destroyed manager ends in BEFORE_CREATE and marked destroyed, and the next load
        // builds a different one.
        assertEquals(LifecycleState.BEFORE_CREATE, manager.lifecycleState);
        assertTrue(manager.destroyed);
        assertTrue(cache.loadBundle("foo", activity));
        assertNotSame(manager, cache.takeManager("foo"));
    }

    @Test
    public void keepsLoadedManagerThroughGarbageCollection() {
        assertTrue(cache.loadBundle("foo", activity));
        System.gc();
        assertNotNull(cache.takeManager("foo"));
    }
}
