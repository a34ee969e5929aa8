// Stand-in for the zeus SDK's log API (com.zeus.log.api.LogUtils, not served here): writes to android.util.Log.
package com.zeus.log.api;

import android.util.Log;

public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
