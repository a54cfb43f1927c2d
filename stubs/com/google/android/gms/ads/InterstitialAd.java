// Stand-in for the Google Mobile Ads interstitial, which no package registry here serves: loading
// reports the ad as loaded at once, and showing only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private static final String TAG = "InterstitialAd";
	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd " + adUnitId);
		if (listener != null) {
			// Called during `loadAd`; the library calls back later, after fetching an ad.
			listener.onAdLoaded();
		}
	}

	public void show() {
		Log.i(TAG, "show " + adUnitId);
	}
}
