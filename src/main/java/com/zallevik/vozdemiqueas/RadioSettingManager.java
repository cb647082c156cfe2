/*
 * Keeps the sleep timer's minutes in the private radio_settings preferences: getSleepMode returns
 * 0 until something is stored, and setSleepMode writes in the background with apply().
 */
package com.zallevik.vozdemiqueas;

import android.content.Context;

/** The sleep timer's time in minutes, 0 meaning off. */
public class RadioSettingManager {
    private static final String PREFS = "radio_settings";
    private static final String SLEEP_MODE = "sleep_mode";

    public static int getSleepMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(SLEEP_MODE, 0);
    }

    public static void setSleepMode(Context context, int minutes) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(SLEEP_MODE, minutes).apply();
    }
}
