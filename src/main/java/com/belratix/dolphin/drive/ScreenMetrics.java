/*
 * Static screen size: initialize reads the display metrics, DemoRenderer overwrites them with the
 * surface size, and the oriented accessors and orientedRect return the stored values unchanged.
 */
package com.belratix.dolphin.drive;

import android.content.Context;
import android.util.DisplayMetrics;

import com.belratix.dolphin.drive.geometry.Rect;

/**
 * The size of the screen in pixels as it is held now.
 */
public class ScreenMetrics {
	public static int nativeWidth;
	public static int nativeHeight;

	/**
	 * Reads the display size; the renderer sets it again from the surface it gets.
	 */
	public static void initialize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		nativeWidth = metrics.widthPixels;
		nativeHeight = metrics.heightPixels;
	}

	public static int orientedWidth() {
		return nativeWidth;
	}

	public static int orientedHeight() {
		return nativeHeight;
	}

	public static Rect orientedRect() {
		// A rectangle at the origin covering the whole screen.
		return new Rect(0, 0, orientedWidth(), orientedHeight());
	}
}
