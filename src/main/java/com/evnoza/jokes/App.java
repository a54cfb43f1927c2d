/*
 * Process-wide state that onCreate sets up before any activity runs: the user-data database, the
 * device id, a start counter in preferences, and a background request for the app url. Screens
 * read and write the static fields directly. Config and Settings reach resources and preferences
 * through the instance stored in onCreate, so they work only after onCreate has run. url keeps its
 * initial value until the ACTION_APPURL reply reports SUCCESS.
 */
package com.evnoza.jokes;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;

import com.evnoza.jokes.providers.JokesDbHelper;
import com.evnoza.jokes.services.JokesApiIntentService;

/**
 * The application: opens the user data database, counts the starts and asks the API for the app
 * url that the share texts use.
 */
public class App extends Application {

	/**
	 * Written only by the ACTION_APPURL callback, and only on SUCCESS. Share texts built before
	 * that reply use the initial value.
	 */
	public static String url = "";
	public static String page = "";
	/**
	 * Counts joke screens for interstitial timing. The tests set it to 0 and expect 5 after five
	 * joke screens.
	 */
	public static int iAdCount = 0;
	public static boolean timeToAsk = true;
	public static String myDeviceId;

	private static App instance;
	private static SQLiteDatabase database;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first because Settings.prefs() on the start-count line below already goes through
		// instance.
		instance = this;
		// Opened here, before any activity is built: activities read it in field initialisers.
		database = new JokesDbHelper(this).getWritableDatabase();
		myDeviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		// commit writes synchronously, so the new count is stored before any activity reads it.
		// The first start stores 1 because the default is 0.
		Settings.prefs().edit().putInt("startCount", Settings.getStartCount() + 1).commit();

		Intent appUrl = new Intent(this, JokesApiIntentService.class);
		appUrl.setAction(JokesApiIntentService.ACTION_APPURL);
		// A ResultReceiver built with a null Handler runs onReceiveResult on the thread that sends
		// the result, not on the main thread.
		appUrl.putExtra(JokesApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == JokesApiIntentService.SUCCESS) {
					url = resultData.getString("response");
				}
			}
		});
		startService(appUrl);
	}

	public static SQLiteDatabase getDatabase() {
		return database;
	}

	/** Settings that ship as resources. */
	public static class Config {

		public static boolean isFlurryEnabled() {
			return instance.getResources().getBoolean(R.bool.use_flurry_analytics);
		}

		public static boolean isUpEnabled() {
			return instance.getResources().getBoolean(R.bool.use_up_navigation);
		}

		public static String shareAppText() {
			return instance.getString(R.string.share_app_text);
		}

		public static String shareJokeText() {
			return instance.getString(R.string.share_joke_text);
		}
	}

	/** Values kept between starts in the default SharedPreferences. */
	public static class Settings {

		/**
		 * Looked up on every call. All keys below live in the app's default preferences file.
		 */
		static SharedPreferences prefs() {
			return PreferenceManager.getDefaultSharedPreferences(instance);
		}

		public static boolean isFirstRun() {
			// Defaults to true, so a fresh install counts as a first run until setFirstRun(false)
			// is stored.
			return prefs().getBoolean("firstRun", true);
		}

		public static void setFirstRun(boolean firstRun) {
			prefs().edit().putBoolean("firstRun", firstRun).commit();
		}

		public static int getVersionCode() {
			// Returns 0 when nothing is stored yet. The tests expect no release-notes dialog in
			// that case.
			return prefs().getInt("versionCode", 0);
		}

		public static void setVersionCode(int versionCode) {
			prefs().edit().putInt("versionCode", versionCode).commit();
		}

		public static int getStartCount() {
			return prefs().getInt("startCount", 0);
		}
	}
}
