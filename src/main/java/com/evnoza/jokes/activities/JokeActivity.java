/*
 * Displays one joke that JokesApiIntentService fetches from the network, merged with the user's
 * stored rating and favorite flag read from the local jokes_udata table. onCreate reads the launch
 * extras, sets up the action-bar category dropdown and calls getJoke. getJoke reads the local user
 * data, then starts the service with a ResultReceiver whose callback fills mJoke and always ends
 * in updateView. updateView either binds the joke and its buttons or shows a connection-lost
 * dialog. The previous and next arrows relaunch this same activity with the neighbouring joke id
 * and the same list type, carried in lt, cid and ids.
 */
package com.evnoza.jokes.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.evnoza.helpers.AdHelper;
import com.evnoza.jokes.App;
import com.evnoza.jokes.FacebookShareHandler;
import com.evnoza.jokes.R;
import com.evnoza.jokes.dialogs.JokeRatingDialog;
import com.evnoza.jokes.helpers.UserDataHelper;
import com.evnoza.jokes.services.JokesApiIntentService;
import com.evnoza.jokes.values.JokeInfo;
import com.evnoza.jokes.widgets.ActionBarArrayAdapter;
import com.evnoza.utilities.MathUtils;
import com.evnoza.utilities.PrivacyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch extras are strings: "id" must parse as a long, "lt" selects the list type ("favs",
 * "category" or anything else), "cid" is read only for categories and "ids" only for favorites.
 */
public class JokeActivity extends BaseActivity {
	Bundle mParams;
	String id;
	/**
	 * Read in onCreate before anything else; getJoke, the receiver and the arrow listeners all
	 * branch on it with equals, so it must be non-null.
	 */
	String lt;
	String ids;
	SQLiteDatabase db = App.getDatabase();
	JokeInfo mJoke = new JokeInfo();
	/**
	 * Stays "0" unless lt is "category"; it is then parsed into mJoke.category_id when the joke
	 * arrives.
	 */
	String cid = "0";
	/**
	 * Filled from jokes_udata before the network call and copied into mJoke.favorite on success;
	 * it stays 0 when the joke has no local row.
	 */
	int isFav = 0;
	View mEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper returns the updated counter, which is written back so the count carries over
		// between screens.
		App.iAdCount = AdHelper.getInterstitialAd(this, App.iAdCount); 
		
		// This code gets the intent from the joke list and gets the joke number from the app
		mParams = getIntent().getExtras();
		lt = mParams.getString("lt");
		
		if (lt.equals("favs")){
			App.page = "Favorites";
		}
		else{
			App.page = "";
		}
		setContentView(R.layout.activity_joke);
		mEmpty = findViewById(R.id.empty);
		
		// The two flags are complementary, so exactly one of home-button or up navigation is
		// active for a given config.
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
		if (getResources().getBoolean(R.bool.use_flurry_analytics))
			FlurryAgent.onPageView();
		
