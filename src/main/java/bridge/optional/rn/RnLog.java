/*
 * Writes a tagged message to Android's debug log through Log.d.
 */
package bridge.optional.rn;

import android.util.Log;

public class RnLog {
    public static void log(String tag,String msg){
        Log.d(tag,msg);
    }
}
