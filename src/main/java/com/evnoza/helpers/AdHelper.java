/*
 * Loads ads using the ad unit id from the string resources. A banner loads straight into the given
 * view. For interstitials, the caller keeps the view count and passes it into getInterstitialAd,
 * then stores the value that comes back for the next call.
 */
package com.evnoza.helpers;

import android.app.Activity;

import com.evnoza.jokes.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {

	/** An interstitial is shown on every this many joke views. */
	public static final int INTERSTITIAL_EVERY = 5;

	public static void getBannerAd(Activity activity, AdView adView) {
		adView.setAdUnitId(activity.getString(R.string.ad_unit_id));
		adView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Counts one joke view and shows an interstitial when the count reaches a multiple of
	 * INTERSTITIAL_EVERY. Returns the new count.
	 */
	public static int getInterstitialAd(Activity activity, int count) {
		count++;
		// With INTERSTITIAL_EVERY at 5, a count that starts at 0 shows an ad on the 5th, 10th and
		// 15th calls. Every other call just returns the incremented count.
		if (count % INTERSTITIAL_EVERY == 0) {
			final InterstitialAd interstitial = new InterstitialAd(activity);
			interstitial.setAdUnitId(activity.getString(R.string.ad_unit_id));
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					interstitial.show();
				}
			});
			interstitial.loadAd(new AdRequest.Builder().build());
		}
		return count;
	}
}
