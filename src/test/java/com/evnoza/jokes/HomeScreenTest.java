/*
 * Drives the home screen end to end against JokesApiServer. It checks what home shows: the random
 * joke, the category list, the banner, and the recovery path when the API is down. It also checks
 * what the start counters in preferences trigger: the install event, release notes, and the review
 * prompt. logged counts Robolectric log lines, and other test classes reuse it.
 */
package com.evnoza.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoza.jokes.activities.MainActivity;

import jokesapi.JokesApiServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class HomeScreenTest extends JokesTestCase {

	/**
	 * Counts the log lines under tag whose text starts with message. The tests use it to see how
	 * often an ad or analytics call was made.
	 */
	static int logged(String tag, String message) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			count += item.msg.startsWith(message) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void showsRandomJokeAndCategories() throws Exception {
		MainActivity main = home();
		assertEquals(View.VISIBLE, main.findViewById(R.id.joke_content).getVisibility());
		assertTrue(text(main, R.id.joke_title).length() > 0);
		assertTrue(text(main, R.id.joke_material).length() > 0);
		assertTrue(text(main, R.id.joke_votes).matches("\\d+ RATINGS"));
		LinearLayout categories = (LinearLayout) main.findViewById(R.id.listCategoryItems);
		// The four categories come from the API data file, in its order, with Animals first.
		assertEquals(4, categories.getChildCount());
		assertEquals("Animals", ((TextView) categories.getChildAt(0).findViewById(R.id.categoryItem)).getText().toString());
		// One home screen loads exactly one banner.
		assertEquals(1, logged("AdView", "loadAd"));
	}

	@Test
	public void withoutTheApiTheDialogRetriesTheScreen() throws Exception {
		// The server is started again in finally, so the next screen and later steps have it even
		// if home() throws.
		JokesApiServer.stop();
		MainActivity main;
		try {
			main = home();
		} finally {
			startApi();
		}
		assertEquals(View.GONE, main.findViewById(R.id.joke_content).getVisibility());
		assertEquals("Internet Connection Lost", shadowOf(dialog()).getTitle().toString());
		// The positive button closes this screen and starts a new home screen. That new screen
		// loads with the API running again.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		MainActivity again = next(main, MainActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.id.joke_content).getVisibility());
	}

	@Test
	public void ratingTheRandomJokeShowsTheNewVotes() throws Exception {
		MainActivity main = home();
		int votes = Integer.parseInt(text(main, R.id.joke_votes).split(" ")[0]);
		// A touch at half the rating view's width opens the rating dialog. A touch at 0.9 of the
		// dialog's bar picks the rating.
		touch(main.findViewById(R.id.joke_rating), 0.5f);
		touch(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar), 0.9f);
		// Runs the started rating service and idles the main looper, so the updated vote count is
		// drawn before the check.
		runServices();
		assertEquals((votes + 1) + " RATINGS", text(main, R.id.joke_votes));
	}

	@Test
	public void appUrlComesFromTheApi() throws Exception {
		// Set during @Before: runServices there runs the ACTION_APPURL service that App.onCreate
		// started, and its SUCCESS reply fills App.url.
		assertEquals("http://api.jokes-backend.example/app", App.url);
	}

	@Test
	public void firstStartLogsInstallOnce() throws Exception {
		assertTrue(App.Settings.isFirstRun());
		home();
		// A second home screen must not log Install again, because isFirstRun is false by then.
		home();
		assertFalse(App.Settings.isFirstRun());
		assertEquals(1, logged("FlurryAgent", "logEvent Install"));
	}

	@Test
	public void releaseNotesShowAfterAnUpdate() throws Exception {
		// A stored code of 1, older than the app's version 2, makes home show the release notes
		// and store 2.
		App.Settings.setVersionCode(1);
		home();
		assertEquals("What's New?", shadowOf(dialog()).getTitle().toString());
		assertEquals("Version 1.1: new jokes, favorites and a faster joke screen.",
				shadowOf(dialog()).getMessage().toString());
		assertEquals(2, App.Settings.getVersionCode());
	}

	@Test
	public void firstInstallStoresTheVersionSilently() throws Exception {
		home();
		// A stored code of 0 means a fresh install: the version is saved with no dialog.
		assertNull(dialog());
		assertEquals(2, App.Settings.getVersionCode());
	}

	@Test
	public void reviewIsAskedEveryOtherHomeScreenFromTheSecondStart() throws Exception {
		home();
		assertNull(dialog());
		// Calling onCreate again bumps startCount to 2, as a second app start would. timeToAsk is
		// set back to true by hand.
		RuntimeEnvironment.getApplication().onCreate();
		App.timeToAsk = true;
		home();
		assertEquals("Enjoying the jokes?", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.evnoza.jokes", store.getDataString());
		// Clears the latest-dialog record, so dialog() is null unless a later home screen shows a
		// new one.
		ShadowAlertDialog.reset();
		home();
		assertNull(dialog());
		home();
		assertTrue(dialog().isShowing());
	}
}
