/*
 * Casts a CatalystInstance to CatalystInstanceImpl so that callers can load another script into a
 * running instance, from the assets or from a file.
 */
package com.facebook.react.bridge;

import android.content.Context;

/**
 * Own helper, in React Native's package to reach CatalystInstanceImpl's script loaders.
 */
public class BridgeUtil {
    public static void loadScriptFromAsset(Context context,CatalystInstance catalystInstance,String assetName,boolean loadSynchronously){
        ((CatalystInstanceImpl)catalystInstance).loadScriptFromAssets(context.getAssets(),"assets://"+assetName,loadSynchronously);
    }

    public static void loadScriptFromFile(String fileName,CatalystInstance catalystInstance,String sourceUrl,boolean loadSynchronously){
        ((CatalystInstanceImpl)catalystInstance).loadScriptFromFile(fileName,sourceUrl,loadSynchronously);
    }
}
