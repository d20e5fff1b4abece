/*
 * Persists string key-value pairs in one SQLite table. Each method opens the database, runs one
 * statement and closes it again. put removes the old row before inserting, so a key holds at most
 * one value. onUpgrade drops the table, which discards every stored pair when the version number
 * rises.
 */
package pl.elrivan.cdaplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbDict extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "keyvaluecda.db";
    public static final String TABLE_NAME = "keyvalue";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";

    public DbDict(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (key text primary key, value text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insert(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_KEY, key);
        contentValues.put(COLUMN_VALUE, value);
        // On a primary-key conflict SQLiteDatabase.insert returns -1 instead of throwing, so the
        // new value is dropped silently; put avoids this by deleting first.
        db.insert(TABLE_NAME, null, contentValues);
        db.close();
    }

    public void put(String key, String value) {
        // The two calls are not in one transaction, so a get run between them finds no value.
        this.delete(key);
        this.insert(key, value);
    }

    public String get(String key) {
        SQLiteDatabase db = this.getReadableDatabase();
        String val = null;
        Cursor res = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_KEY + "=?", new String[]{key});
        // A missing key leaves val null, so callers get null rather than an exception.
        if (res.moveToFirst()) {
            val = res.getString(res.getColumnIndex(COLUMN_VALUE));
        }
        res.close();
        db.close();
        return val;
    }

    public Integer delete(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, 0 or 1 because key is the primary key.
        int val = db.delete(TABLE_NAME, COLUMN_KEY + " = ? ", new String[]{key});
        db.close();
        return val;
    }
}
