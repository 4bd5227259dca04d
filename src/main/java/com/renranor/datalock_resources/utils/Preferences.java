package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over one private preferences file, "datalock_preferences". Keys are used exactly
 * as given; callers put the device address (without ':') into the key themselves, as in
 * "STR_REMEMBER_AABBCCDDEEFF". Neither SharedPrefsUtils (default file, null and true defaults) nor
 * SharedPreferenceManager (adds an address suffix to every key) stores keys this way, so this class
 * keeps its own file. Writes use apply(): later reads see the new value at once.
 */
public class Preferences {

    public static final String PREFERENCES_FILE_NAME = "datalock_preferences";

    private Preferences() {
    }

    private static SharedPreferences getPreferences(Context context) {
        AppConstants.rememberContext(context);
        return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Never returns null: a key that was never set, or was set to null, reads as "".
     */
    public static String getString(Context context, String key) {
        String value = getPreferences(context).getString(key, "");
        return value == null ? "" : value;
    }

    /**
     * A key that was never set reads as false.
     */
    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void clearItem(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
