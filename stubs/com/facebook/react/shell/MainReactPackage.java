// Stand-in for React Native's MainReactPackage: the built-in package, with no modules here.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
