/*
 * Reads ints from the app-private preferences file camera_settings. A key that is not present
 * returns defValue.
 */
package com.renretia.util;

import android.content.Context;

/**
 * The app's saved settings.
 */
public class PreferencesUtil {

    private static final String NAME = "camera_settings";

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }
}
