/*
 * Holds one colour as four int components; the three-argument constructor makes it fully opaque,
 * with alpha 255.
 */
package com.belratix.dolphin.drive.images;

/**
 * An RGBA colour with 0-255 components.
 */
public class Color {
	public int r, g, b, a;

	public Color(int r, int g, int b) {
		this(r, g, b, 255);
	}

	public Color(int r, int g, int b, int a) {
		set(r, g, b, a);
	}

	public void set(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
