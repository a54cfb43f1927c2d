/*
 * Covers the joke screen. It checks the previous/next arrows within a category and a wider list,
 * the favorite heart, the rating dialog, and the interstitial every fifth screen. udata reads the
 * app's jokes_udata table directly to confirm what was stored locally. JokesApiServer.requests
 * records which API calls were sent.
 */
package com.evnoza.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.evnoza.jokes.activities.JokeActivity;

import jokesapi.JokesApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class JokeScreenTest extends JokesTestCase {

	/**
	 * Returns one column of a joke's jokes_udata row as an int, or -1 when there is no row.
	 */
	static int udata(long jokeId, String column) {
		Cursor c = App.getDatabase().rawQuery("SELECT " + column + " FROM jokes_udata WHERE joke_id = ?",
				new String[] { String.valueOf(jokeId) });
		int value = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return value;
	}

	@Test
	public void arrowsWalkTheCategoryAndHideAtTheEnds() throws Exception {
		// First joke of the third category. It has no previous joke, so that arrow is INVISIBLE.
		JokeActivity joke = openJoke(2, 0);
		assertEquals("PRINTER TROUBLE", text(joke, R.id.joke_title));
		assertTrue(text(joke, R.id.joke_material).startsWith("Why did the printer go to therapy?"));
		assertTrue(text(joke, R.id.joke_txt_rating).matches("\\d/5 STARS \\(\\d+ RATINGS\\)"));
		assertEquals(View.INVISIBLE, joke.findViewById(R.id.page_previous).getVisibility());
		joke.findViewById(R.id.page_next).performClick();
		joke = next(joke, JokeActivity.class);
		assertEquals("CALENDAR DAYS", text(joke, R.id.joke_title));
		assertEquals(View.VISIBLE, joke.findViewById(R.id.page_previous).getVisibility());
		joke.findViewById(R.id.page_next).performClick();
		joke = next(joke, JokeActivity.class);
		assertEquals("STAPLER LOVE", text(joke, R.id.joke_title));
		// STAPLER LOVE is the last joke of the category, so the next arrow is hidden.
		assertEquals(View.INVISIBLE, joke.findViewById(R.id.page_next).getVisibility());
		joke.findViewById(R.id.page_previous).performClick();
		assertEquals("CALENDAR DAYS", text(next(joke, JokeActivity.class), R.id.joke_title));
	}

	@Test
	public void arrowsWorkInAListOfOtherJokes() throws Exception {
		// Built directly with id as a string and lt "all". Next then leads to a joke outside the
		// category walked above.
		JokeActivity joke = start(JokeActivity.class, new Intent().putExtra("id", "2").putExtra("lt", "all"));
		joke.findViewById(R.id.page_next).performClick();
		assertEquals("A SHY SNAIL", text(next(joke, JokeActivity.class), R.id.joke_title));
	}

	@Test
	public void heartTogglesTheFavoriteHereAndOnTheServer() throws Exception {
		JokeActivity joke = openJoke(1, 1);
		ImageView heart = (ImageView) joke.findViewById(R.id.fav_joke);
		assertEquals(0, heart.getDrawable().getLevel());
		// Cleared after opening, so only the two heart clicks' requests are compared.
		JokesApiServer.requests.clear();
		heart.performClick();
		runServices();
		// The drawable level is the favorite state: 1 when marked, 0 when not.
		assertEquals(1, heart.getDrawable().getLevel());
		assertEquals(1, udata(20, "favorite"));
		heart.performClick();
		runServices();
		assertEquals(0, heart.getDrawable().getLevel());
		assertEquals(0, udata(20, "favorite"));
		assertEquals("[/jokes.php?f=ufav&id=20&act=on, /jokes.php?f=ufav&id=20&act=off]",
				JokesApiServer.requests.toString());
	}

	@Test
	public void favoriteIsKeptWhenTheApiCannotBeReached() throws Exception {
		JokeActivity joke = openJoke(1, 2);
		JokesApiServer.stop();
		try {
			joke.findViewById(R.id.fav_joke).performClick();
			runServices();
			// With the server stopped the request fails, but the local row still has favorite 1.
			assertEquals(1, udata(21, "favorite"));
		} finally {
			startApi();
		}
	}

	@Test
	public void ratingIsSentShownAndKept() throws Exception {
		JokeActivity joke = openJoke(1, 3);
		// Keeps only the number inside "(n RATINGS)", for example "3/5 STARS (12 RATINGS)" becomes
		// "12".
		String votes = text(joke, R.id.joke_txt_rating).replaceAll(".*\\((\\d+) RATINGS\\)", "$1");
		touch(joke.findViewById(R.id.users_rating), 0.5f);
		Dialog rate = ShadowDialog.getLatestDialog();
		JokesApiServer.requests.clear();
		// A touch at 0.7 of the bar gives a rating of 4, which the request carries as r=4.0. The
		// dialog closes by itself once a rating is picked.
		touch(rate.findViewById(R.id.ratingBar), 0.7f);
		assertFalse(rate.isShowing());
		runServices();
		assertEquals("[/jokes.php?f=urate&id=22&r=4.0&or=0.0]", JokesApiServer.requests.toString());
		assertEquals("4/5 STARS (" + (Integer.parseInt(votes) + 1) + " RATINGS)", text(joke, R.id.joke_txt_rating));
		assertEquals(4, udata(22, "rating"));

		// Going back and forward rebuilds the screen, so the rating of 4 seen there comes from
		// what was stored.
		joke.findViewById(R.id.page_previous).performClick();
		joke = next(joke, JokeActivity.class);
		joke.findViewById(R.id.page_next).performClick();
		joke = next(joke, JokeActivity.class);
		assertEquals(4f, ((RatingBar) joke.findViewById(R.id.users_rating)).getRating(), 0f);
	}

	@Test
	public void cancelClosesTheRatingDialogWithNothingSent() throws Exception {
		JokeActivity joke = openJoke(1, 0);
		touch(joke.findViewById(R.id.users_rating), 0.5f);
		Dialog rate = ShadowDialog.getLatestDialog();
		JokesApiServer.requests.clear();
		rate.findViewById(R.id.btnCancel).performClick();
		runServices();
		assertFalse(rate.isShowing());
		assertTrue(JokesApiServer.requests.isEmpty());
	}

	@Test
	public void everyFifthJokeScreenShowsAnInterstitial() throws Exception {
		// Reset so the counter starts at zero within this test.
		App.iAdCount = 0;
		JokeActivity joke = openJoke(0, 0);
		// Opening the first joke counts 1, and four next clicks make 5. The interstitial must not
		// show before the fifth screen.
		for (int i = 0; i < 4; i++) {
			assertEquals(0, HomeScreenTest.logged("InterstitialAd", "show"));
			joke.findViewById(R.id.page_next).performClick();
			joke = next(joke, JokeActivity.class);
		}
		assertEquals(5, App.iAdCount);
		assertEquals(1, HomeScreenTest.logged("InterstitialAd", "show"));
	}
}
