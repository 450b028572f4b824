// Stand-in for React Native's ReactPackage: no native runtime here; the project calls none of its members.
package com.facebook.react;

public interface ReactPackage {
}
