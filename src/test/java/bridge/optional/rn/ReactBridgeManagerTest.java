/*
 * Checks under Robolectric how ReactBridgeManager chooses and loads bundles: asset bundles under
 * react/<module>/ in the test assets, and file bundles written under ROOT/bundles/<module>/. Each
 * test sets RnSettings and RnConfig in setUp and wipes ROOT in tearDown, so no written file
 * outlives a test. Results are read from the stub React Native classes: the CatalystInstanceImpl
 * behind a manager's context records its source URL and loaded scripts, ReactContext records JS
 * calls, and the builder's public fields show what a manager was built with. The asset checks
 * depend on the test assets holding the common and foo bundles and foo's bundle.json.
 */
package bridge.optional.rn;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.ReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static bridge.optional.rn.ReactBridgeManager.MODE_ASSET;
import static bridge.optional.rn.ReactBridgeManager.MODE_FILE;
import static org.junit.Assert.*;

/**
 * Robolectric supplies the Application, the Activity, the AssetManager and the ShadowLog read in
 * the release test.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactBridgeManagerTest {
    // A file-sourced instance is told apart by a source URL under /data, as on a device.
    static final String ROOT = "/data/local/tmp/brn-test";
    /**
     * An empty package that the tests look for, by identity, among a builder's packages, to show
     * that the app's own package reaches each manager.
     */
    static final ReactPackage APP_PACKAGE = new ReactPackage() {};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for every test method, so each test gets a freshly created
     * Activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    /**
     * Resets the static settings that every test reads: bundles live under ROOT/bundles, the build
     * is debug, and RnConfig holds the application, APP_PACKAGE and no developer support. These
     * settings are shared statics, so tests that switch isRelease depend on this reset.
     */
    @Before
    public void setUp() {
        RnSettings.rootPath = ROOT;
        RnSettings.bundleFolder = "bundles";
        RnSettings.isRelease = false;
        RnConfig.getInstance().init(app, APP_PACKAGE, false);
    }

    /**
     * Deletes every written bundle, so the file-mode checks in the next test start from an empty
     * disk.
     */
    @After
    public void tearDown() {
        delete(new File(ROOT));
    }

    /**
     * Writes UTF-8 text to ROOT/bundles/<path> after creating the parent folders, and returns the
     * file so a test can compare its getPath() with a source URL; for example, "foo/foo.bundle"
     * gives /data/local/tmp/brn-test/bundles/foo/foo.bundle.
     */
    static File write(String path, String text) throws IOException {
        File file = new File(ROOT + "/bundles/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Deletes depth-first, because File.delete fails on a folder that is not empty; listFiles
     * returns null for a plain file or a missing path, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /**
     * Throws NullPointerException when the manager has no context yet, so call it only after the
     * context has been created.
     */
    static CatalystInstanceImpl catalyst(ReactInstanceManager manager) {
        return (CatalystInstanceImpl) manager.getCurrentReactContext().getCatalystInstance();
    }

    /**
     * The call ReactContext records when the bundle-changed event is emitted: the method name, the
     * event name, then the bundle location.
     */
    static List<Object> bundleChanged(String uri) {
        return Arrays.<Object>asList("emit", "sm-bundle-changed", uri);
    }

    /**
     * Expects preload to leave one cached common manager for each mode, handed out once; the file
     * mode needs common.bundle on disk first.
     */
    @Test
    public void preloadedCommonManagerIsTakenOnce() throws IOException {
        ReactBridgeManager.preload(app, MODE_ASSET);
        ReactBridgeManager.ManagerHolder holder = ReactBridgeManager.takeCachedManager(app, MODE_ASSET);
        assertEquals("assets://react/common/common.bundle", catalyst(holder.manager).getSourceURL());
        // A second take finds nothing, so taking a manager removes it from the cache.
        assertNull(ReactBridgeManager.takeCachedManager(app, MODE_ASSET));

        File common = write("common/common.bundle", "common from disk");
        // The file-mode manager's source URL is the bundle's own path, because file bundles load
        // under their path.
        ReactBridgeManager.preload(app, MODE_FILE);
        holder = ReactBridgeManager.takeCachedManager(app, MODE_FILE);
        assertEquals(common.getPath(), catalyst(holder.manager).getSourceURL());
        assertNull(ReactBridgeManager.takeCachedManager(app, MODE_FILE));
    }

    /**
     * Expects getManager to pass the manager it returns to onLoaded and to leave nothing in the
     * cache. In file mode, with no common.bundle written, it is expected to return null and call
     * onBundleMissing.
     */
    @Test
    public void getManagerCallsBackWhenLoadedOrMissing() {
        // One-element arrays let the anonymous callback store results for the test to read, since
        // captured locals must be effectively final.
        final ReactInstanceManager[] loaded = new ReactInstanceManager[1];
        final boolean[] missing = new boolean[1];
        LoadCallback callback = new LoadCallback() {
            @Override
            public void onBundleMissing() {
                missing[0] = true;
            }

            @Override
            public void onLoaded(ReactInstanceManager manager) {
                loaded[0] = manager;
            }
        };
        ReactBridgeManager.ManagerHolder holder = ReactBridgeManager.getManager(app, MODE_ASSET, callback);
        assertSame(holder.manager, loaded[0]);
        assertTrue(holder.manager.settings.packages.contains(APP_PACKAGE));
        assertNull(ReactBridgeManager.takeCachedManager(app, MODE_ASSET));
        assertFalse(missing[0]);

        // Nothing was written under ROOT, so there is no file-mode common bundle.
        assertNull(ReactBridgeManager.getManager(app, MODE_FILE, callback));
        assertTrue(missing[0]);
    }

    /**
     * Expects hasFileBundle to report foo, which was written to disk, but not common, which exists
     * only in the assets, and to answer false for null rather than throw. Since only foo.bundle is
     * on disk, the true result for hasBundleJson on foo must come from the assets.
     */
    @Test
    public void tellsWhichBundlesAreThere() throws IOException {
        write("foo/foo.bundle", "foo from disk");
        assertTrue(ReactBridgeManager.hasFileBundle("foo"));
        assertFalse(ReactBridgeManager.hasFileBundle("common"));
        assertFalse(ReactBridgeManager.hasFileBundle(null));
        assertTrue(ReactBridgeManager.hasAssetBundle(app, "foo"));
        assertFalse(ReactBridgeManager.hasAssetBundle(app, "bar"));
        assertFalse(ReactBridgeManager.hasAssetBundle(app, ""));
        assertTrue(ReactBridgeManager.hasBundleJson(app, "foo"));
        assertFalse(ReactBridgeManager.hasBundleJson(app, "common"));
    }

    /**
     * In asset mode, reloadBundle is expected to load react/foo/foo.bundle into the running
     * instance and emit sm-bundle-changed with that asset path. In file mode it loads
     * ROOT/bundles/foo/foo.bundle and emits the module folder instead of the file.
     */
    @Test
    public void reloadBundleLoadsModuleOfTheInstancesKindAndTellsJs() throws IOException {
        ReactInstanceManager manager = ReactBridgeManager.getManager(app, MODE_ASSET, null).manager;
        assertTrue(ReactBridgeManager.reloadBundle(manager, "foo", app));
        assertEquals("assets://react/foo/foo.bundle", catalyst(manager).getSourceURL());
        // The trailing newline is part of the asset's text, because the script is read byte for
        // byte.
        assertEquals("foo from assets\n", catalyst(manager).loadedScripts.get("assets://react/foo/foo.bundle"));
        assertEquals(Collections.singletonList(bundleChanged("react/foo/foo.bundle")), manager.getCurrentReactContext().jsCalls);

        // A file-mode manager needs common.bundle on disk before getManager can build it.
        write("common/common.bundle", "common from disk");
        File foo = write("foo/foo.bundle", "foo from disk");
        manager = ReactBridgeManager.getManager(app, MODE_FILE, null).manager;
        assertTrue(ReactBridgeManager.reloadBundle(manager, "foo", app));
        assertEquals(foo.getPath(), catalyst(manager).getSourceURL());
        assertEquals("foo from disk", catalyst(manager).loadedScripts.get(foo.getPath()));
        // Only one call is recorded because this is a new context; the asset manager's call went
        // to that manager's own context.
        assertEquals(Collections.singletonList(bundleChanged(ROOT + "/bundles/foo")), manager.getCurrentReactContext().jsCalls);
    }

    /**
     * Expects reloadBundle to return false, load nothing and emit nothing in three cases: the
     * module has no bundle for the instance's mode, the manager has no context yet, or the manager
     * is null.
     */
    @Test
    public void reloadBundleRefusesWithoutBundleOrContext() throws IOException {
        ReactInstanceManager assetManager = ReactBridgeManager.getManager(app, MODE_ASSET, null).manager;
        assertFalse(ReactBridgeManager.reloadBundle(assetManager, "bar", app));
        write("common/common.bundle", "common from disk");
        ReactInstanceManager fileManager = ReactBridgeManager.getManager(app, MODE_FILE, null).manager;
        // Only common was written to disk, so the file manager refuses foo even though an asset
        // copy exists.
        assertFalse(ReactBridgeManager.reloadBundle(fileManager, "foo", app));
        for (ReactInstanceManager manager : Arrays.asList(assetManager, fileManager)) {
            // Exactly one script is loaded: the common bundle, loaded when the context was
            // created.
            assertEquals(1, catalyst(manager).loadedScripts.size());
            assertTrue(manager.getCurrentReactContext().jsCalls.isEmpty());
        }
        // getManagerForActivity builds a manager without starting its context, so there is nothing
        // to reload into.
        ReactInstanceManager notStarted = ReactBridgeManager.getManagerForActivity(activity, "foo", "app").manager;
        assertFalse(ReactBridgeManager.reloadBundle(notStarted, "foo", app));
        assertNull(notStarted.getCurrentReactContext());
        assertFalse(ReactBridgeManager.reloadBundle(null, "foo", app));
    }

    /**
     * Expects getManagerForActivity to build a manager that has not started, loads the disk bundle
     * when there is one and the asset bundle otherwise, and carries metadata naming the module,
     * the app and the version from bundle.json.
     */
    @Test
    public void activityManagerPrefersFileBundleOverAssetCopy() throws IOException {
        File foo = write("foo/foo.bundle", "foo from disk");
        // A bundle.json that is not JSON, sitting beside the disk bundle, is expected to give
        // moduleVersion 0.0 instead of an error.
        write("foo/bundle.json", "not json");
        ReactBridgeManager.ManagerHolder holder = ReactBridgeManager.getManagerForActivity(activity, "foo", "app");
        assertFalse(holder.manager.hasStartedCreatingInitialContext());
        holder.manager.createReactContextInBackground();
        assertEquals(foo.getPath(), catalyst(holder.manager).getSourceURL());
        assertEquals("0.0", holder.exceptionHandler.metadata.get("moduleVersion"));

        // With the disk copy gone, the manager falls back to the asset bundle, whose bundle.json
        // in the assets gives version 1.2.3.
        delete(new File(ROOT));
        holder = ReactBridgeManager.getManagerForActivity(activity, "foo", "app");
        holder.manager.createReactContextInBackground();
        assertEquals("assets://react/foo/foo.bundle", catalyst(holder.manager).getSourceURL());
        assertTrue(holder.manager.settings.packages.contains(APP_PACKAGE));
        Map<String, String> metadata = new HashMap<>();
        metadata.put("moduleName", "foo");
        metadata.put("appName", "app");
        metadata.put("moduleVersion", "1.2.3");
        assertEquals(metadata, holder.exceptionHandler.metadata);
    }

    /**
     * When bar has no bundle, a release build gets null. A debug build still gets a manager aimed
     * at the file path, with developer support on even though RnConfig was initialised with it
     * off.
     */
    @Test
    public void activityManagerWithoutBundleIsNullInReleaseAndFilePathInDebug() {
        RnSettings.isRelease = true;
        assertNull(ReactBridgeManager.getManagerForActivity(activity, "bar", "app"));

        RnSettings.isRelease = false;
        ReactBridgeManager.ManagerHolder holder = ReactBridgeManager.getManagerForActivity(activity, "bar", "app");
        // The path follows rootPath/bundleFolder/<module>/<module>.bundle, with rootPath ROOT and
        // bundleFolder "bundles".
        assertEquals(ROOT + "/bundles/bar/bar.bundle", holder.manager.settings.jsBundleFile);
        assertTrue(holder.manager.settings.useDeveloperSupport);
        assertEquals("0.0", holder.exceptionHandler.metadata.get("moduleVersion"));
    }

    /**
     * In release, the holder's ModuleErrorHandler is set on the manager, so a bundle that
     * disappears before the context is created gets logged under the tag with its metadata. In
     * debug no handler is set, and the failed load throws.
     */
    @Test
    public void nativeErrorReachesModuleErrorHandlerOnlyInRelease() throws IOException {
        write("foo/bundle.json", "{\"version\":\"2.0\"}");
        File foo = write("foo/foo.bundle", "foo from disk");
        RnSettings.isRelease = true;
        ReactBridgeManager.ManagerHolder holder = ReactBridgeManager.getManagerForActivity(activity, "foo", "app");
        assertSame(holder.exceptionHandler, holder.manager.settings.exceptionHandler);
        // Deleting the bundle after the build makes the file load fail inside
        // createReactContextInBackground.
        foo.delete();
        holder.manager.createReactContextInBackground();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ReactBridgeManager.TAG);
        // The newest entry under the tag is the report; moduleVersion=2.0 comes from the
        // bundle.json written to disk above.
        String report = logs.get(logs.size() - 1).msg;
        assertTrue(report, report.contains("moduleName=foo") && report.contains("appName=app") && report.contains("moduleVersion=2.0"));

        RnSettings.isRelease = false;
        foo = write("foo/foo.bundle", "foo from disk");
        final ReactInstanceManager debug = ReactBridgeManager.getManagerForActivity(activity, "foo", "app").manager;
        assertNull(debug.settings.exceptionHandler);
        foo.delete();
        assertThrows(RuntimeException.class, debug::createReactContextInBackground);
    }
}
