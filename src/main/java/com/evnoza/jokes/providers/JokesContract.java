package com.evnoza.jokes.providers;

import android.provider.BaseColumns;

/**
 * Table and column names for per-joke user data: favorite flag and the user's own rating.
 */
public final class JokesContract implements BaseColumns {
    // To prevent someone from accidentally instantiating the contract class,
	// make the constructor private.
    private JokesContract() {}
    // JokesUserData
    public static final String JOKE_UDATA_TABLE_NAME = "jokes_udata";
    public static final String JOKE_UDATA_COLUMN_NAME_ID = "joke_id";
    public static final String JOKE_UDATA_COLUMN_NAME_FAV = "favorite";
    public static final String JOKE_UDATA_COLUMN_NAME_RATING = "rating";
}
