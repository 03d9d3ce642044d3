/*
 * Static holder shared by the renderer and the engine: the current GL, the touch-to-GL scale and
 * the viewport size that DemoRenderer sets.
 */
package com.belratix.dolphin.drive;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL the renderer was given and the size of the surface it draws on.
 */
public class GLWrapper {
	/** set by DemoRenderer; use only on the GL thread */
	public static GL10 gl;

	/** GL pixels per view pixel, for turning touch points into GL points */
	public static float scale = 1.0f;

	/** the viewport size in GL pixels */
	static int width;
	static int height;

	public static void ResetClearColor() {
		// Opaque black.
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	}

	public static float largestDimension() {
		// Camera uses it to set zoomMin.
		return Math.max(width, height);
	}
}
