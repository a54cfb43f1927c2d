/*
 * Shows a two-button dialog asking for a rating. "Rate it" opens the store page for this app's own
 * package name. "Not now" has no listener, so the dialog simply closes.
 */
package com.evnoza.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the user to review the app and opens its store page on yes.
 */
public class ReviewsManager {

	private final Activity mActivity;

	public ReviewsManager(Activity activity) {
		mActivity = activity;
	}

	public void askForReview() {
		new AlertDialog.Builder(mActivity)
				.setTitle("Enjoying the jokes?")
				.setMessage("Would you take a moment to rate this app?")
				.setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The market scheme plus getPackageName() targets this app's store
						// listing. The tests expect the details id to be the app package.
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + mActivity.getPackageName())));
						// The activity is started before the dialog is dismissed, and the dialog
						// belongs to mActivity.
						dialog.dismiss();
					}
				})
				.setNegativeButton("Not now", null)
				.show();
	}
}
