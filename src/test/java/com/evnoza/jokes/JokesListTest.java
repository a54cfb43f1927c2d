/*
 * Covers the category and favorites lists. It checks paging by offset with a loading footer, empty
 * and failed results, and the ids sent for favorites. openCategory and titles are also used by
 * other test classes.
 */
package com.evnoza.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evnoza.jokes.activities.JokeActivity;
import com.evnoza.jokes.activities.JokesActivity;
import com.evnoza.jokes.activities.MainActivity;
import com.evnoza.jokes.values.JokeInfo;

import jokesapi.JokesApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class JokesListTest extends JokesTestCase {

	/**
	 * Opens home, clicks the category in the given row, and builds the JokesActivity it started.
	 */
	static JokesActivity openCategory(int row) throws Exception {
		MainActivity main = home();
		((LinearLayout) main.findViewById(R.id.listCategoryItems)).getChildAt(row).performClick();
		return next(main, JokesActivity.class);
	}

	/**
	 * Concatenates the titles of the list rows, each followed by ';', leaving out the footer rows.
	 */
	static String titles(ListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			titles.append(((JokeInfo) list.getItemAtPosition(i)).title).append(';');
		}
		return titles.toString();
	}

	@Test
	public void scrollingToTheEndLoadsPagesUntilTheTotal() throws Exception {
		JokesActivity jokes = openCategory(0);
		ListView list = (ListView) jokes.findViewById(R.id.listJokeItems);
		assertEquals("ANIMALS", text(jokes, R.id.category_name));
		// The first page holds 16 jokes, and one footer row shows that more can load.
		assertEquals(16, list.getCount() - list.getFooterViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		JokesApiServer.requests.clear();
		// Selecting position 16, the footer, makes the list request the next page at offset 16.
		list.setSelection(16);
		ShadowLooper.idleMainLooper();
		runServices();
		assertEquals("[/jokes.php?f=jokes&o=16&cid=1]", JokesApiServer.requests.toString());
		// Two more jokes make 18 rows. The footer is removed once all of the category's jokes are
		// loaded.
		assertEquals(18, list.getCount());
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("Chicken Crossing", ((JokeInfo) list.getItemAtPosition(16)).title);
	}

	@Test
	public void emptyCategorySaysSoWithoutTheDialog() throws Exception {
		// The fourth category has no jokes. That shows the status text and no connection dialog.
		JokesActivity jokes = openCategory(3);
		assertEquals("No results to display at this time.", text(jokes, R.id.status));
		assertNull(dialog());
	}

	@Test
	public void emptyCategoryIdIsNotSent() throws Exception {
		JokesApiServer.requests.clear();
		JokesActivity jokes = start(JokesActivity.class,
				new Intent().putExtra("lt", "category").putExtra("category", "Animals").putExtra("cid", ""));
		// An empty cid leaves the cid parameter out of the request entirely.
		assertEquals("[/jokes.php?f=jokes&o=0]", JokesApiServer.requests.toString());
		assertEquals("No results to display at this time.", text(jokes, R.id.status));
	}

	@Test
	public void failedRequestShowsTheDialog() throws Exception {
		MainActivity main = home();
		((LinearLayout) main.findViewById(R.id.listCategoryItems)).getChildAt(1).performClick();
		// Stopped after the click but before the list activity is built, so only its request
		// fails.
		JokesApiServer.stop();
		JokesActivity jokes;
		try {
			jokes = next(main, JokesActivity.class);
		} finally {
			startApi();
		}
		assertEquals("No results to display at this time.", text(jokes, R.id.status));
		assertEquals("Internet Connection Lost", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void favoritesListShowsTheMarkedJokes() throws Exception {
		// Marks the third joke of the first category, then the joke two steps later, as favorites.
		JokeActivity joke = openJoke(0, 2);
		joke.findViewById(R.id.fav_joke).performClick();
		joke.findViewById(R.id.page_next).performClick();
		joke = next(joke, JokeActivity.class);
		joke.findViewById(R.id.page_next).performClick();
		joke = next(joke, JokeActivity.class);
		joke.findViewById(R.id.fav_joke).performClick();
		runServices();

		JokesApiServer.requests.clear();
		joke.getSupportActionBar().setSelectedNavigationItem(2);
		JokesActivity favs = next(joke, JokesActivity.class);
		ListView list = (ListView) favs.findViewById(R.id.listJokeItems);
		// Favorite ids are sent joined by '-', with a trailing '-' after the last one.
		assertEquals("[/jokes.php?f=jokes&o=0&ids=3-5-]", JokesApiServer.requests.toString());
		assertEquals("A Shy Snail;Fish Money;", titles(list));

		// Clicking the second favorite row opens that joke. Its previous arrow then walks the
		// favorites list, not a category.
		list.getAdapter().getView(1, null, list).performClick();
		joke = next(favs, JokeActivity.class);
		assertEquals("FISH MONEY", text(joke, R.id.joke_title));
		joke.findViewById(R.id.page_previous).performClick();
		assertEquals("A SHY SNAIL", text(next(joke, JokeActivity.class), R.id.joke_title));
	}
}
