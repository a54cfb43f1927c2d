/*
 * Opens the privacy policy address kept in the string resources, in whatever app handles
 * ACTION_VIEW for it.
 */
package com.evnoza.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evnoza.jokes.R;

public class PrivacyUtils {

	/** Opens the privacy policy page in the browser. */
	public static void showPrivacyPolicy(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(activity.getString(R.string.privacy_policy_url))));
	}
}
