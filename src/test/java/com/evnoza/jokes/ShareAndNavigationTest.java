/*
 * Covers sharing and the action bar. A joke or the app can be shared through a chooser (positive
 * button) or the Facebook route (negative button), from the share button and the share menu item.
 * The navigation list must reach home, favorites and the privacy page from every screen, and up
 * must lead home. The helpers unwrap the chooser and run FacebookShareHandler to reach the text
 * that actually gets sent.
 */
package com.evnoza.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evnoza.jokes.activities.BaseActivity;
import com.evnoza.jokes.activities.JokeActivity;
import com.evnoza.jokes.activities.JokesActivity;
import com.evnoza.jokes.activities.MainActivity;

import org.junit.Test;

public class ShareAndNavigationTest extends JokesTestCase {

	/** The text of the send intent inside the chooser that the activity started last. */
	static String sharedText(Activity activity) {
		// Chooser intents nest the real intent in EXTRA_INTENT, so they are unwrapped until a
		// plain send intent is reached.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		while (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** What FacebookShareHandler, started by the activity, hands to the Facebook app. */
	static String facebookText(Activity activity) throws Exception {
		// Builds the started FacebookShareHandler, which sends at once and finishes.
		FacebookShareHandler handler = next(activity, FacebookShareHandler.class);
		Intent send = shadowOf(handler).getNextStartedActivity();
		assertEquals("com.facebook.katana", send.getPackage());
		assertTrue(handler.isFinishing());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	static View shareButton(View view) {
		// Depth-first search by content description. It returns the first match, or null when the
		// tree has none.
		if ("Share".equals(view.getContentDescription())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shareButton(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void jokeIsSharedByChooserOrFacebook() throws Exception {
		JokeActivity joke = openJoke(2, 2);
		// Joke share text: a lead-in, the title, the joke text, and the app url from App.url after
		// "app: ".
		String expected = "Here is a joke for you:\n\nStapler Love\n\nWhat did the stapler say to the paper?\n"
				+ "I'm attached to you.\n\napp: http://api.jokes-backend.example/app";
		joke.findViewById(R.id.share_joke).performClick();
		assertEquals("How to Share", shadowOf(dialog()).getTitle().toString());
		// The positive button shares through the chooser. The second share below uses the negative
		// button for the Facebook route.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(expected, sharedText(joke));
		joke.findViewById(R.id.share_joke).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(expected, facebookText(joke));
	}

	@Test
	public void appIsSharedFromTheActionBarOnEveryScreen() throws Exception {
		String expected = "Get a laugh every day with this jokes app: http://api.jokes-backend.example/app";
		MainActivity main = home();
		JokesActivity jokes = JokesListTest.openCategory(1);
		JokeActivity joke = openJoke(1, 0);
		// The same checks run on all three screens, since each is a BaseActivity.
		for (BaseActivity activity : new BaseActivity[] { main, jokes, joke }) {
			shareButton(activity.getWindow().getDecorView()).performClick();
			assertEquals("How to Share", shadowOf(dialog()).getTitle().toString());
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(expected, sharedText(activity));
			shareButton(activity.getWindow().getDecorView()).performClick();
			press(AlertDialog.BUTTON_NEGATIVE);
			assertEquals(expected, facebookText(activity));

			shadowOf(activity).clickMenuItem(R.id.menu_item_share);
			press(AlertDialog.BUTTON_POSITIVE);
			// The share menu item sends the activity's own getMessage(), not the app text the
			// share button sends.
			assertEquals(activity.getMessage(), sharedText(activity));
			shadowOf(activity).clickMenuItem(R.id.menu_item_share);
			press(AlertDialog.BUTTON_NEGATIVE);
			assertEquals(activity.getMessage(), facebookText(activity));
		}
	}

	@Test
	public void actionBarListNavigatesFromEveryScreen() throws Exception {
		MainActivity main = home();
		JokesActivity jokes = JokesListTest.openCategory(1);
		JokeActivity joke = openJoke(1, 0);
		for (BaseActivity activity : new BaseActivity[] { main, jokes, joke }) {
			// Navigation positions 1, 2 and 3 lead to home, favorites (lt "favs") and the privacy
			// page.
			activity.getSupportActionBar().setSelectedNavigationItem(1);
			assertEquals(MainActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			activity.getSupportActionBar().setSelectedNavigationItem(2);
			Intent favs = shadowOf(activity).getNextStartedActivity();
			assertEquals(JokesActivity.class.getName(), favs.getComponent().getClassName());
			assertEquals("favs", favs.getStringExtra("lt"));
			activity.getSupportActionBar().setSelectedNavigationItem(3);
			Intent policy = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, policy.getAction());
			assertEquals("http://api.jokes-backend.example/privacy.html", policy.getDataString());
		}
		// Only screens below home are checked for up navigation, and up always starts
		// MainActivity.
		for (BaseActivity activity : new BaseActivity[] { jokes, joke }) {
			shadowOf(activity).clickMenuItem(android.R.id.home);
			Intent up = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		}
	}
}
