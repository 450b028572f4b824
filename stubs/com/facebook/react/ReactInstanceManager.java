// Stand-in for React Native's ReactInstanceManager: no JS engine. Creating the context (at once, on the
// caller's thread) loads the builder's bundle into a CatalystInstanceImpl stand-in, an asset bundle
// under the source URL "assets://" + its asset path, a file bundle under its path; listeners then hear
// of the context. What the builder set is readable in the public fields.
package com.facebook.react;

import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    public final ReactInstanceManagerBuilder settings;
    public LifecycleState lifecycleState;
    public boolean destroyed;
    private final List<ReactInstanceEventListener> listeners = new ArrayList<>();
    private boolean startedCreatingContext;
    private ReactContext currentReactContext;

    ReactInstanceManager(ReactInstanceManagerBuilder settings) {
        this.settings = settings;
        this.lifecycleState = settings.initialLifecycleState;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public void createReactContextInBackground() {
        startedCreatingContext = true;
        CatalystInstanceImpl catalystInstance = new CatalystInstanceImpl(settings.exceptionHandler);
        if (settings.jsBundleFile != null) {
            catalystInstance.loadScriptFromFile(settings.jsBundleFile, settings.jsBundleFile, false);
        } else {
            catalystInstance.loadScriptFromAssets(settings.application.getAssets(), "assets://" + settings.bundleAssetName, false);
        }
        currentReactContext = new ReactContext(catalystInstance);
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(currentReactContext);
        }
    }

    public boolean hasStartedCreatingInitialContext() {
        return startedCreatingContext;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostDestroy() {
        lifecycleState = LifecycleState.BEFORE_CREATE;
    }

    public void destroy() {
        destroyed = true;
        currentReactContext = null;
    }
}
