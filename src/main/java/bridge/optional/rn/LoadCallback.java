package bridge.optional.rn;

import com.facebook.react.ReactInstanceManager;

/**
 * Told when a manager's context exists, or that its bundle is missing.
 */
public interface LoadCallback {
    void onBundleMissing();

    void onLoaded(ReactInstanceManager manager);
}
