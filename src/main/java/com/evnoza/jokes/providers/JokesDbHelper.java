/*
 * Opens the app's SQLite database and, on first use, creates one table of per-joke user data: the
 * joke id as primary key, a favorite flag and the user's rating.
 */
package com.evnoza.jokes.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JokesDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Jokes.db";

    public JokesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_JOKE_TABLE);
    }
    /**
     * Upgrades do nothing, so raising DATABASE_VERSION alone leaves the existing table unchanged.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Because joke_id is the primary key, the update-then-insert writes elsewhere keep at most one
     * row per joke.
     */
    private static final String SQL_CREATE_JOKE_TABLE =
            "CREATE TABLE " + JokesContract.JOKE_UDATA_TABLE_NAME + " (" +
            JokesContract.JOKE_UDATA_COLUMN_NAME_ID + " INTEGER PRIMARY KEY," +
            JokesContract.JOKE_UDATA_COLUMN_NAME_FAV + " INTEGER," +
            JokesContract.JOKE_UDATA_COLUMN_NAME_RATING + " DECIMAL)";
}
