/*
 * Records a joke's favorite state locally in jokes_udata and reports it to the server through
 * JokesApiIntentService. The JokeInfo overload also logs a Favorite or Un-Favorite event to Flurry
 * when that is enabled. The local row is updated if present and otherwise inserted with a rating
 * of 0.
 */
package com.evnoza.jokes.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.flurry.android.FlurryAgent;
import com.evnoza.jokes.App;
import com.evnoza.jokes.providers.JokesContract;
import com.evnoza.jokes.services.JokesApiIntentService;
import com.evnoza.jokes.values.JokeInfo;

import java.util.HashMap;
import java.util.Map;

public class UserDataHelper {
    public static void setFavorite(Context context, JokeInfo jokeInfo) {
        // favorite is compared to 1, so any other value is stored as not favorite. However, only 0
        // logs Un-Favorite, and other values log nothing.
        setFavorite(context, jokeInfo.id, jokeInfo.favorite == 1);

        if (App.Config.isFlurryEnabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Joke Id", String.valueOf(jokeInfo.id));
            params.put("Joke Name", String.valueOf(jokeInfo.title));
            if (jokeInfo.favorite == 1) {
                FlurryAgent.logEvent("Favorite", params);
            } else if (jokeInfo.favorite == 0) {
                FlurryAgent.logEvent("Un-Favorite", params);
            }
        }
    }

    public static void setFavorite(Context context, long jokeId, boolean favorized) {

        SQLiteDatabase db = App.getDatabase();
        ContentValues values = new ContentValues();
        // Favorite
        values.put(JokesContract.JOKE_UDATA_COLUMN_NAME_FAV, favorized);
        String where = JokesContract.JOKE_UDATA_COLUMN_NAME_ID + " = '" + jokeId + "'";
        int updateRow = db.update(JokesContract.JOKE_UDATA_TABLE_NAME, values, where, null);
        if (updateRow != 1) {
            // insert record
            values.put(JokesContract.JOKE_UDATA_COLUMN_NAME_ID, jokeId);
            values.put(JokesContract.JOKE_UDATA_COLUMN_NAME_RATING, 0.0);
            db.insert(
                    JokesContract.JOKE_UDATA_TABLE_NAME,
                    null,
                    values
            );
        }

        // The server request is sent whether or not the local write changed a row.
        Intent favIntent = new Intent(context, JokesApiIntentService.class);
        favIntent.setAction(JokesApiIntentService.ACTION_FAV);
        favIntent.putExtra("id", "" + jokeId); // joke id
        favIntent.putExtra("act", favorized ? "on" : "off"); // Favorite Action
        context.startService(favIntent);
    }
}
