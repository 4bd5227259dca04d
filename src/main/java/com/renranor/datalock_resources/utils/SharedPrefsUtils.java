package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.renranor.datalock_resources.models.DeviceData;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static helpers over the app's default preferences file. Keys are used exactly as given, with no
 * device suffix. Writes use commit(), which blocks until the data is written and returns whether
 * it succeeded.
 */
public class SharedPrefsUtils {

    public static String getStringPreference(Context context, String key) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings == null) {
            return null;
        }
        // Return a preference value.
        return settings.getString(key, null);
    }

    /**
     * Returns false without writing when the key is null or empty; otherwise returns the result of
     * commit().
     */
    public static boolean setStringPreference(Context context, String key, String value) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Check for a valid key.
        if ((settings == null) || TextUtils.isEmpty(key)) {
            return false;
        }
        // Set a preference value.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static long getLongPreference(Context context, String key) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings == null) {
            return 0;
        }
        // Return a preference value.
        return settings.getLong(key, 0);
    }

    public static boolean setLongPreference(Context context, String key, long value) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Check for a valid key.
        if ((settings == null) || TextUtils.isEmpty(key)) {
            return false;
        }
        // Set a preference value.
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static int getIntPreference(Context context, String key) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings == null) {
            return 0;
        }
        // Return a preference value.
        return settings.getInt(key, 0);
    }

    /**
     * Unlike setIntPreference, this does not reject an empty key.
     */
    public static boolean setCounter(Context context, int value, String key) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings == null) {
            return false;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        return editor.commit();

    }

    public static int getPreviousCounter(Context context, String key) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings == null) {
            return 0;
        }
        return settings.getInt(key, 0);

    }

    public static boolean setIntPreference(Context context, String key, int value) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Check for a valid key.
        if ((settings == null) || TextUtils.isEmpty(key)) {
            return false;
        }
        // Set a preference value.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        return editor.commit();
    }


    /**
     * A missing key reads as true, while a missing preferences object gives false.
     */
    public static boolean getBooleanPreference(Context context, String key) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings == null) {
            return false;
        }
        // Return a preference value.
        return settings.getBoolean(key, true);
    }

    public static boolean setBooleanPreference(Context context, String key, boolean value) {
        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Check for a valid key.
        if ((settings == null) || TextUtils.isEmpty(key)) {
            return false;
        }
        // Set a preference value.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * The whole list is stored as one serialized string under the key. The BluetoothDevice and
     * the GATT table are transient in DeviceData, so the caller's items keep theirs.
     */
    public static boolean setArraylistDevicePreference(Context context, String key, CopyOnWriteArrayList<DeviceData> list) {

        // Get the preferences object.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Check for a valid key.
        if ((settings == null) || TextUtils.isEmpty(key)) {
            return false;
        }
        // Set a preference value.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, ObjectSerializer.serialize(list));
        return editor.commit();
    }


    /**
     * Never returns null. A missing key, a failed deserialization or a null result all yield an
     * empty list.
     */
    public static CopyOnWriteArrayList<DeviceData> getArraylistDevicePreference(Context context, String key, int width) {
        CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            try {
                // The default is an empty list in serialized form, so a missing key goes through
                // the same deserialize path.
                String arrayListString = settings.getString(key, ObjectSerializer.serialize(new CopyOnWriteArrayList<DeviceData>()));
                deviceList = ((CopyOnWriteArrayList<DeviceData>) ObjectSerializer.deserialize(arrayListString));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (deviceList == null) {
                deviceList = new CopyOnWriteArrayList<>();
            }
        }
        // Return a preference value.
        return deviceList;
    }


}
