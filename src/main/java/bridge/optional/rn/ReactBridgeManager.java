/*
 * Builds and hands out React Native instance managers that run bundles either from the app's
 * assets (MODE_ASSET) or from files under RnSettings.rootPath (MODE_FILE). preload builds a
 * manager for the shared common bundle and keeps it in one static slot per mode, takeCachedManager
 * hands that holder over once and clears the slot, and getManager builds a fresh one on every
 * call. reloadBundle injects a module's bundle into a running instance and tells JS about it.
 * getManagerForActivity builds a per-module manager tied to an activity, and every result is
 * wrapped in a ManagerHolder that pairs the manager with its error handler.
 */
package bridge.optional.rn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeUtil;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ReactBridgeManager {
    public static final String TAG = "BRN";

    public static final int MODE_ASSET = 0;

    public static final int MODE_FILE = 1;

    /**
     * Relative to the assets root, so it names react/common/common.bundle inside the app's assets.
     */
    private static final String COMMON_ASSET_BUNDLE_PATH = "react"+ File.separator+"common"+File.separator+"common.bundle";

    /**
     * Computed once when the class is initialized, so later changes to RnSettings.rootPath or
     * bundleFolder do not reach this path, while the per-module paths below are rebuilt on each
     * call.
     */
    private static final String COMMON_FILE_BUNDLE_PATH = RnSettings.rootPath+File.separator+RnSettings.bundleFolder+File.separator+"common"+File.separator+"common.bundle";

    private static ReactBridgeManager instance;

    /**
     * Holder built by preload for MODE_ASSET, and likewise the next field for MODE_FILE; each is
     * null until preload succeeds and again after takeCachedManager hands it out.
     */
    private static ManagerHolder cachedAssetHolder;

    private static ManagerHolder cachedFileHolder;

    /**
     * Lazily creates the object on first call; the static members of this class never read it.
     */
    public static ReactBridgeManager getInstance(){
        if(instance==null){
            instance = new ReactBridgeManager();
        }
        return instance;
    }

    /**
     * Shared by getManager and preload. With useCache true, an existing holder for the mode is
     * returned as is and a newly built one is stored; with false the cache is neither read nor
     * written. Returns null after calling onBundleMissing when the common bundle is absent.
     */
    private static ManagerHolder createManager(Application application,
                                           int mode,
                                           boolean useCache,
                                           final LoadCallback callback){
        ReactInstanceManagerBuilder builder = null;
        if (mode== MODE_ASSET){
            // The cache is checked before the bundle, so a cached holder is returned even if the
            // bundle has since been removed.
            if (cachedAssetHolder!= null && useCache) {
                return cachedAssetHolder;
            }
            // react/common/common.bundle
            boolean hasBundle = hasAssetBundle(application.getApplicationContext(),"common");
            if(!hasBundle){
                if (callback!=null){
                    callback.onBundleMissing();
                }
                return null;
            }
            builder = ReactInstanceManager.builder()
                    .setApplication(application)
                    .setBundleAssetName(COMMON_ASSET_BUNDLE_PATH)
                    .setJSMainModulePath("index")
                    .addPackage(new BundlePackage())
                    .addPackage(new ConfigPackage())
                    .addPackage(new MainReactPackage())
                    .addPackage(new UtilPackage());
        } else if(mode==MODE_FILE){
            if (cachedFileHolder!= null && useCache) {
                return cachedFileHolder;
            }
            boolean hasBundle = hasFileBundle("common");
            if (!hasBundle){
                if (callback!=null){
                    callback.onBundleMissing();
                }
                return null;
            }
            builder = ReactInstanceManager.builder()
                    .setApplication(application)
                    .setJSBundleFile(COMMON_FILE_BUNDLE_PATH)
                    .setJSMainModulePath("index")
                    .addPackage(new BundlePackage())
                    .addPackage(new ConfigPackage())
                    .addPackage(new MainReactPackage())
                    .addPackage(new UtilPackage());
        }
        // The custom package from RnConfig, when set, is added after the four built-in packages in
        // either mode.
        final ReactPackage customPackage = RnConfig.getInstance().getReactPackage();
        if(customPackage!=null){
            builder.addPackage(customPackage);
        }
        // Fixed metadata for the common bundle: its version is always 0.0 here, whereas
        // buildManager reads it from BundleInfo.
        HashMap<String,String> map = new HashMap<>();
        map.put("moduleName","common");
        map.put("appName","common");
        map.put("moduleVersion","0.0");
        ModuleErrorHandler exceptionHandler = new ModuleErrorHandler(map);
        // The handler is installed on the builder only in release builds, but the holder carries
        // it in every build.
        if (RnSettings.isRelease){
            builder.setNativeModuleCallExceptionHandler(exceptionHandler);
        }

        final ReactInstanceManager manager = builder.setUseDeveloperSupport(!RnSettings.isRelease)
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .build();
        // The listener is registered before createReactContextInBackground below, so the callback
        // receives the manager when its context finishes initializing.
        manager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                if (callback!=null){
                    callback.onLoaded(manager);
                }
            }
        });
        // Loading starts immediately, so the returned holder may not have a ready context yet.
        manager.createReactContextInBackground();
        ManagerHolder holder = new ManagerHolder(manager,exceptionHandler);
        // This step is reached with useCache only when the slot for the mode was empty, so no
        // stored holder is overwritten.
        if (useCache){
            if (mode==MODE_ASSET){
                cachedAssetHolder = holder;
            } else if(mode==MODE_FILE){
                cachedFileHolder = holder;
            }
        }
        return holder;
    }

    /**
     * Always builds a new manager, bypassing the preload slots entirely.
     */
    public static ManagerHolder getManager(Application application,
                                           int mode,
                                           final LoadCallback callback){
        return createManager(application,mode,false,callback);
    }

    /**
     * Warms the slot for a mode and discards the result; a call while the slot is already filled
     * does nothing.
     */
    public static void preload(Application application,
                               int mode){
        createManager(application,mode,true,null);
    }

    /**
     * Hands out the preloaded holder at most once: the slot is cleared on success, so later calls
     * return null until preload runs again. The application argument is not used.
     */
    public static ManagerHolder takeCachedManager(Application application,int mode){
        ManagerHolder holder;
        if (mode == MODE_ASSET) {
            holder = cachedAssetHolder;
        } else if (mode == MODE_FILE) {
            holder = cachedFileHolder;
        } else {
            return null;
        }
        if (holder == null) {
            return null;
        }

        // A holder whose manager has not begun creating its context stays in the slot, and null is
        // returned.
        if (holder.manager == null || !holder.manager.hasStartedCreatingInitialContext()) {
            return null;
        }
        if (mode == MODE_ASSET) {
            cachedAssetHolder = null;
        } else if(mode==MODE_FILE){
            cachedFileHolder = null;
        }
        return holder;
    }

    /**
     * Loads a module bundle into an existing instance and tells JS about it. A source URL under
     * /data leads to the file branch below, and any other source leads to the asset branch.
     * Returns false when there is no current context or the module bundle is missing.
     */
    public static boolean reloadBundle(ReactInstanceManager manager,
                                       String moduleName,
                                       Context context){
        // Without a current context there is nothing to load into, so this returns false before
        // any bundle check.
        final CatalystInstance catalystInstance = getCatalystInstance(manager);
        if(catalystInstance==null){
            return false;
        }
        final String url = catalystInstance.getSourceURL();
        int mode;
        if(url.startsWith("/data")){
            if (!hasFileBundle(moduleName)){
                return false;
            }
            mode = MODE_FILE;
        }else{
            if (!hasAssetBundle(context,moduleName)){
                return false;
            }
            mode = MODE_ASSET;
        }
        // For module home, the asset branch loads and announces react/home/home.bundle. The file
        // branch loads <rootPath>/<bundleFolder>/home/home.bundle but announces the directory
        // <rootPath>/<bundleFolder>/home.
        if(mode==MODE_ASSET){
            String path = "react"+File.separator+moduleName+ File.separator+moduleName+".bundle";
            loadAssetScript(context,catalystInstance,path,false);
            emitBundleChanged(manager.getCurrentReactContext(),path);
        }else{
            String path = RnSettings.rootPath+File.separator+RnSettings.bundleFolder+File.separator+moduleName+File.separator+moduleName+".bundle";
            // The file path doubles as the source URL, and the load is requested with
            // synchronously set to false.
            loadFileScript(path,catalystInstance,path,false);
            emitBundleChanged(manager.getCurrentReactContext(),RnSettings.rootPath+File.separator+RnSettings.bundleFolder+File.separator+moduleName);
        }
        return true;
    }

    /**
     * Emits the event sm-bundle-changed with the given URI through the device event emitter;
     * reactContext is dereferenced, so it must not be null.
     */
    public static void emitBundleChanged(ReactContext reactContext,
                                         String bundleUri){
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("sm-bundle-changed", bundleUri);
    }

    private static void loadAssetScript(Context context,
                                   CatalystInstance catalystInstance,
                                   String assetUrl,
                                   boolean synchronously){
        BridgeUtil.loadScriptFromAsset(context,catalystInstance,assetUrl,synchronously);
    }

    private static void loadFileScript(String fileUrl,
                                       CatalystInstance catalystInstance,
                                       String sourceUrl,
                                       boolean synchronously){
        BridgeUtil.loadScriptFromFile(fileUrl,catalystInstance,sourceUrl,synchronously);
    }

    @Nullable
    public static CatalystInstance getCatalystInstance(ReactInstanceManager manager){
        if(manager==null){
            RnLog.log(TAG,"manager is null!!");
            return null;
        }
        final ReactContext context = manager.getCurrentReactContext();
        if(context==null){
            RnLog.log(TAG,"context is null!!");
            return null;
        }
        return context.getCatalystInstance();
    }

    /**
     * Checks for <rootPath>/<bundleFolder>/<module>/<module>.bundle on disk. Only a null name is
     * rejected up front.
     */
    public static boolean hasFileBundle(String moduleName){
        if(moduleName==null){
            return false;
        }
        String path = RnSettings.rootPath+File.separator+RnSettings.bundleFolder+File.separator+moduleName+File.separator+moduleName+".bundle";
        File file = new File(path);
        return file.exists();
    }

    /**
     * Lists the assets under react/<module> and looks for an exact <module>.bundle entry. An empty
     * name, an empty directory and an IOException all give false.
     */
    public static boolean hasAssetBundle(Context context,String moduleName){
        if(TextUtils.isEmpty(moduleName)){
            return false;
        }
        try {
            final String[] list = context.getResources().getAssets().list("react"+File.separator+moduleName);
            if (list.length<=0){
                return false;
            }
            for (String fileName : list) {
                if ((moduleName + ".bundle").equals(fileName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * Same listing as hasAssetBundle, but it looks for a bundle.json entry instead.
     */
    public static boolean hasBundleJson(Context context,String moduleName){
        if(TextUtils.isEmpty(moduleName)){
            return false;
        }
        try {
            final String[] list = context.getResources().getAssets().list("react"+File.separator+moduleName);
            if (list.length<=0){
                return false;
            }
            for (String fileName : list) {
                if ("bundle.json".equals(fileName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * A file bundle wins over an asset bundle. When neither exists, release builds return null,
     * while other builds still take the file path. The returned manager has not started creating
     * its context.
     */
    public static ManagerHolder getManagerForActivity(final Activity activity,
                                                      final String moduleName,
                                                      String appName){
        boolean isLoadAsset = false;
        if(hasFileBundle(moduleName)){
            isLoadAsset = false;
        }else{
            if(!hasAssetBundle(activity,moduleName)){
                if(RnSettings.isRelease){
                    return null;
                } else{
                    isLoadAsset = false;
                }
            }else{
                isLoadAsset = true;
            }
        }
        return buildManager(activity,isLoadAsset,moduleName,appName);
    }

    /**
     * Chooses setBundleAssetName or setJSBundleFile by isLoadAsset, binds the manager to the
     * activity, and tags its error handler with the module, app and version.
     */
    private static ManagerHolder buildManager(Activity activity,
                                              boolean isLoadAsset,
                                              final String moduleName,
                                              String appName){
        ReactInstanceManagerBuilder builder = null;
        if(isLoadAsset) {
            builder = ReactInstanceManager.builder()
                    .setApplication(activity.getApplication())
                    .setBundleAssetName("react"+File.separator+moduleName+File.separator+moduleName+".bundle")
                    .setJSMainModulePath("index")
                    .setCurrentActivity(activity)
                    .addPackage(new BundlePackage())
                    .addPackage(new ConfigPackage())
                    .addPackage(new MainReactPackage())
                    .addPackage(new UtilPackage());
            if(RnConfig.getInstance().getReactPackage()!=null){
                builder.addPackage(RnConfig.getInstance().getReactPackage());
            }
        } else{
            final String bundle = RnSettings.rootPath+File.separator+RnSettings.bundleFolder+File.separator+moduleName+File.separator+moduleName+".bundle";
            builder = ReactInstanceManager.builder()
                    .setApplication(activity.getApplication())
                    .setJSBundleFile(bundle)
                    .setJSMainModulePath("index")
                    .setCurrentActivity(activity)
                    .addPackage(new BundlePackage())
                    .addPackage(new ConfigPackage())
                    .addPackage(new MainReactPackage())
                    .addPackage(new UtilPackage());
            if(RnConfig.getInstance().getReactPackage()!=null){
                builder.addPackage(RnConfig.getInstance().getReactPackage());
            }
        }
        // Any exception from the reader, or a null result, leads to version 0.0 below.
        BundleInfo bundleInfo = null;
        try{
            bundleInfo = BundleInfoReader.read(activity,moduleName,isLoadAsset);
        }catch(Exception e){
            bundleInfo = null;
        }
        String moduleVersion;
        if(bundleInfo!=null){
            moduleVersion = bundleInfo.version;
        }else{
            moduleVersion = "0.0";
        }
        HashMap<String,String> map = new HashMap<>();
        map.put("moduleName",moduleName);
        map.put("appName",appName);
        map.put("moduleVersion",moduleVersion);
        ModuleErrorHandler exceptionHandler = new ModuleErrorHandler(map);
        if (RnSettings.isRelease){
            builder.setNativeModuleCallExceptionHandler(exceptionHandler);
        }
        final ReactInstanceManager manager = builder.setUseDeveloperSupport(!RnSettings.isRelease)
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .build();
        return new ManagerHolder(manager,exceptionHandler);
    }

    public static class ManagerHolder {

        public ReactInstanceManager manager;
        public ModuleErrorHandler exceptionHandler;

        public ManagerHolder(ReactInstanceManager manager,
                             ModuleErrorHandler exceptionHandler) {
            this.manager = manager;
            this.exceptionHandler = exceptionHandler;
        }
    }
}
