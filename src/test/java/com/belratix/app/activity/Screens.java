/*
 * Holds the helpers that the screen tests share. open turns the intent an activity just started
 * into a set-up Robolectric activity of the expected class. views walks a view tree to collect
 * views of one type. names and named read list rows by their name_label text or pick a row by that
 * text. tapFloor sends a short touch on a floor tile and then runs one input step of the game
 * loop, so it needs DriveEngine.currentScene to exist, which is the case once the game has
 * launched.
 */
package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** What the screen tests do with the screens: open, find, tap. */
public class Screens {
	/** The screen the last one started (through CallCenter's intent), built as the system would. */
	public static <T extends Activity> T open(Activity from, Class<T> screen) {
		// The shadow hands out started intents one at a time, so calling open twice reads the next
		// intent rather than the same one again.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// This fails with a clear message when the click started a different screen from the one
		// the test expects.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The new screen is built from the same intent, so the extras the caller put in it reach
		// the activity, and setup() takes it through the lifecycle until it is visible.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static <T extends View> List<T> views(Activity activity, Class<T> type) {
		// Searching from the decor view covers the whole window and not only the layout set as
		// content.
		return views(activity.getWindow().getDecorView(), type);
	}

	/** The views of that type in and under root, in layout order. */
	public static <T> List<T> views(View root, Class<T> type) {
		// The search is depth first and takes the root before its children, so a matching group
		// that holds a matching child gives [group, child], and rows come back in screen order.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	static List<String> names(List<? extends View> views) {
		List<String> names = new ArrayList<String>();
		for (View view : views) {
			// Each view must hold a TextView with id name_label; without one, findViewById returns
			// null and this line throws.
			names.add(((TextView) view.findViewById(R.id.name_label)).getText().toString());
		}
		return names;
	}

	static <T extends View> T named(List<T> views, String name) {
		for (T view : views) {
			if (((TextView) view.findViewById(R.id.name_label)).getText().toString().equals(name)) {
				return view;
			}
		}
		// The failure lists the names that were present, for example "Coats is not listed in
		// [T-Shirts, Jeans]", so a renamed or missing row is easy to spot.
		throw new AssertionError(name + " is not listed in " + names(views));
	}

	/** A tap on the middle of the floor tile at (x, z), then the game loop's input step. */
	public static void tapFloor(GameActivity game, float x, float z) {
		// Adding 0.5 to x and z aims at the middle of the tile: tile (2, 1) is aimed at the point
		// (2.5, 0, 1.5) and then projected to screen pixels.
		CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(x + 0.5f, 0, z + 0.5f));
		long time = SystemClock.uptimeMillis();
		game.getGLView().onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		// The finger lifts 80 ms after it went down, at the same point, so the gesture is a short
		// press without movement.
		game.getGLView().onTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, point.x, point.y, 0));
		// The touch events are only queued; firing this selector processes them, so the caller can
		// check their effects as soon as this returns.
		GameController.instance().fireGameLoopTimedSelector("GameInputHandler.processInputQueue()");
	}
}
