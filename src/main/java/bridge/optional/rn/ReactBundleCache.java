/*
 * Keeps at most one preloaded React Native manager per module name in a static concurrent map.
 * loadBundle builds a manager for a module, preferring a file bundle over an asset bundle, starts
 * its context in the background and stores it. takeManager later removes the entry and hands the
 * manager to the caller, while destroyBundle removes it and tears it down. An entry therefore
 * lives from loadBundle until one of those two calls.
 */
package bridge.optional.rn;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ReactBundleCache {

    /**
     * Keyed by module name; the map is static, so every ReactBundleCache object shares it.
     */
    private static ConcurrentHashMap<String,ReactBridgeManager.ManagerHolder> managers = new ConcurrentHashMap<>();
    private static ReactBundleCache instance;

    public static ReactBundleCache getInstance(){
        if(null==instance){
            instance = new ReactBundleCache();
        }
        return instance;
    }

    /**
     * Starts loading a module's bundle in the background. Returns true if an entry already exists.
     * Returns false if the module is not available or has no bundle.
     */
    public boolean loadBundle(String module,Activity activity){
        // A module already present is not rebuilt, even if its bundle has changed since it was
        // loaded.
        if (managers.containsKey(module)){
            //already load
            return true;
        }
        boolean isLoadAsset = false;
        if (!RnSettings.isModuleAvailable(module)){
            return false;
        }
        if(!ReactBridgeManager.hasFileBundle(module)){
            if(!ReactBridgeManager.hasAssetBundle(RnConfig.getInstance().getContext(),module)){
                return false;
            }else{
                isLoadAsset = true;
            }
        }
        // Paths follow the same layout as ReactBridgeManager: for module home,
        // react/home/home.bundle in assets or <rootPath>/<bundleFolder>/home/home.bundle on disk.
        String bundle = "";
        if(isLoadAsset){
            bundle = "react"+File.separator+module+File.separator+module+".bundle";
        }else{
            bundle = RnSettings.rootPath+File.separator+RnSettings.bundleFolder+File.separator+module+File.separator+module+".bundle";
        }
        if(TextUtils.isEmpty(bundle)){
            return false;
        }
        ReactInstanceManagerBuilder builder = null;
        if(!isLoadAsset) {
            builder = ReactInstanceManager.builder()
                    .setApplication(activity.getApplication())
                    .setJSBundleFile(bundle)
                    .setJSMainModulePath("index")
                    .addPackage(new BundlePackage())
                    .addPackage(new ConfigPackage())
                    .addPackage(new MainReactPackage())
                    .addPackage(new UtilPackage());
            if(RnConfig.getInstance().getReactPackage()!=null){
                builder.addPackage(RnConfig.getInstance().getReactPackage());
            }
        } else{
            builder = ReactInstanceManager.builder()
                    .setApplication(activity.getApplication())
                    .setBundleAssetName(bundle)
                    .setJSMainModulePath("index")
                    .addPackage(new BundlePackage())
                    .addPackage(new ConfigPackage())
                    .addPackage(new MainReactPackage())
                    .addPackage(new UtilPackage());
            if(RnConfig.getInstance().getReactPackage()!=null){
                builder.addPackage(RnConfig.getInstance().getReactPackage());
            }
        }
        // appName is set to the module name. The version falls back to 0.0 on any exception,
        // including a null BundleInfo whose version field cannot be read.
        HashMap<String,String> map = new HashMap<>();
        map.put("moduleName",module);
        map.put("appName",module);
        String moduleVersion;
        try{
            BundleInfo bundleInfo = BundleInfoReader.read(activity,module,isLoadAsset);
            moduleVersion = bundleInfo.version;
        }catch(Exception e){
            moduleVersion = "0.0";
        }

        map.put("moduleVersion",moduleVersion);
        ModuleErrorHandler exceptionHandler = new ModuleErrorHandler(map);
        // Developer support comes from RnConfig rather than the release flag. The error handler is
        // only stored in the holder and is never set on the builder, and the initial state is
        // BEFORE_RESUME.
        final ReactInstanceManager manager = builder.setUseDeveloperSupport(RnConfig.getInstance().useDeveloperSupport())
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
                .build();
        // Loading starts before the entry is stored, so a caller of takeManager may receive a
        // manager whose context is still being created.
        manager.createReactContextInBackground();
        ReactBridgeManager.ManagerHolder holder = new ReactBridgeManager.ManagerHolder(manager,exceptionHandler);
        managers.put(module,holder);
        return true;
    }

    /**
     * Removes the entry and tears down its manager. onHostDestroy runs before destroy.
     */
    public static void destroyBundle(String module){
        if (managers.containsKey(module)){
            // The holder's manager is dereferenced without a check, so a stored holder is expected
            // to carry a non-null manager.
            ReactBridgeManager.ManagerHolder holder = managers.remove(module);
            if(holder!=null){
                ReactInstanceManager manager = holder.manager;
                manager.onHostDestroy();
                manager.destroy();
            }
        }
    }

    /**
     * One-time handoff: the entry is removed, so ownership of the manager passes to the caller.
     * Returns null if the module was never loaded.
     */
    public ReactInstanceManager takeManager(String module){
        ReactBridgeManager.ManagerHolder holder = managers.remove(module);
        if(holder!=null){
            return holder.manager;
        } else{
            return null;
        }
    }
}
