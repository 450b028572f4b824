package bridge.optional.rn;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings the app fills before it first calls ReactBridgeManager: where downloaded bundles live
 * (rootPath/bundleFolder/<module>/<module>.bundle), whether this is a release build, and which
 * modules it has made available.
 */
public class RnSettings {
    public static String rootPath;
    public static String bundleFolder;
    public static boolean isRelease;
    public static final Set<String> availableModules = new HashSet<>();

    public static boolean isModuleAvailable(String name){
        return availableModules.contains(name);
    }
}
