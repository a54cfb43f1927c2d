/*
 * Checks push handling and the category adapter. A pushed message must become a notification whose
 * tap opens a working home screen. A hand-built category row must open that category's list.
 */
package com.evnoza.jokes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoza.jokes.activities.JokesActivity;
import com.evnoza.jokes.activities.MainActivity;
import com.evnoza.jokes.adapters.CategoryListAdapter;
import com.evnoza.jokes.services.GCMIntentService;
import com.evnoza.jokes.values.JokeInfo;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushAndAdapterTest extends JokesTestCase {

	@Test
	public void pushedMessageBecomesANotificationThatOpensTheHomeScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Queues GCMIntentService with a message. runServices then runs it like any other started
		// service.
		app.startService(new Intent(app, GCMIntentService.class).putExtra("message", "New jokes are in!"));
		runServices();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("New jokes are in!", notification.extras.getString(Notification.EXTRA_TEXT));
		// Sending the PendingIntent starts its activity, which Robolectric records as the next
		// started activity.
		notification.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		MainActivity main = start(MainActivity.class, open);
		// The home screen opened from the notification loads the same four categories as a normal
		// start.
		assertEquals(4, ((LinearLayout) main.findViewById(R.id.listCategoryItems)).getChildCount());
	}

	@Test
	public void categoryAdapterRowsOpenTheirCategory() throws Exception {
		MainActivity main = home();
		// One category built by hand: only category and category_id are needed for a row.
		JokeInfo food = new JokeInfo();
		food.category = "Food";
		food.category_id = 2;
		CategoryListAdapter adapter = new CategoryListAdapter(main, R.layout.list_item, R.id.categoryItem,
				Arrays.asList(food));
		// Any ViewGroup works as the parent for building a row.
		View row = adapter.getView(0, null, new LinearLayout(main));
		assertEquals("Food", ((TextView) row.findViewById(R.id.categoryItem)).getText().toString());
		// The row's click starts the list for category_id 2, which the API returns in the order
		// checked below.
		row.performClick();
		JokesActivity jokes = next(main, JokesActivity.class);
		assertEquals("FOOD", text(jokes, R.id.category_name));
		assertEquals("Cheese Secret;Tired Tomato;Cookie Doctor;Banana Break;",
				JokesListTest.titles((ListView) jokes.findViewById(R.id.listJokeItems)));
	}
}
