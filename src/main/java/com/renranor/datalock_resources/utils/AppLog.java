package com.renranor.datalock_resources.utils;

import android.util.Log;

import com.renranor.datalock_bt.BuildConfig;

/**
 * Log wrappers that write only in debug builds. In a release build (BuildConfig.DEBUG false)
 * both methods do nothing.
 */
public class AppLog {

    private AppLog() {
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, "" + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, "" + msg);
        }
    }
}
