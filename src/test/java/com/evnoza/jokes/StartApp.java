/*
 * Launches the app's home activity, which `home()` inherited from `JokesTestCase` returns, under
 * Robolectric with native graphics so views really render. It takes the dialog still showing on
 * top if there is one, and otherwise the activity's window. It prints the visible text of that
 * view tree, then draws the same tree into a PNG under target.
 */
package com.evnoza.jokes;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): launches the app as a phone does, prints what its first screen
 * shows and saves a screenshot of it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JokesTestCase {

	@Test
	public void launch() throws Exception {
		Activity main = home();
		System.out.println("== " + main.getClass().getSimpleName());
		View screen = main.getWindow().getDecorView();
		// Robolectric keeps the last dialog created, so this may be a dialog already dismissed;
		// only one still showing replaces the activity's window.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog on top:");
			screen = dialog.getWindow().getDecorView();
		}
		print(screen);
		// The bitmap takes the decor view's laid-out size, so layout must have run: a width or
		// height of 0 makes `createBitmap` throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertNotNull(bitmap);
	}

	/**
	 * Prints depth-first in child order; an invisible or gone view skips its whole subtree, and a
	 * `TextView` with empty text prints nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
