package com.camera.utils;

import android.os.SystemClock;

import com.renretia.camManager.CameraContants;

public class CommonUtils {

    private static final long FAST_CLICK_MS = 1000;
    private static long lastClickTime = -FAST_CLICK_MS;

    /**
     * True for a click less than a second after the last one that counted.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < FAST_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static String formatNum(int num) {
        return CameraContants.formatNum(num);
    }
}
