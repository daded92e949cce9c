/*
 * Keeps a queue of scans in its own SQLite file, separate from the PassId database. insertData
 * adds one row per YourDataModel, getRowCount and getAllData read the queue back, and clearAllData
 * empties it. Each call opens the database through SQLiteOpenHelper, so the first call runs
 * onCreate and builds the table.
 */
package com.example.myapplication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of scans waiting for upload, one row per YourDataModel.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "scans.db";
    private static final String TABLE = "scans";

    public DatabaseHelper(Context context) {
        // Version 1 with no cursor factory; onUpgrade is empty, so raising this number would leave
        // the table unchanged.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id only rises, which lets getAllData return rows in the order they
        // were queued by sorting on it.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " barcode TEXT, shift TEXT, checkPeriod TEXT, timestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean insertData(YourDataModel data) {
        ContentValues values = new ContentValues();
        values.put("barcode", data.barcode);
        values.put("shift", data.shift);
        values.put("checkPeriod", data.checkPeriod);
        values.put("timestamp", data.timestamp);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so false means the row
        // was not stored.
        return getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    public int getRowCount() {
        // queryNumEntries returns a long, which this cast narrows to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /** All queued scans, in the order they were queued. */
    public List<YourDataModel> getAllData() {
        List<YourDataModel> list = new ArrayList<>();
        // Closing the cursor is left to try-with-resources; the column indexes 0 to 3 below follow
        // the order of this projection.
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"barcode", "shift", "checkPeriod", "timestamp"},
                null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                list.add(new YourDataModel(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3)));
            }
        }
        return list;
    }

    public void clearAllData() {
        // A null where clause deletes every row, but the AUTOINCREMENT counter is not reset, so
        // new ids keep rising.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
