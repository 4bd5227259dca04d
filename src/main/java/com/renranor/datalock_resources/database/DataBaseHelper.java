/*
 * Opens the app's SQLite database through one shared helper and, when the file is first created,
 * builds a single table with an auto-incremented device_id key and a text column for the offline
 * device list. Callers get the helper from getHelper, and Android calls onCreate, onUpgrade and
 * onOpen as the file is created or opened.
 */
package com.renranor.datalock_resources.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static DataBaseHelper instance;
    private static final String DATABASE_NAME = "DatalockBTDb";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_OFFLINE_DEVICE_TABLE = "tbl_offline_device";

    public static final String ID_COLUMN = "id";
    public static final String DEVICE_ID_COLUMN = "device_id";
    public static final String OFFLINE_DEVICE_LIST = "offline_device_list";

    /**
     * Synchronized so two threads calling at once cannot both see null and build separate helpers;
     * later calls return the first instance whatever Context they pass.
     */
    public static synchronized DataBaseHelper getHelper(Context context) {
        if (instance == null)
            instance = new DataBaseHelper(context);
        return instance;
    }

    private DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so editing the schema string has no
        // effect on databases already created.
        db.execSQL(CREATE_OFFLINE_DEVICE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
        }
    }


    /**
     * AUTOINCREMENT gives the first row inserted into a new table device_id 1.
     */
    public static final String CREATE_OFFLINE_DEVICE_TABLE = "CREATE TABLE " + TABLE_OFFLINE_DEVICE_TABLE + "(" +
            DEVICE_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            OFFLINE_DEVICE_LIST + " TEXT" + ")";
}
