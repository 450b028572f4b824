package bridge.optional.rn;

/**
 * What a module's bundle.json says of it.
 */
public class BundleInfo {
    public String version;
}
