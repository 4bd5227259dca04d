package com.renranor.datalock_resources.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base class of the database access classes. The constructor opens the shared database for
 * writing, so subclasses can use the database field straight away.
 */
public class CardDBDAO {

    protected SQLiteDatabase database;
    private DataBaseHelper dbHelper;

    public CardDBDAO(Context context) {
        dbHelper = DataBaseHelper.getHelper(context);
        database = dbHelper.getWritableDatabase();
    }
}
