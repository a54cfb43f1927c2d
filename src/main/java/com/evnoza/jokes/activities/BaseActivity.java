/*
 * Base activity for the app's screens. It installs a custom action bar view, sends the home item
 * back to MainActivity, and answers the share item with a dialog. The dialog offers either a
 * plain-text share chooser or a Facebook share screen, and logs a Flurry event first when Flurry
 * is enabled. Subclasses can override getMessage and getJokeName to change the shared text and the
 * logged item name. onStart and onStop open and close analytics sessions according to boolean
 * resources, and onStart also shows release notes once after the version code rises.
 */
package com.evnoza.jokes.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.evnoza.jokes.App;
import com.evnoza.jokes.FacebookShareHandler;
import com.evnoza.jokes.R;
import com.evnoza.jokes.releasenotes.ReleaseNotes;
import com.evnoza.jokes.widgets.ShareActionProvider;
import com.evnoza.utilities.ConnectivityUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends SherlockFragmentActivity {

	/**
	 * Assigned in onCreate, which runs before onStart and onStop, so those methods can read
	 * resource flags through it.
	 */
	Resources res;
	App app;
	ShareActionProvider shareActionProvider;
	int categorySelected;

	/**
	 * Created in the constructor, so it exists before onCreate. The no-argument Handler binds to
	 * the looper of the thread that constructs the activity.
	 */
	private Presenter presenter;

	public BaseActivity() {
		presenter = new Presenter(this);
	}

	public Presenter getPresenter() {
		return presenter;
	}

	/**
	 * Empty hook that Presenter calls for MSG_PRESENT messages; subclasses override it to do the
	 * actual work.
	 */
	public void present() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the manifest's application class to be App.
		app = (App) getApplication();
		res = getResources();
		ActionBar bar = getSupportActionBar();
		// Inflating with the action bar's themed context lets the custom layout pick up the action
		// bar's styling.
		Context context = bar.getThemedContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		// The view is inflated without a parent, so no layout params come from the XML root; they
		// are set explicitly on the next lines to fill the bar.
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.action_bar,
				null, false);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		ll.setLayoutParams(lp);
		// Setting display options replaces every other option. DISPLAY_SHOW_CUSTOM is what makes
		// the view from setCustomView visible, and the title is not shown.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setHomeButtonEnabled(true);

		bar.setCustomView(ll);
	}

	/** Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);

		// The share item's action view gets its own click listener. Taps on it do not reach
		// onOptionsItemSelected, so it reads getMessage() and getJokeName() itself.
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.menu_item_share) {
				// This is one of two copies of the share dialog; the other is in
				// onOptionsItemSelected. A change to one must be made in both.
				item.getActionView().setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View v) {
						final String message = res.getString(R.string.facbook_share);
						final String shareMessage = getMessage();
						final String jokeName = getJokeName();
		    			final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		    			
		    			builder.setTitle(res.getString(R.string.title_share));
		    			builder.setIcon(R.drawable.ic_launcher);
		    			builder.setPositiveButton(res.getString(R.string.str_email_sms_other), new AlertDialog.OnClickListener(){
		    				@Override
		    				public void onClick(DialogInterface dialog, int id) {
		    					// Only the first occurrence of "Activity" is not the rule: replace
		    					// removes every occurrence, so "MainActivity" becomes "Main".
		    					String pageName = BaseActivity.this.getClass().getSimpleName().replace("Activity", "");
		    					if(App.Config.isFlurryEnabled())
		    					{
		    						Map<String, String> params = new HashMap<String, String>();
		    						params.put("From Page", pageName);
		    						params.put("Method", "Non-Facebook");
		    						if(jokeName != null) params.put("Recipe Name", jokeName);
		    						// A null jokeName logs "App Shared" without a name; otherwise
		    						// it logs "Shared Recipe" with the name under "Recipe Name".
		    						FlurryAgent.logEvent(jokeName == null ? "App Shared" : "Shared Recipe", params);
		    					}
		    					startActivity(Intent.createChooser(
		    							ShareCompat.IntentBuilder.from(BaseActivity.this)
		    			                  .setType("text/plain")
		    			                  .setSubject(res.getString(R.string.app_name))
		    			                  .setText(shareMessage)
		    			                  .createChooserIntent(), "Share"));
		    					dialog.dismiss();
		    				}});
		    			
		    			builder.setNegativeButton(res.getString(R.string.str_facebook), new AlertDialog.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					String pageName = BaseActivity.this.getClass().getSimpleName().replace("Activity", "");
		    					if(App.Config.isFlurryEnabled())
		    					{
		    						Map<String, String> params = new HashMap<String, String>();
		    						params.put("From Page", pageName);
		    						params.put("Method", "Facebook");
		    						if(jokeName != null) params.put("Recipe Name", jokeName);
		    						FlurryAgent.logEvent(jokeName == null ? "App Shared" : "Shared Recipe", params);
		    					}
		    					
		    					// FacebookShareHandler receives the share text under the extra key
		    					// "message".
		    					Intent facebookShareIntent = new Intent(BaseActivity.this, FacebookShareHandler.class);
		    					facebookShareIntent.putExtra("message", shareMessage);
		    					startActivity(facebookShareIntent);
		    					
		    					dialog.dismiss();
		    				}});
		    			
		    			builder.setMessage(message);
		    			builder.show();
					}});
			}		
		}

		// Returning true makes the inflated menu visible.
		return true;
	}
	
	/** Handles the share button pressed */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final String shareMessage = getMessage();
		final String jokeName = getJokeName();
		switch(item.getItemId()) {
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and finishes the
		// activities above it instead of stacking a new copy.
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			Intent intent = new Intent(this, MainActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			handled = true;
			break;
		// This path covers share selections that arrive as plain menu selections rather than as
		// taps on the item's action view.
		case R.id.menu_item_share:
			final String message = res.getString(R.string.facbook_share);
			final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setTitle(res.getString(R.string.title_share));
			builder.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton(res.getString(R.string.str_email_sms_other), new AlertDialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The page name is derived the same way as in onCreateOptionsMenu. For
					// example, a subclass named FavoritesActivity logs "Favorites".
					String pageName = BaseActivity.this.getClass().getSimpleName().replace("Activity", "");
					if(App.Config.isFlurryEnabled())
					{
						Map<String, String> params = new HashMap<String, String>();
						params.put("From Page", pageName);
						params.put("Method", "Non-Facebook");
						if(jokeName == null)
						{
							FlurryAgent.logEvent("App Shared", params);
						}
						else
						{
							params.put("Recipe Name", jokeName);
							FlurryAgent.logEvent("Shared Recipe", params);
						}
					}
					startActivity(Intent.createChooser(
							ShareCompat.IntentBuilder.from(BaseActivity.this)
			                  .setType("text/plain")
			                  .setSubject(res.getString(R.string.app_name))
			                  .setText(shareMessage)
			                  .createChooserIntent(), "Share"));
					dialog.dismiss();
				}});
			builder.setNegativeButton(res.getString(R.string.str_facebook), new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String pageName = BaseActivity.this.getClass().getSimpleName().replace("Activity", "");
					if(App.Config.isFlurryEnabled())
					{
						Map<String, String> params = new HashMap<String, String>();
						params.put("From Page", pageName);
						params.put("Method", "Facebook");
						if(jokeName == null)
						{
							FlurryAgent.logEvent("App Shared", params);
						}
						else
						{
							params.put("Recipe Name", jokeName);
							FlurryAgent.logEvent("Shared Recipe", params);
						}
					}
					
					Intent facebookShareIntent = new Intent(BaseActivity.this, FacebookShareHandler.class);
					facebookShareIntent.putExtra("message", shareMessage);
					startActivity(facebookShareIntent);
					dialog.dismiss();
				}});
			builder.setMessage(message);
			builder.show();
			handled = true;
			break;
		}

		// Items not matched above fall through to the superclass, so subclasses that call super
		// still get home and share handling.
		if(!handled)
		handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	public String getMessage() {
		// Default share text is the configured share string, a space, then App.url; subclasses can
		// replace it.
		return App.Config.shareAppText() + " " + App.url;
	}
	
	public String getJokeName() {
		// Null marks a share of the app itself and selects the "App Shared" analytics event.
		return null;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Each session opened here is matched by onEndSession in onStop, which is guarded by the
		// same resource flag.
		if(res.getBoolean(R.bool.use_flurry_analytics))
		{
			FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_id));
			
			FlurryAgent.setUserId(App.myDeviceId);
			
			// The flag is cleared before logging, so "Install" is logged at most once per stored
			// settings state.
			if(App.Settings.isFirstRun())
			{
				App.Settings.setFirstRun(false);
				FlurryAgent.logEvent("Install");
			}
		}
		
		// Show release notes if app was updated
        int currentAppVersionCode = 0;

        try {
            // If the package lookup fails, currentAppVersionCode stays 0 and can never exceed the
            // stored value, so no release notes are shown.
            currentAppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }

        int storedAppVersionCode = App.Settings.getVersionCode();
        // Offline, the stored code is left unchanged, so the check runs again on a later start
        // that has a connection.
        if(ConnectivityUtils.isConnected(this))
        {
	        if (currentAppVersionCode > storedAppVersionCode) {
	        	App.Settings.setVersionCode(currentAppVersionCode);
	            // A stored code of 0 means no earlier version was recorded. For example, stored 0
	            // and current 7 stores 7 silently, while stored 6 and current 7 stores 7 and shows
	            // the notes.
	            if(storedAppVersionCode > 0) // avoid the release notes popup on initial install
	            {
	            	ReleaseNotes.showReleaseNotes(this);
	            }
	        }
        }
        
		if(res.getBoolean(R.bool.use_google_analytics))
		{
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// This mirrors the flag checks in onStart so each start call has its matching stop.
		if(res.getBoolean(R.bool.use_flurry_analytics))
		{
			FlurryAgent.onEndSession(this);
		}
		if(res.getBoolean(R.bool.use_google_analytics))
		{
			EasyTracker.getInstance(this).activityStop(this);
		} 
	}
	
	/**
	 * Builds the share intent itself rather than a chooser. It uses the same text as the default
	 * getMessage but does not call it, so overrides of getMessage do not change this intent.
	 */
	protected Intent createShareIntent() {
        return ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setSubject(res.getString(R.string.app_name))
        		.setText(App.Config.shareAppText() + " " + App.url)
        		.getIntent();
    }
	
	public static class Presenter extends Handler {

		/**
		 * The weak reference keeps queued messages from holding on to a finished activity;
		 * messages are dropped once it has been collected.
		 */
		private final WeakReference<BaseActivity> mActivity;

		public static final int MSG_PRESENT = 1;

		public Presenter(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = mActivity.get();
			if (activity != null) {
				// Only MSG_PRESENT is acted on; any other what value is ignored.
				switch (msg.what) {
				case MSG_PRESENT:
					activity.present();
					break;
				}
			}
		}
	}
}
