// Stand-in for the JPush Android SDK (not served by any registry): the push service is not
// rebuilt here; init only records that it ran and logs it.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static final String TAG = "JPush";
    private static boolean debugMode;
    private static boolean initialized;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Runs once per process; later calls do nothing. */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        if (debugMode) {
            Log.d(TAG, "init for " + context.getPackageName() + " (stand-in: no push connection)");
        }
    }
}
