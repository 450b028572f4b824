package bridge.optional.rn;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;

import java.util.Map;

/**
 * Reports a native error of a module's instance with its metadata (moduleName, appName,
 * moduleVersion) instead of crashing the app.
 */
public class ModuleErrorHandler implements NativeModuleCallExceptionHandler {
    public final Map<String,String> metadata;

    public ModuleErrorHandler(Map<String,String> metadata){
        this.metadata = metadata;
    }

    @Override
    public void handleException(Exception e){
        RnLog.log(ReactBridgeManager.TAG,"native error in "+metadata+": "+e);
    }
}
