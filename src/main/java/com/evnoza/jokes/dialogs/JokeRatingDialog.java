/*
 * Shows a rating bar, and when the user picks a rating it sends the joke id, new rating and
 * previous rating to JokesApiIntentService as a rate action, then dismisses itself. The service
 * answers through a ResultReceiver. On SUCCESS the reply's updated_ratings object supplies the
 * average rating and vote count. The user's own rating is then written to jokes_udata, updating
 * the row if one exists and otherwise inserting it with favorite 0. After any result code the
 * optional listener receives the old, new and average ratings and the votes. The Builder collects
 * the id, initial rating and listener, and applies them through the setters after construction.
 */
package com.evnoza.jokes.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RatingBar;

import com.evnoza.jokes.App;
import com.evnoza.jokes.R;
import com.evnoza.jokes.providers.JokesContract;
import com.evnoza.jokes.services.JokesApiIntentService;
import com.evnoza.jokes.values.JokeInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JokeRatingDialog extends Dialog {
    /**
     * Must be set before the user rates, because the rate request reads it when the bar changes;
     * it defaults to 0.
     */
    long jokeId;
    /**
     * Rating shown when the dialog opened; it is sent as the old rating and passed to the listener
     * as oldRating.
     */
    float jokeRating;
    RatingBar ratingBar;
    OnJokeRatingChangedListener listener;

    public JokeRatingDialog(Context context) {
        this(context, 0.0f);
    }

    public JokeRatingDialog(final Context context, float initialRating) {
        super(context, R.style.AppDialog);
        setContentView(R.layout.dialog_ratejoke);
        jokeRating = initialRating;
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setRating(initialRating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float newJokeRating, boolean fromUser) {
                // Only user changes send a request; the setRating calls from the constructor and
                // setJokeRating report fromUser as false and are ignored.
                if (fromUser) {

                    // Holds the server's updated average and votes. If the result is not SUCCESS,
                    // or the reply lacks updated_ratings or fails to parse, this code never sets
                    // its fields.
                    final JokeInfo newInfo = new JokeInfo();
                    Intent rateIntent = new Intent(context, JokesApiIntentService.class);
                    rateIntent.setAction(JokesApiIntentService.ACTION_RATE);
                    rateIntent.putExtra("id", "" + jokeId); // joke id
                    rateIntent.putExtra("r", "" + newJokeRating); // New Rating
                    rateIntent.putExtra("or", "" + jokeRating); // Old Rating
                    // With no Handler, results are not posted to the main thread, so
                    // onReceiveResult and the listener may run off the UI thread.
                    rateIntent.putExtra(JokesApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            switch (resultCode) {
                                // Only SUCCESS writes the local rating; any other code still
                                // reaches the listener.
                                case JokesApiIntentService.SUCCESS:
                                    String myResult = resultData.getString("response");
                                    try {
                                        JSONObject json = new JSONObject(myResult);
                                        if (json.has("updated_ratings")) {
                                            JSONObject ratingObj = json.getJSONObject("updated_ratings");
                                            // Both values arrive as JSON strings and are parsed
                                            // here; for example, "4.5" becomes 4.5f.
                                            newInfo.votes = Integer.parseInt(ratingObj.getString("votes")); //votes
                                            newInfo.rating = Float.parseFloat(ratingObj.getString("rating")); // rating
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    SQLiteDatabase db = App.getDatabase();
                                    ContentValues values = new ContentValues();
                                    // update rating
                                    values.put(JokesContract.JOKE_UDATA_COLUMN_NAME_RATING, newJokeRating);
                                    String where = JokesContract.JOKE_UDATA_COLUMN_NAME_ID + " = '" + jokeId + "'";
                                    // update returns the number of rows changed, and any count
                                    // other than one falls through to an insert. That count is
                                    // zero for a joke with no row yet.
                                    int updateRow = db.update(JokesContract.JOKE_UDATA_TABLE_NAME, values, where, null);
                                    if (updateRow != 1) {
                                        // insert record
                                        values.put(JokesContract.JOKE_UDATA_COLUMN_NAME_ID, jokeId);
                                        values.put(JokesContract.JOKE_UDATA_COLUMN_NAME_FAV, 0);
                                        db.insert(
                                                JokesContract.JOKE_UDATA_TABLE_NAME,
                                                null,
                                                values
                                        );
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The field is read here rather than the constructor argument, so a
                            // rating later set by setJokeRating is reported as oldRating.
                            if (listener != null)
                                listener.onJokeRatingChanged(JokeRatingDialog.this.jokeRating, newJokeRating, newInfo.rating, newInfo.votes);
                        }
                    });
                    context.startService(rateIntent);
                    // The dialog closes before the reply arrives, so the callback runs after
                    // dismissal and touches only the database and the listener.
                    dismiss();
                }
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setJokeId(long jokeId) {
        this.jokeId = jokeId;
    }

    public void setJokeRating(float rating) {
        this.jokeRating = rating;
        ratingBar.setRating(rating);
    }

    public void setOnJokeRatingChangedListener(OnJokeRatingChangedListener listener) {
        this.listener = listener;
    }

    public static class Builder {
        Context context;
        long jokeId;
        float initialJokeRating;
        OnJokeRatingChangedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setJokeId(long jokeId) {
            this.jokeId = jokeId;
            return this;
        }

        public Builder setInitialJokeRating(float rating) {
            this.initialJokeRating = rating;
            return this;
        }

        public Builder setOnJokeRatingChangedListener(OnJokeRatingChangedListener listener) {
            this.listener = listener;
            return this;
        }

        public JokeRatingDialog create() {
            // The one-argument constructor starts at 0, then setJokeRating replaces both the field
            // and the bar with the builder's initial rating.
            JokeRatingDialog dialog = new JokeRatingDialog(context);
            dialog.setJokeId(jokeId);
            dialog.setJokeRating(initialJokeRating);
            dialog.setOnJokeRatingChangedListener(listener);
            return dialog;
        }

        public void show() {
            JokeRatingDialog dialog = create();
            dialog.show();
        }

        public static Builder from(Context context) {
            return new Builder(context);
        }
    }

    /**
     * averageRating and votes come from the server reply and are filled only when a SUCCESS reply
     * parses.
     */
    public static interface OnJokeRatingChangedListener {
        void onJokeRatingChanged(float oldRating, float newRating, float averageRating, int votes);
    }
}
