/*
 * Turns a pushed "message" extra into a notification. Tapping it brings up the activity that the
 * subclass names. Each intent is handled on IntentService's worker thread: the channel is ensured,
 * a PendingIntent to the main activity is built, and then a single notification is posted.
 * Subclasses only choose which activity opens.
 */
package com.evnoza.services;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

/**
 * Turns a pushed "message" into a notification that opens the app's main activity.
 */
public abstract class BaseGCMIntentService extends IntentService {

	private static final String CHANNEL_ID = "push";

	public BaseGCMIntentService() {
		// The name IntentService gives its worker thread.
		super("GCMIntentService");
	}

	/** The activity that the notification opens. */
	public abstract Class<? extends Activity> getMainActivityClass();

	@Override
	protected void onHandleIntent(Intent intent) {
		String message = intent.getStringExtra("message");
		// A push without a message extra is dropped with no notification.
		if (message == null) {
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
		// Recreating a channel with an existing id keeps that channel, so this runs on every push.
		// The channel is named after the app label.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
				NotificationManager.IMPORTANCE_DEFAULT));

		Intent open = new Intent(this, getMainActivityClass());
		// CLEAR_TOP reuses an existing instance of the main activity in the task, closing the
		// activities above it instead of stacking another copy.
		open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 and an equal intent give the same PendingIntent every time, which
		// UPDATE_CURRENT refreshes. IMMUTABLE keeps the receiver from changing the intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(appName)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		// The id is fixed at 1, so a newer push replaces the shown notification instead of adding
		// a second one.
		manager.notify(1, notification);
	}
}
