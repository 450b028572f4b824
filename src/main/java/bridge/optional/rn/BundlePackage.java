package bridge.optional.rn;

import com.facebook.react.ReactPackage;

/**
 * Built into every manager; it adds no modules yet.
 */
public class BundlePackage implements ReactPackage {
}
