/*
 * Stores one text value, the offline device list, in tbl_offline_device and reads it back through
 * the database handle inherited from CardDBDAO. OfflineDeviceDataList counts rows first, inserting
 * when the table is empty and otherwise overwriting the row with device_id 1. getOfflineDeviceList
 * returns the text column of the last row read, and two pass-through methods run SQL the caller
 * supplies.
 */
package com.renranor.datalock_resources.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renranor.datalock_resources.utils.AppLog;

public class Database extends CardDBDAO {
    private static final String WHERE_ID_EQUALS = DataBaseHelper.ID_COLUMN
            + " =?";

    public Database(Context context) {
        super(context);
    }


    public void runExactQuery(String query) {
        database.execSQL(query);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor runExactSelectQuery(String selectQuery) {
        return database.rawQuery(selectQuery, null);
    }


    //INSERT OR UPDATE OFFLINE DEVICES
    public long OfflineDeviceDataList(String offlineDeviceList) {
        int storedRowCount = getStoredOfflineDevice();
        ContentValues device_values;
        device_values = new ContentValues();
        if (storedRowCount == 0) {
            AppLog.e("TAG", "OfflineDeviceDataList: if");
            device_values.put(DataBaseHelper.OFFLINE_DEVICE_LIST, offlineDeviceList);
            // insert returns the new row id, 1 for the first row of a new table, or -1 on failure.
            return database.insert(DataBaseHelper.TABLE_OFFLINE_DEVICE_TABLE,null,device_values);
        } else {
            AppLog.e("TAG", "OfflineDeviceDataList: else");
            // Targets device_id 1, the key the first insert receives.
            String query = "UPDATE tbl_offline_device SET offline_device_list= ? WHERE device_id = 1;";
            database.execSQL(query, new Object[]{offlineDeviceList});
            // The update path also returns -1, the same value a failed insert gives.
            return -1;
        }
    }

    //GET OFFLINE DEVICES
    public String getOfflineDeviceList(){
        String offlineData = "";
        // An empty column array selects every column, so index 1 is offline_device_list, after
        // device_id.
        Cursor cursor=database.query(DataBaseHelper.TABLE_OFFLINE_DEVICE_TABLE,new String[]{},null,null,null,null,null);
        // Keeps the text of the last row; an empty table leaves the empty string.
        while (cursor.moveToNext())
        {
            offlineData = cursor.getString(1);
        }
        cursor.close();
        return offlineData;
    }

    public int getStoredOfflineDevice() {
        int count = 0;
        // count(*) yields exactly one row, so the loop reads once.
        Cursor cr = database.rawQuery("select count(*) from tbl_offline_device", null);
        while (cr.moveToNext()) {
            count = cr.getInt(0);
        }
        cr.close();
        return count;
    }
}
