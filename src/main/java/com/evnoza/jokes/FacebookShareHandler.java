/*
 * Forwards the incoming message extra as a plain-text send, limited to the Facebook app's package.
 * It then finishes at once, so this activity never stays on screen.
 */
package com.evnoza.jokes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the "message" extra to the Facebook app and finishes.
 */
public class FacebookShareHandler extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("message"));
		send.setPackage("com.facebook.katana");
		startActivity(send);
		finish();
	}
}
