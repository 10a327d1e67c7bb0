/*
 * Keeps a local SQLite table of the alerts this device has already rated, keyed by the alert's
 * udid together with its datetime, so a second rating can be refused. hasBeenRated and insert form
 * the check-then-record pair, and delete prunes rows below a cut-off.
 */
package com.dalnovan.trafficalert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The alerts that this device has rated: the device id and the alert's datetime.
 */
public class SQLHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "trafficalert.db";
    private static final int DATABASE_VERSION = 1;

    public SQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no unique key, so inserting the same pair twice stores two rows, which
        // hasBeenRated still reads as a single yes.
        db.execSQL("CREATE TABLE rated (udid TEXT NOT NULL, datetime INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean hasBeenRated(String udid, long datetime) {
        // Both columns must match, so the same udid at another datetime reads as unrated.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM rated WHERE udid = ? AND datetime = ?",
                new String[] {udid, String.valueOf(datetime)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void insert(String udid, long datetime) {
        ContentValues values = new ContentValues();
        values.put("udid", udid);
        values.put("datetime", datetime);
        getWritableDatabase().insert("rated", null, values);
    }

    /** Drops the ratings of alerts older than datetime. */
    public void delete(long datetime) {
        // Only strictly older rows go: delete(200) drops a row at 100 but keeps one at 200.
        getWritableDatabase().delete("rated", "datetime < ?", new String[] {String.valueOf(datetime)});
    }

    public void closeDB() {
        close();
    }
}
