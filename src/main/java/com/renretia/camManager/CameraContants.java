package com.renretia.camManager;

import android.content.Context;
import android.provider.Settings;

/**
 * Values shared by the camera manager: the phone's id for push registration and the camera's
 * time zone code.
 */
public class CameraContants {

    /**
     * The phone's id sent with the push registration. Apps may no longer read the IMEI, so the
     * Android id stands in for it.
     */
    public static String getIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The camera's tz is its offset in seconds west of GMT, so -28800 is "GMT+08:00".
     */
    public static String getTimeZone(int tz) {
        int east = -tz;
        char sign = east < 0 ? '-' : '+';
        east = Math.abs(east);
        return "GMT" + sign + formatNum(east / 3600) + ":" + formatNum(east % 3600 / 60);
    }

    /**
     * Two digits at least: 5 becomes "05", 12 stays "12".
     */
    public static String formatNum(int num) {
        return String.format("%02d", num);
    }
}
