/*
 * Static wrappers over android.util.Log. The two-argument forms pass the caller's tag through, and
 * the one-argument forms log under the fixed tag below. Every call goes straight to Log, whatever
 * the value of isDebug.
 */
package rallatra.topband.lib_ble.utils;

import android.util.Log;

public class LogHelper {
    /**
     * No method consults it, so every call logs regardless.
     */
    public static final boolean isDebug = true;
    /**
     * Tag used by the one-argument overloads.
     */
    private static final String TAG = "tag";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

}
