package com.example.myapplication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The PassId database that DatabaseCopier copies from the assets; its table Main holds the columns
 * fullname, jop, BankRes, PassId and cid in that order.
 */
public class LocalDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "passid.db";

    public LocalDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables come with the copied file.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the copied database; the caller closes it. */
    public SQLiteDatabase openDatabase() {
        return getReadableDatabase();
    }
}
