// Stand-in for React Native's CatalystInstance: the bridge of one running instance.
package com.facebook.react.bridge;

public interface CatalystInstance {
    String getSourceURL();
}
