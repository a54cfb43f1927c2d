/*
 * Shows the app's home screen: one random joke with its rating and a list of joke categories, both
 * fetched in a single request through an intent service. onCreate sets up views that stay hidden,
 * the ad, the review prompt and the action-bar list navigation, and then calls getData. getData
 * starts the service with a ResultReceiver that parses the JSON response into this activity's
 * fields and always finishes by calling updateView. updateView then either builds one row per
 * category and fills in the joke, reading the user's saved rating from the local database, or
 * shows a dialog offering Retry or Exit. The fields are shared between the receiver's thread and
 * the UI runnables.
 */
package com.evnoza.jokes.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.evnoza.helpers.AdHelper;
import com.evnoza.jokes.App;
import com.evnoza.jokes.R;
import com.evnoza.jokes.dialogs.JokeRatingDialog;
import com.evnoza.jokes.services.JokesApiIntentService;
import com.evnoza.jokes.values.JokeInfo;
import com.evnoza.jokes.widgets.ActionBarArrayAdapter;
import com.evnoza.managers.ReviewsManager;
import com.evnoza.utilities.MathUtils;
import com.evnoza.utilities.PrivacyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * The database handle is taken when the activity is constructed and is used only to look up
     * the user's own rating for the shown joke.
     */
    SQLiteDatabase db = App.getDatabase();
    ArrayAdapter<JokeInfo> mCategoryListAdapter;
    boolean mUserdata = false;
    /**
     * Filled by appending the parsed categories, never replaced; updateView needs at least one
     * entry before it shows any content.
     */
    ArrayList<JokeInfo> mCategoryItems = new ArrayList<JokeInfo>();
    String mTitle; //Random joke title
    String mMaterial; //Random joke material
    float mRating; //Random joke rating
    int mVotes; //Random joke amount of votes
    /**
     * Stays 0 unless a saved row is found or the rating dialog reports a change; it seeds the
     * dialog's starting value.
     */
    float mJokeUserRating; //Random joke user rating
    /**
     * Remains 0 when the response has no joke; updateView skips the database lookup unless this is
     * positive.
     */
    int mJokeId; //Random joke id
    View mRandomJoke; //Random joke content view
    View mCategoriesTitle; //Categories title
    LinearLayout mCategories; //Categories content view
    View mEmptyJoke; //View to show joke loading or error
    View mEmptyCategories; //View to show categories loading or error

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mRandomJoke = findViewById(R.id.joke_content);
        // The joke block and the categories title start hidden while the empty views show loading;
        // updateView swaps them once the data is complete.
        mRandomJoke.setVisibility(View.GONE);

        mEmptyJoke = findViewById(R.id.empty_joke);
        mCategoriesTitle = findViewById(R.id.categories_content);
        mCategoriesTitle.setVisibility(View.GONE);

        mEmptyCategories = findViewById(R.id.empty_categories);
        mCategories = (LinearLayout) findViewById(R.id.listCategoryItems);

        AdHelper.getBannerAd(this, (AdView) findViewById(R.id.adView));

        // The review prompt alternates between launches. With a start count of 3 and timeToAsk
        // true, the prompt is shown and the flag is cleared. The next onCreate takes the else
        // branch and sets the flag back to true, so the launch after that asks again.
        if (App.Settings.getStartCount() > 1 && App.timeToAsk) {
            App.timeToAsk = false;
            // Posting to the content view defers the prompt until the current layout pass has been
            // queued, rather than showing it in the middle of onCreate.
            findViewById(android.R.id.content).post(new Runnable() {

                @Override
                public void run() {
                    ReviewsManager reviewsManager = new ReviewsManager(MainActivity.this);
                    reviewsManager.askForReview();
                }
            });
        } else {
            App.timeToAsk = true;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
            FlurryAgent.onPageView();
        }

        final ActionBar bar = getSupportActionBar();
        ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
            // The first selection callback is swallowed, so only later picks from the list
            // navigate.
            boolean ignoredFirst = false; //Skip first item callback

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                if (!ignoredFirst) {
                    ignoredFirst = true;
                    return true;
                }

                /* Action bar item click codes */
                switch (itemPosition) {
                    // CLEAR_TOP brings an existing MainActivity in the task to the front and drops
                    // any activities above it.
                    case 1: {
                        final Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        break;
                    }

                    // The favorites list reuses JokesActivity, with "lt" set to "favs" instead of
                    // the "category" mode used by category rows.
                    case 2: {
                        final Intent jokeIntent = new Intent(getApplicationContext(), JokesActivity.class);
                        jokeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        jokeIntent.putExtra("lt", "favs");
                        jokeIntent.putExtra("category", "favorites");
                        startActivity(jokeIntent);
                        break;
                    }

                    case 3: {
                        PrivacyUtils.showPrivacyPolicy(MainActivity.this);
                        break;
                    }
                    // Position 0, and any position beyond 3, reports the selection as unhandled.
                    default:
                        return false;
                }

                return true;
            }
        };

        bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
        // Called last, because the result path reaches updateView, which uses the views and fields
        // set up above.
        getData();
    }

    public void getData() {
        // This is a scratch list for one response; it is copied into mCategoryItems and then
        // cleared.
        final ArrayList<JokeInfo> resultCats = new ArrayList<JokeInfo>();

        Intent requestWithReceiver = new Intent(this, JokesApiIntentService.class);
        requestWithReceiver.setAction(JokesApiIntentService.ACTION_GET_CATEGORIES);

        // With a null handler the callback is not posted to the main thread, which is why
        // updateView wraps every view change in runOnUiThread.
        requestWithReceiver.putExtra(JokesApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only SUCCESS is parsed. Every path, including a failed code or a
                // JSONException, ends in updateView, which decides between showing content and the
                // connection dialog.
                if (JokesApiIntentService.SUCCESS == resultCode) {
                    try {
                        final JSONObject jsonObj = new JSONObject(resultData.getString("response"));

                        // The joke is optional. If it is absent, mTitle stays null and updateView
                        // falls through to the connection dialog.
                        if (jsonObj.has("joke")) {
                            final JSONObject random = jsonObj.getJSONObject("joke");

                            // Numeric fields arrive as JSON strings and are parsed here; only
                            // JSONException is caught below.
                            mJokeId = Integer.parseInt(random.getString("id"));
                            mTitle =  random.getString("title");
                            mMaterial =  random.getString("material");
                            mVotes =  Integer.parseInt(random.getString("votes"));
                            mRating =  Float.parseFloat(random.getString("rating"));
                        }

                        if (jsonObj.has("categories")) {
                            final JSONArray categories = jsonObj.getJSONArray("categories");
                            final int count = categories.length();
                            for (int i = 0; i < count; i++) {
                                final JSONObject c = categories.getJSONObject(i);
                                JokeInfo cat = new JokeInfo();
                                cat.category = c.getString("name");
                                cat.category_id = Integer.parseInt(c.getString("id"));
                                resultCats.add(cat);
                            }

                            // Appending means a second successful response in the same instance
                            // would add its rows after the first.
                            mCategoryItems.addAll(resultCats);
                            resultCats.clear();
                        }

                        updateView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        updateView();
                    }
                } else {
                    updateView();
                }
            }
        });

        startService(requestWithReceiver);
    }

    public void updateView() {
        // Content is shown only when all three hold: at least one category, a non-empty title and
        // non-empty material. For example, a response with categories but no "joke" leaves mTitle
        // null and opens the dialog.
        if (mCategoryItems.size() > 0 && mTitle != null && mTitle.length() != 0
                && mMaterial != null && mMaterial.length() != 0) {
            /* Show the random joke and the categories */
            final Runnable mRunnable = new Runnable() {
                // Captured so that the nested click and touch listeners can start activities and
                // build dialogs from the activity rather than from the listener.
                Context activityContext = MainActivity.this;
                @Override
                public void run() {
                    final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    final int counts = mCategoryItems.size();
                    for (int i = 0; i < counts; i++) {
                        // Each row is inflated without a parent and appended to mCategories in
                        // response order; its click opens that category's jokes.
                        final View v = inflater.inflate(R.layout.list_item, null);
                        final JokeInfo info = mCategoryItems.get(i);
                        final TextView categoryname = (TextView) v.findViewById(R.id.categoryItem);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent jokeIntent = new Intent(activityContext, JokesActivity.class);
                                // The category id travels as a string, with "lt" set to "category"
                                // to select that list mode.
                                jokeIntent.putExtra("cid", String.valueOf(info.category_id));
                                jokeIntent.putExtra("category", info.category);
                                jokeIntent.putExtra("lt", "category");
                                activityContext.startActivity(jokeIntent);
                            }
                        });
                        categoryname.setText(info.category);
                        mCategories.addView(v);
                    }

                    final TextView jokeTitle = (TextView) findViewById(R.id.joke_title);
                    final TextView jokeMaterial = (TextView) findViewById(R.id.joke_material);
                    final TextView jokeVotes = (TextView) findViewById(R.id.joke_votes);
                    final RatingBar jokeRating = (RatingBar) findViewById(R.id.joke_rating);

                    if (mJokeId > 0) {
                        // Reads at most one saved rating for this joke from jokes_udata. If there
                        // is no row, mJokeUserRating and mUserdata keep their current values.
                        final String sql = "SELECT rating FROM jokes_udata WHERE joke_id = '"+mJokeId+"' ORDER BY joke_id  ASC LIMIT 1";

                        Cursor cursorUserData = db.rawQuery(sql, null);

                        if (cursorUserData != null) {
                            if (cursorUserData.getCount() > 0 && cursorUserData.moveToFirst()) {
                                final int columnIndexRating = cursorUserData.getColumnIndexOrThrow("rating");
                                // Read with getFloat, so a stored 3.5 comes back as 3.5.
                                mJokeUserRating = cursorUserData.getFloat(columnIndexRating);
                                mUserdata = true;
                            }
                            // The cursor is closed whether or not a row was found.
                            cursorUserData.close();
                        }
                    }

                    jokeTitle.setText(mTitle);

                    // The material is treated as HTML, so its markup is rendered rather than shown
                    // as text.
                    jokeMaterial.setText(Html.fromHtml(mMaterial));
                    // A non-positive count such as -2 is shown as "0 RATINGS".
                    if (mVotes > 0) {
                        jokeVotes.setText(mVotes+" RATINGS");
                    } else {
                        jokeVotes.setText("0 RATINGS");
                    }

                    // Non-positive ratings are clamped to an empty bar.
                    if (mRating > 0)  {
                        jokeRating.setRating(mRating);
                    } else {
                        jokeRating.setRating(0f);
                    }

                    // Returning true for every event consumes all touches, so the bar never
                    // changes its own value. The tap only opens the rating dialog on ACTION_UP,
                    // and the display changes only through the dialog's callback.
                    jokeRating.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                JokeRatingDialog.Builder.from(activityContext)
                                    .setJokeId(mJokeId)
                                    .setInitialJokeRating(mJokeUserRating)
                                    .setOnJokeRatingChangedListener(new JokeRatingDialog.OnJokeRatingChangedListener()
                                    {
                                        @Override
                                        public void onJokeRatingChanged(final float oldRating, final float newRating, final float newRatingData, final int newVotes)
                                        {
                                            // The callback updates views, so its work is posted to
                                            // the UI thread.
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    jokeVotes.setText(newVotes+" RATINGS");
                                                    // The bar shows the new aggregate newRatingData,
                                                    // while mJokeUserRating keeps the user's own
                                                    // newRating so that the next dialog opens with it.
                                                    jokeRating.setRating(newRatingData);
                                                    mJokeUserRating = newRating;

                                                    // This event logging is gated by App.Config,
                                                    // separately from the resource flag that controls
                                                    // the page view in onCreate.
                                                    if (App.Config.isFlurryEnabled()) {
                                                        final Map<String, String> flurryParams = new HashMap<String, String>();
                                                        flurryParams.put("Rating", String.valueOf(newRating));
                                                        flurryParams.put("Joke Id", String.valueOf(mJokeId));
                                                        flurryParams.put("Joke Title", mTitle);

                                                        // An old rating within 1e-07 of zero counts as "no
                                                        // previous rating". An old rating of 0 and a new one
                                                        // of 4 logs "New Rating"; an old rating of 3 and a
                                                        // new one of 4 logs "Update Rating".
                                                        if (MathUtils.epsilonEquals(0.0f, oldRating, 1e-07f))
                                                        {
                                                            FlurryAgent.logEvent("New Rating", flurryParams);
                                                        }
                                                        else
                                                        {
                                                            FlurryAgent.logEvent("Update Rating", flurryParams);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }).show();
                            }
                            return true;
                        }
                    });

                    // The loading and error placeholders are hidden only on this success path; the
                    // failure path leaves them visible behind the dialog.
                    mEmptyCategories.setVisibility(View.GONE);
                    mEmptyJoke.setVisibility(View.GONE);
                    mRandomJoke.setVisibility(View.VISIBLE);
                    mCategoriesTitle.setVisibility(View.VISIBLE);

                }
            };
            runOnUiThread(mRunnable);
        } else {
            final Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Shown for a failed result code, a JSON parse error, or a response missing
                    // the joke or categories.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Internet Connection Lost");
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry relaunches this activity with its original intent after
                            // finishing it, so the new instance runs onCreate and getData again
                            // from empty fields.
                            final Intent intent = getIntent();
                            finish();
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Exit finishes only this activity; other activities in the task are
                            // left as they are.
                            finish();
                        }
                    });
                    builder.setMessage("You must be connected to the internet to access all the features of this app.");
                    builder.show();
                }
            };
            runOnUiThread(mRunnable);
        }
    }

    /**
     * Sets repeat tiling on both axes, so the bitmap tiles to fill the drawable's bounds instead
     * of stretching.
     */
    private void fixTileMode(BitmapDrawable background) {

        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /**
     * Both lifecycle overrides only call through to the superclass. Data is loaded only from
     * onCreate, including the relaunch done by Retry.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
