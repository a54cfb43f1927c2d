/*
 * Shows a paged list of jokes, either for one category or for the jokes the user marked as
 * favorite in the local database. onCreate reads the launch extras, sets up the list, a hidden
 * loading footer and an action bar drop-down for navigation, then calls getList for the first
 * page. getList asks JokesApiIntentService for the page that starts at mOffset. When the reply
 * arrives, it appends the parsed jokes to mJokeItems and calls updateView. updateView binds or
 * refreshes the adapter, and its scroll listener moves mOffset on by 16 and calls getList again at
 * the end of the list, so the paging state lives in the shared int fields.
 */
package com.evnoza.jokes.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.evnoza.jokes.App;
import com.evnoza.jokes.R;
import com.evnoza.jokes.adapters.JokesListAdapter;
import com.evnoza.jokes.services.JokesApiIntentService;
import com.evnoza.jokes.values.JokeInfo;
import com.evnoza.jokes.widgets.ActionBarArrayAdapter;
import com.evnoza.utilities.PrivacyUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JokesActivity extends BaseActivity {
	
	/**
	 * Used here only to read the ids of favorite jokes from jokes_udata.
	 */
	SQLiteDatabase db = App.getDatabase();
	/**
	 * Set when the service reports failure or the reply is not valid JSON; updateView shows the
	 * retry dialog only when this is set and no jokes have been loaded.
	 */
	boolean error = false;
    /**
     * Grows by one page per reply and is the same list the adapter is built on, so appending to it
     * and calling notifyDataSetChanged shows the new rows.
     */
    ArrayList<JokeInfo> mJokeItems = new ArrayList<JokeInfo>();
    ListView mJokesList;
    TextView mJokesCategory;
    String mCategory;
    int mCid = 0;
    
    /**
     * Loading row shown while a further page is requested; while attached it counts as one extra
     * item in totalItemCount.
     */
    View mFooter;
    Bundle mParams;
    
    /**
     * mCount is the size of the latest page, mTotal the total reported by the server, and mOffset
     * the start of the next request. mJokesLast is one past the last visible row. mLastItem holds
     * the mJokesLast value at which a page was last requested, so the same end position does not
     * request twice.
     */
    int
		mCount, 
		mTotal, 
		mOffset, 
		mJokesLast,
		mOtherTotal,
		mLastItem = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        mParams = getIntent().getExtras();
        mCategory = mParams.getString("category");
        // Text from '(' on is dropped only when '(' is not the first character, e.g. "Puns (12)"
        // becomes "Puns " with its trailing space.
        int bracketIndex = mCategory.indexOf('(');
        if(bracketIndex > 0) mCategory = mCategory.substring(0, bracketIndex);
        
        // App.page is "Favorites" only in favorites mode and empty otherwise.
        if(mParams.getString("lt").equals("favs")) {
        	App.page = "Favorites";
        } else {
        	App.page = "";
        }
        
        mOffset = 0;
        setContentView(R.layout.activity_jokes);        
        
        mJokesList = (ListView) findViewById(R.id.listJokeItems);
        mJokesList.setEmptyView(findViewById(R.id.empty));
        mJokesCategory = (TextView) findViewById(R.id.category_name);
        mJokesCategory.setText(mCategory.toUpperCase());
        mFooter = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_loader, null);
        mFooter.setVisibility(View.GONE);
        // The footer is added before any adapter is set, so the list wraps its adapter in a
        // HeaderViewListAdapter, which updateView unwraps to notify the inner adapter.
        mJokesList.addFooterView(mFooter);
        
        // The home button is enabled exactly when up navigation is not.
        getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
        getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());      
        
        if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
			FlurryAgent.onPageView();
		}
        
        ActionBar bar = getSupportActionBar();
        final ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, 
        		getResources().getStringArray(R.array.action_bar_categories_array));
		mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
			private int i = 0;

		    @Override
		    public boolean onNavigationItemSelected(int position, long itemId) {
		    	boolean result = true;
		    	// The first callback comes from setting up the list navigation; ignore it
		    	if(this.i == 0) {
		    		this.i = 1;
		    	} else {
			        // Position 1 returns to MainActivity and clears activities above it; position
			        // 2 reopens this activity in favorites mode.
			        switch (position) {
			            case 1:
			                Intent home = new Intent(getApplicationContext(), MainActivity.class);
			                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                startActivity(home);
			                
			                break;
			            case 2:
			                Intent favs = new Intent(getApplicationContext(), JokesActivity.class);
			                favs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                favs.putExtra("lt", "favs");
			                favs.putExtra("category", "favorites");
			                startActivity(favs);
			                
			                break;
			            case 3:
			    			PrivacyUtils.showPrivacyPolicy(JokesActivity.this); 
			            default:
			                result = false;
			        }
		    	}
		        
		        return result;
		    }
		};
		
		bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
		
        // Loads the first page with mOffset at 0.
        getList();
	}	
	
	public void getList() {
		final ArrayList<JokeInfo> infos = new ArrayList<JokeInfo>();
		final String o = String.valueOf(mOffset);
		final String lt = mParams.getString("lt");
		String cid = mParams.getString("cid");
		String ids = "";		
		
		// In favorites mode the favorite ids are gathered first, so the service can be asked for
		// just those jokes.
		if(lt != null && lt.equals("favs")) {
			String sql = "SELECT joke_id FROM jokes_udata WHERE favorite = 1 ORDER BY joke_id  ASC ";
			Cursor cursorUserData = db.rawQuery(sql, null);
			if(cursorUserData != null) {
				if(cursorUserData.getCount() > 0) {
					cursorUserData.moveToFirst();
					int columnIndexId = cursorUserData.getColumnIndexOrThrow("joke_id");
					StringBuilder favsStringBuilder = new StringBuilder();
					do {
						int userDataid = cursorUserData.getInt(columnIndexId);
						// Each id is followed by a dash, so favorites 3 and 7 give "3-7-".
						favsStringBuilder.append(userDataid + "-");
					} while(cursorUserData.moveToNext());
					ids = favsStringBuilder.toString();
				}
				cursorUserData.close();
			}
		}
				
		// Kept in mCid so each parsed joke can be tagged with the category it was requested for.
		if(cid != null && cid.length() != 0) mCid = Integer.parseInt(cid);
		
		Intent intent = new Intent(this, JokesApiIntentService.class);
        intent.setAction(JokesApiIntentService.ACTION_GET_JOKES);
        intent.putExtra("o", o);
        
        // A category id takes precedence over ids; in favorites mode with no favorites, neither
        // extra is sent.
        if(cid != null && cid.length() != 0) {
        	intent.putExtra("cid", cid);
        } else if(lt != null && lt.equals("favs") && ids.length() > 0) {
        	intent.putExtra("ids", ids);
        }

        intent.putExtra(JokesApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
            // The Handler is made on the UI thread, so the page is added to mJokeItems there, while
            // the list is not reading it.
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                if(JokesApiIntentService.SUCCESS == resultCode) {
                	try {
                		JSONObject json = new JSONObject(resultData.getString("response"));                		
                		// Missing keys leave mCount and mTotal at their values from the previous
                		// page.
                		if(json.has("count")) mCount = json.getInt("count");
                		if(json.has("total")) mTotal = json.getInt("total");
                		
                		// A page with count 0 adds nothing, but updateView still runs, so an empty
                		// first reply shows the no-results text.
                		if(mCount != 0 && json.has("jokes")) {
                            JSONArray jsonArray = json.getJSONArray("jokes");
                            int count = jsonArray.length();

                            for(int i = 0; i < count; i++){
                                JSONObject joke = jsonArray.getJSONObject(i);                              
                                JokeInfo info = new JokeInfo();
                                info.id = Long.parseLong(joke.getString("id"));
                                info.title = joke.getString("title");
                                info.rating = Float.parseFloat(joke.getString("rating"));
                                if(mCid > 0) info.category_id = mCid;
                                infos.add(info);
                            }                          
                            
                            // infos is emptied after its contents are copied into mJokeItems.
                            mJokeItems.addAll(infos);   
                            infos.clear();                        
						}
                		
                		updateView();               		
					} catch (JSONException e) {
						e.printStackTrace();
						error = true;
						updateView();
					}
                } else {
                	error = true;
                	updateView();
                }
            }
        });

        startService(intent);	
	}	
	
	public void updateView() {
		if(mJokeItems.size() > 0) {
			Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					final Context activityContext = JokesActivity.this;
					mFooter.setVisibility(View.GONE);

					// The first reply creates the adapter; later replies only notify the wrapped
					// ArrayAdapter, because the list holds the HeaderViewListAdapter around it.
					if(mJokesList.getAdapter() == null) {
						mJokesList.setAdapter(new JokesListAdapter(activityContext, 
								R.layout.joke_list_item, 
								R.id.jokeTitle, 
								mJokeItems));
					} else {
						((ArrayAdapter<?>) ((HeaderViewListAdapter)mJokesList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
					}
					// Restores the scroll position after the data change, using the last position
					// the scroll listener recorded.
					mJokesList.setSelection(mJokesLast);
					// A new listener replaces the previous one on each update.
					mJokesList.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
							mJokesLast = firstVisibleItem + visibleItemCount;	
							// The extra 1 is the footer row. For a first page of 16 jokes at
							// offset 0, this gives 17, which matches totalItemCount while the
							// footer is attached.
							int thisOffset = mCount + mOffset + 1;
							
							// A new page is requested only when the last visible row is the last
							// item, that position has not already triggered a request, and the
							// item count matches thisOffset.
							if(mJokesLast == totalItemCount && mLastItem != mJokesLast && totalItemCount == thisOffset) {
								mOffset += 16;
								// Example: with a first page of 16, the offset becomes 16, and a
								// further page is requested only if the server reported more than
								// 16 jokes in total.
								if(mTotal > mOffset) {
									mLastItem = mJokesLast;
									getList();
									mFooter.setVisibility(View.VISIBLE);
								} else {
									// With no more pages, the footer is shrunk and removed so that
									// no loading row stays at the end.
									if(mJokesList.getFooterViewsCount() > 0 && totalItemCount == thisOffset) {
										ViewGroup.LayoutParams mFooterParams = mFooter.getLayoutParams();
										mFooterParams.height = 0;
										mFooterParams.width = 0;
										mFooter.setLayoutParams(mFooterParams);
										mJokesList.removeFooterView(mFooter);
									}
								}
							} else {
								// Also drops the footer on ordinary scrolls once the offset has
								// reached the total.
								if(mTotal <= mOffset) {
									if(mJokesList.getFooterViewsCount() > 0 && totalItemCount == thisOffset) {
										ViewGroup.LayoutParams mFooterParams = mFooter.getLayoutParams();
										mFooterParams.height = 1;
										mFooterParams.width = 1;
										mFooter.setLayoutParams(mFooterParams);
										mJokesList.removeFooterView(mFooter);
									}
								}
							}
						}
					});
				}			
			};
			runOnUiThread(mRunnable);
		} else {
			Runnable mRunnable = new Runnable() {
				@Override
				public void run() {				
					// With no jokes at all, the spinner is hidden and the no-results text replaces
					// it.
					mFooter.setVisibility(View.GONE);
					TextView  mStatus   = (TextView)    findViewById(R.id.status);
					ProgressBar mProgress = (ProgressBar) findViewById(R.id.progress);
					mProgress.setVisibility(View.GONE);
	                mStatus.setText("No results to display at this time.");
	                
	                if(error) {
						AlertDialog.Builder builder = new AlertDialog.Builder(JokesActivity.this);
						builder.setTitle("Internet Connection Lost"); 
						builder.setIcon(R.drawable.ic_launcher);
						
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Retry restarts the activity with the same intent, so onCreate
								// runs again with the same extras and mOffset back at 0.
								Intent intent = getIntent();
			                	finish();
			                	startActivity(intent);
			                	dialog.dismiss();					    
							}
						});
						// Exit closes the dialog and finishes this activity.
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
			};
			runOnUiThread(mRunnable);
		}		
	}
	
	/**
	 * Only calls the superclass; nothing is reloaded on resume.
	 */
	@Override
    public void onResume() {
    	super.onResume(); 
	}
}
