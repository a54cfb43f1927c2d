package com.evnoza.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoza.jokes.activities.MainActivity;

import org.junit.Test;

public class HomeScreenTest extends JokesTestCase {

	@Test
	public void showsRandomJokeAndCategories() throws Exception {
		MainActivity main = home();
		assertEquals(View.VISIBLE, main.findViewById(R.id.joke_content).getVisibility());
		assertTrue(((TextView) main.findViewById(R.id.joke_title)).getText().length() > 0);
		assertTrue(((TextView) main.findViewById(R.id.joke_votes)).getText().toString().endsWith(" RATINGS"));
		LinearLayout categories = (LinearLayout) main.findViewById(R.id.listCategoryItems);
		assertEquals(4, categories.getChildCount());
		assertEquals("Animals", ((TextView) categories.getChildAt(0).findViewById(R.id.categoryItem)).getText().toString());
	}
}
