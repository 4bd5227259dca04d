/*
 * Wraps one private SharedPreferences file and namespaces every key by appending "_" plus a device
 * address, so one file holds settings for many devices. Setters write through apply, and getters
 * fall back to "", 0 or false when the suffixed key is absent.
 */
package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {

    private SharedPreferences sharedPreferences;
    private String fileName;
    /**
     * Key suffix including its leading underscore; every read and write uses it, so changing it
     * retargets all later calls.
     */
    private String deviceAddress;

    SharedPreferenceManager(Context context,String fileName){
        // deviceAddress is still null here, so the suffix starts as "_null" until setDeviceAddress
        // runs.
        deviceAddress = "_"+deviceAddress;
        this.fileName = fileName;
        sharedPreferences = context.getSharedPreferences(fileName,Context.MODE_PRIVATE);
    }

    void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = "_"+deviceAddress;

    }

    protected void setStringData(String key, String value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key+ deviceAddress,value);
        editor.apply();
    }

    String getStringData(String key){

        return sharedPreferences.getString(key+ deviceAddress,"");
    }

    void setIntegerData(String key, int value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key+ deviceAddress,value);
        editor.apply();
    }

    int getIntegerData(String key){
        return  sharedPreferences.getInt(key+ deviceAddress,0);
    }

    /**
     * Works like getIntegerData but lets the caller choose the value returned for a missing key.
     */
    int getIntegerByDefaultValue(String key,int defaultValue){
        return  sharedPreferences.getInt(key+ deviceAddress,defaultValue);
    }

    void setBooleanData(String key, boolean value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key+ deviceAddress,value);
        editor.apply();
    }

    boolean getBooleanData(String key){
        return  sharedPreferences.getBoolean(key+ deviceAddress,false);
    }

    void clearItem(String key){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key+ deviceAddress);
        editor.apply();
    }

    /**
     * Clears the whole file, dropping the keys of every device address.
     */
    public void deleteAllDevices(){
       sharedPreferences.edit().clear().apply();
    }
}
