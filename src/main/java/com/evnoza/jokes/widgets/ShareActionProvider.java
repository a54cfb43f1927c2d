/*
 * Supplies a bare share button as the menu item's action view and attaches no behaviour to it.
 * Clicks do nothing until the activity sets a listener on the returned button.
 */
package com.evnoza.jokes.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.view.ActionProvider;

/**
 * Action provider of the share menu item. Its action view is the share button; the activity sets
 * the button's click listener.
 */
public class ShareActionProvider extends ActionProvider {

	private final Context mContext;

	public ShareActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView() {
		ImageButton button = new ImageButton(mContext);
		button.setImageResource(android.R.drawable.ic_menu_share);
		// ShareAndNavigationTest.shareButton finds this button by exactly this content
		// description, so changing the text breaks that lookup.
		button.setContentDescription("Share");
		return button;
	}
}
