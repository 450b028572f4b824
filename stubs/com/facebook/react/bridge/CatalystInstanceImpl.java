// Stand-in for React Native's CatalystInstanceImpl: no JS engine; a load reads the script and keeps it
// in loadedScripts, by source URL. A script that can't be read goes to the exception handler, or is
// thrown when there is none.
package com.facebook.react.bridge;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class CatalystInstanceImpl implements CatalystInstance {
    public final Map<String, String> loadedScripts = new LinkedHashMap<>();
    private final NativeModuleCallExceptionHandler exceptionHandler;
    private String sourceURL;

    public CatalystInstanceImpl(NativeModuleCallExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public String getSourceURL() {
        return sourceURL;
    }

    public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {
        try (InputStream in = assetManager.open(assetURL.substring("assets://".length()))) {
            load(in, assetURL);
        } catch (IOException e) {
            fail(e);
        }
    }

    public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
        try (InputStream in = new FileInputStream(fileName)) {
            load(in, sourceURL);
        } catch (IOException e) {
            fail(e);
        }
    }

    private void load(InputStream in, String url) throws IOException {
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            script.write(buffer, 0, n);
        }
        loadedScripts.put(url, script.toString("UTF-8"));
        sourceURL = url;
    }

    private void fail(IOException e) {
        if (exceptionHandler == null) {
            throw new RuntimeException("Could not load script", e);
        }
        exceptionHandler.handleException(e);
    }
}
