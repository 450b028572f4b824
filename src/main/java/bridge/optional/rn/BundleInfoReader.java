/*
 * Reads a module's bundle.json from the APK assets or from the downloaded bundles folder, and
 * returns a BundleInfo holding only its version string.
 */
package bridge.optional.rn;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads the bundle.json beside a module's bundle: react/<module>/bundle.json in the assets, or
 * rootPath/bundleFolder/<module>/bundle.json. A missing or unreadable one throws.
 */
public class BundleInfoReader {
    public static BundleInfo read(Context context,String moduleName,boolean isLoadAsset) throws IOException, JSONException {
        String json;
        // Try-with-resources closes either stream once the text is read; a missing asset or file
        // throws an IOException to the caller.
        try (InputStream in = isLoadAsset
                ? context.getAssets().open("react"+File.separator+moduleName+File.separator+"bundle.json")
                : new FileInputStream(RnSettings.rootPath+File.separator+RnSettings.bundleFolder+File.separator+moduleName+File.separator+"bundle.json")) {
            // The \A pattern matches only at the start of input, so next() returns the whole
            // stream as one token.
            json = new Scanner(in,"UTF-8").useDelimiter("\\A").next();
        }
        BundleInfo info = new BundleInfo();
        // Throws JSONException when the text is not a JSON object or has no "version" key.
        info.version = new JSONObject(json).getString("version");
        return info;
    }
}
