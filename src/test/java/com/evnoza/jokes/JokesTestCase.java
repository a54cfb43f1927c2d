/*
 * Base for all screen tests. Before each test it starts JokesApiServer from a JSON data file and
 * makes AsyncTasks run inline. It then drains the services started so far. start, next and home
 * build activities from real intents and drain the services they start afterwards. So a test moves
 * screen to screen the way a user would, and everything queued has finished before the next check.
 */
package com.evnoza.jokes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoza.jokes.activities.JokeActivity;
import com.evnoza.jokes.activities.JokesActivity;
import com.evnoza.jokes.activities.MainActivity;

import jokesapi.JokesApiServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the jokes API stand-in and runs the app as Android would: the services it starts are run
 * and the activities it starts are built from the intents it sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JokesTestCase {

	/**
	 * The path comes from the jokes.data system property, or stubs/jokes.json when that property
	 * is unset. Tests that stop the server call this again to restart it.
	 */
	@Before
	public void startApi() throws Exception {
		JokesApiServer.start(System.getProperty("jokes.data", "stubs/jokes.json"));
		// Inline execution makes each AsyncTask finish inside execute, so results are ready when
		// the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// Runs the services App.onCreate started, such as the app url request, before the test
		// body.
		runServices();
	}

	/** Runs each service the app has started, in order, until none is left. */
	public static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The main looper is idled before each service runs and again after it, so posted results
		// land in order.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// A service started while another runs is queued and picked up by the same loop. The loop
		// stops only when the queue is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
					.asSubclass(IntentService.class);
			Robolectric.buildIntentService(service, intent).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static <T extends Activity> T start(Class<T> activity, Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible before its services
		// are run.
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		runServices();
		return started;
	}

	/** The launcher activity of the manifest, started as a phone starts it. */
	public static MainActivity home() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Uses the manifest's launch intent, so the test opens whichever activity the manifest
		// makes the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(MainActivity.class, launch);
	}

	/** Starts the activity that the given one started last, and checks its class. */
	public static <T extends Activity> T next(Activity from, Class<T> activity) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test if the last started activity is not of the expected class.
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return start(activity, intent);
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest alert dialog. */
	public static void press(int button) {
		dialog().getButton(button).performClick();
		// The click's posted work runs before the caller checks its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger put down and lifted at the given fraction of the view's width. */
	public static void touch(View view, float fraction) {
		// y is the vertical middle. x is the given fraction of the width, for example 0.5 of a
		// 200-pixel view is 100.
		float x = view.getWidth() * fraction, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 10 ms after the down, so the pair makes one tap at the same point.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the joke in the given row of the list of the category in the given row. */
	public static JokeActivity openJoke(int category, int joke) throws Exception {
		JokesActivity jokes = JokesListTest.openCategory(category);
		ListView list = (ListView) jokes.findViewById(R.id.listJokeItems);
		// getView builds the row view for that position, and clicking it runs the row's own
		// listener.
		list.getAdapter().getView(joke, null, list).performClick();
		return next(jokes, JokeActivity.class);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
