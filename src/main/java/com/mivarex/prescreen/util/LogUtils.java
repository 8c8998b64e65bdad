package com.mivarex.prescreen.util;

import android.util.Log;

/**
 * Log helpers; every message goes to logcat under the caller's tag.
 */
public class LogUtils {

    /**
     * Passes straight to Log.d, so the tag is always the caller's own.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
