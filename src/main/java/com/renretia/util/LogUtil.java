/*
 * Writes debug lines to logcat under the single tag IPCamera.
 */
package com.renretia.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "IPCamera";

    public static void printLog(String msg) {
        Log.d(TAG, msg);
    }
}
