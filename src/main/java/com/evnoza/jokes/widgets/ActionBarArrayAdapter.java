/*
 * Array adapter that lays out each entry of the action bar's navigation list with the app's own
 * simple_spinner_item layout.
 */
package com.evnoza.jokes.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.evnoza.jokes.R;

/**
 * Adapter for the action bar's navigation list.
 */
public class ActionBarArrayAdapter extends ArrayAdapter<String> {

	public ActionBarArrayAdapter(Context context, String[] items) {
		super(context, R.layout.simple_spinner_item, items);
	}
}
