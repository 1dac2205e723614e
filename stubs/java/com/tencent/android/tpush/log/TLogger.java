package com.tencent.android.tpush.log;

import android.util.Log;

/**
 * Stand-in for the push SDK's logger, which can't be had: it writes to the Android log.
 */
public class TLogger {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
