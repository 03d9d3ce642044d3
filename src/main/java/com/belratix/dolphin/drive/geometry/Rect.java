/*
 * Holds an axis-aligned rectangle as an origin plus a size, with an emptiness test and a half-open
 * point test.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * A rectangle from (x, y) spanning width by height; used both for screen areas and for board
 * areas (y then holds z).
 */
public class Rect {
	public float x, y, width, height;

	public Rect() {
	}

	public Rect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rect(Rect r) {
		this(r.x, r.y, r.width, r.height);
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	/**
	 * The near edges count as inside, the far edges do not.
	 */
	public boolean contains(CGPoint p) {
		// The ranges are half-open, so a shared edge belongs to one neighbour only, and a
		// rectangle with zero or negative width or height contains nothing.
		return p.x >= x && p.x < x + width && p.y >= y && p.y < y + height;
	}
}