		ActionBar bar = getSupportActionBar();
		ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(
				this, getResources().getStringArray(
						R.array.action_bar_categories_array));
		mCategoryAdapter
				.setDropDownViewResource(R.layout.simple_spinner_item);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		final ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
			// Used as a one-shot flag: the first selection callback is swallowed without
			// navigating, and only later picks from the dropdown act.
			int i = 0;

			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				boolean didSomeWork = true;
				if (i == 0) {
					i = 1;
				} else {
					// Change based on ActionBar Category item selected
					switch (itemPosition) {
					case 1: // All Jokes
					{
						Intent home = new Intent(getApplicationContext(),
								MainActivity.class);
						home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(home);
						break;
					}
					case 2: // Favorites
					{
						Intent favs = new Intent(getApplicationContext(),
								JokesActivity.class);
						favs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						favs.putExtra("lt", "favs");
						favs.putExtra("category", "favorites");
						startActivity(favs);
						break;
					}
					case 3: // Privacy Policy
					{
						PrivacyUtils.showPrivacyPolicy(JokeActivity.this);
						// Only the two navigating cases report true; the privacy policy, position
						// 0 and unknown positions return false, while the swallowed first call
						// returns true.
						didSomeWork = false;
						break;
					}
					default:
						didSomeWork = false;
					}
				}
				return didSomeWork;
			}
		};
		bar.setListNavigationCallbacks(mCategoryAdapter,
				mOnNavigationListener);
		getJoke();

	}

	public void getJoke() {
		// Retrieves joke given by JokeLIst intent
		String id = mParams.getString("id");

		Cursor cursorUserData;
		if (id != null) {
			
			// LIMIT 1 keeps a single row even if a joke has duplicate user-data rows; with no row,
			// isFav and userrating keep their defaults.
			String sql = "SELECT rating, favorite FROM jokes_udata WHERE joke_id = ?"
					+ " ORDER BY joke_id  ASC LIMIT 1";
			cursorUserData = db.rawQuery(sql, new String[] { id });

			// Puts data in UI
			if (cursorUserData != null) {
				if (cursorUserData.getCount() > 0) {
					if (cursorUserData.moveToFirst()) {
						int columnIndexFav = cursorUserData.getColumnIndexOrThrow("favorite");
						int columnIndexRating = cursorUserData.getColumnIndexOrThrow("rating");
						isFav = cursorUserData.getInt(columnIndexFav);
						mJoke.userrating = cursorUserData.getFloat(columnIndexRating);
					}
				}
				cursorUserData.close();
			}
		}
		
		final Intent intent = new Intent(this, JokesApiIntentService.class);
		intent.setAction(JokesApiIntentService.ACTION_GET_JOKE);
		
		// The service receives the id as a long, while neighbouring jokes are launched with a
		// string id that goes through this parse again.
		intent.putExtra("id", Long.parseLong(id));
		if (lt.equals("category")){
			cid = mParams.getString("cid");
			intent.putExtra("cid", cid);
		} else if (lt.equals("favs")){
			ids = mParams.getString("ids");
			intent.putExtra("ids", ids);			
		}
		// With a null handler, onReceiveResult runs on whatever thread sends the result, which is
		// why updateView posts its view work through runOnUiThread.
		intent.putExtra(JokesApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// Only SUCCESS is parsed. Every other path still calls updateView, which
				// reads mJoke.id to choose between showing the joke and the connection dialog.
				if (JokesApiIntentService.SUCCESS == resultCode) {
					try {
						JSONObject jsonObj = new JSONObject(resultData.getString("response"));
						if (jsonObj.has("joke")) {
							JSONObject joke = jsonObj.getJSONObject("joke");
							// The API sends numbers as JSON strings, so each is parsed; prev_id
							// and next_id of 0 or less later hide the arrows.
							mJoke.prev = Integer.parseInt(joke.getString("prev_id"));
							mJoke.next = Integer.parseInt(joke.getString("next_id"));
							mJoke.id = Long.parseLong(joke.getString("id"));
							mJoke.title = joke.getString("title");
							mJoke.material = joke.getString("material");
							if (lt.equals("category")){
								// Only category lists need category_id; the arrow listeners turn
								// it back into the "cid" extra.
								mJoke.category_id = Integer.parseInt(cid);
							}
							mJoke.rating = Float.parseFloat(joke.getString("rating"));
							mJoke.favorite = isFav;
							mJoke.votes = Integer.parseInt(joke.getString("votes"));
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
		startService(intent);
	}
	
	public void updateView() {
		// A positive id is set only by a successful "joke" parse, so a failed request, bad JSON or
		// a response without "joke" all lead to the dialog below.
		if (mJoke.id > 0) {
			Runnable mRunnable = new Runnable() {
				public void run(){
					final TextView title = (TextView) findViewById(R.id.joke_title);
					final TextView material = (TextView) findViewById(R.id.joke_material);
					final TextView allRating = (TextView) findViewById(R.id.joke_txt_rating);
	
					// Joke data shown on UI elements
					title.setText(mJoke.title.toUpperCase());
					material.setText(Html.fromHtml(mJoke.material));
					// Math.round gives an int, so a rating of 3.6 with 12 votes shows "4/5 STARS
					// (12 RATINGS)".
					allRating.setText(Math.round(mJoke.rating) 
						+ "/5 STARS (" + mJoke.votes + " RATINGS)");	
	
					final Context activityContext = JokeActivity.this;
	
					// UI elements
					final ImageView previousArrow = (ImageView) findViewById(R.id.page_previous);
					final ImageView nextArrow = (ImageView) findViewById(R.id.page_next);
					final ImageView btnFav = (ImageView) findViewById(R.id.fav_joke);
					final ImageView btnShare = (ImageView) findViewById(R.id.share_joke);
					final RatingBar uRate = (RatingBar) findViewById(R.id.users_rating);
					
					// Shows the user's rating for the current joke
					uRate.setRating(mJoke.userrating);
	
					if (mJoke.prev > 0) {
	
						// Sets previous page button
						previousArrow.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent jokeIntent = new Intent(activityContext, JokeActivity.class);
								jokeIntent.putExtra("id", String.valueOf(mJoke.prev));
								jokeIntent.putExtra("lt", lt);
								// A category keeps its cid; otherwise a non-empty ids list forces
								// "favs", which keeps walking the favorites order; ids is set only
								// when the list was opened as favorites.
								if (lt.equals("category")){
									jokeIntent.putExtra("cid", String.valueOf(mJoke.category_id));
									jokeIntent.putExtra("lt", "category");
								}
								else if (ids != null && ids.length() > 0){
									jokeIntent.putExtra("ids", ids);
									jokeIntent.putExtra("lt", "favs");
								}
								activityContext.startActivity(jokeIntent);
							}
						});
	
					} else {
						// Hides joke back button when there's no more jokes
						findViewById(R.id.prev_grey).setVisibility(View.INVISIBLE);
						findViewById(R.id.prev_white).setVisibility(View.INVISIBLE);
						previousArrow.setVisibility(View.INVISIBLE);
					}
	
					if (mJoke.next > 0) {
	
						// Sets Next page button
						nextArrow.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent jokeIntent = new Intent(activityContext, JokeActivity.class);
								jokeIntent.putExtra("id", String.valueOf(mJoke.next));
								jokeIntent.putExtra("lt", lt);
								if (lt.equals("category")){
									jokeIntent.putExtra("cid", String.valueOf(mJoke.category_id));
									jokeIntent.putExtra("lt", "category");
								}
								else if (ids != null && ids.length() > 0){
									jokeIntent.putExtra("ids", ids);
									jokeIntent.putExtra("lt", "favs");
								}
								activityContext.startActivity(jokeIntent);
							}
						});
	
					} else {
						// Hides joke forward button when there's no more Jokes
						findViewById(R.id.next_grey).setVisibility(View.INVISIBLE);
						findViewById(R.id.next_white).setVisibility(View.INVISIBLE);
						nextArrow.setVisibility(View.INVISIBLE);
					}
	
					// The favorite drawable uses level 0 for off and 1 for on, matching the 0/1
					// value kept in mJoke.favorite.
					btnFav.getDrawable().setLevel(mJoke.favorite);
					btnFav.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mJoke.favorite == 1) {
								mJoke.favorite = 0;
								btnFav.getDrawable().setLevel(mJoke.favorite);
							} else {
								mJoke.favorite = 1;
								btnFav.getDrawable().setLevel(mJoke.favorite);
							}
							// The toggle is saved right away with the whole joke object, so the
							// stored value matches the icon after every tap.
							UserDataHelper.setFavorite(activityContext, mJoke);
						}
					});
					
					btnShare.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							jokeShare();
						}
					});
					
					uRate.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Opening the dialog only on finger release means one tap opens a
							// single dialog, not one per touch event.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								JokeRatingDialog.Builder.from(activityContext)
										.setJokeId(mJoke.id)
										.setInitialJokeRating(mJoke.userrating)
										.setOnJokeRatingChangedListener(new JokeRatingDialog.OnJokeRatingChangedListener() {
											@Override
											public void onJokeRatingChanged(final float oldRating, final float newRating, final float newRatingData, final int newVotes) {
												// The dialog callback may arrive off the UI thread,
												// so the totals, the user rating and both views are
												// updated inside runOnUiThread.
												runOnUiThread(new Runnable() {
													public void run() {
														mJoke.rating = newRatingData;
														mJoke.votes = newVotes;
														allRating.setText(Math.round(mJoke.rating) 
																+ "/5 STARS (" + mJoke.votes + " RATINGS)");
														mJoke.userrating = newRating;
														uRate.setRating(mJoke.userrating);
														
														if (App.Config.isFlurryEnabled()) {
															Map<String, String> params = new HashMap<String, String>();
															params.put("Rating", String.valueOf(newRating));
															params.put("Joke Id", String.valueOf(mJoke.id));
															params.put("Joke Title", mJoke.title);
															
															// An old rating within 1e-7 of zero counts as never
															// rated, so a first vote logs "New Rating" and any
															// later one logs "Update Rating".
															if (MathUtils.epsilonEquals(0f, oldRating, 1e-07f)) {
																FlurryAgent.logEvent("New Rating", params);
															} else {
																FlurryAgent.logEvent("Update Rating", params);
															}
														}
													}
												});
											}
										}).show();
							}
							// Consuming every touch event stops the RatingBar from changing on its
							// own; a rating changes only through the dialog callback.
							return true;
						}
					});
					
					// The empty placeholder is hidden only after every view is bound, so it stays
					// visible while the request is pending and when it fails.
					mEmpty.setVisibility(View.GONE);
				}
			};
			runOnUiThread(mRunnable);
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Internet Connection Lost");
			builder.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Retry reuses the same launch intent, so the restarted activity fetches the
					// same joke with the same list type.
					Intent intent = getIntent();
					finish();
					startActivity(intent);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			});
			builder.setMessage("You must be connected to the internet to access all the features of this app.");

			builder.show();
		}
		
	}

	public void jokeShare() {
		// A one-element array lets the dialog's anonymous listeners read the final message after
		// it is rebuilt below.
		final String[] msg = {App.Config.shareAppText() + " " + App.url};
		// mJoke is created with the field, so this branch always runs and the joke text replaces
		// the plain app text.
		if (mJoke != null){
			StringBuilder text = new StringBuilder();
			text.append(App.Config.shareJokeText());
			text.append('\n');
			text.append('\n');
			text.append(mJoke.title);
			text.append('\n');
			text.append('\n');
			// Html.fromHtml turns the stored HTML into plain text so the shared message carries no
			// tags.
			text.append(Html.fromHtml(mJoke.material));
			text.append('\n');
			text.append('\n');
			text.append("app: ");
			text.append(App.url);
			msg[0] = text.toString();
		}

		// build the AlertDialog window
		String message = "Because Facebook requires logging in and giving permission to post to your wall, we need to know...\n\nWhat type of app do you want to use for sharing?";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("How to Share");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("Email/SMS/other",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Strips "Activity" from the class name, so this screen reports itself as
						// "Joke" in the share event.
						String pageName = JokeActivity.this.getClass().getSimpleName().replace("Activity", "");
						
						if (App.Config.isFlurryEnabled()) {
							Map<String, String> params = new HashMap<String, String>();
							params.put("From Page", pageName);
							params.put("Method", "Non-Facebook");
							FlurryAgent.logEvent("Joke Shared", params);
						}
						// The plain-text share goes through a system chooser with a fixed subject,
						// letting the user pick any app that accepts text.
						startActivity(Intent
								.createChooser(
										ShareCompat.IntentBuilder
												.from(JokeActivity.this)
												.setType("text/plain")
												.setSubject("LMAO Jokes")
												.setText(msg[0])
												.createChooserIntent(),
										"Share"));
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("Facebook", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// SHARE BY FACEBOOK
				String pageName = JokeActivity.this.getClass().getSimpleName().replace("Activity", "");
				
				if (App.Config.isFlurryEnabled()) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("From Page", pageName);
					params.put("Method", "Facebook");
					FlurryAgent.logEvent("Joke Shared", params);
				}
				// Facebook sharing is handed to a separate activity that receives the composed
				// text in its "message" extra.
				Intent facebookShareIntent = new Intent(JokeActivity.this, FacebookShareHandler.class);
				facebookShareIntent.putExtra("message", msg[0]);
				startActivity(facebookShareIntent);
				dialog.dismiss();
			}
		});
		builder.setMessage(message);

		builder.show();
	}

	/**
	 * Adds nothing beyond the base class's onResume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
