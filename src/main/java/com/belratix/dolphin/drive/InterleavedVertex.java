/*
 * Mutable record of nine public fields with no behaviour.
 */
package com.belratix.dolphin.drive;

/**
 * One model vertex as the model groups hold it: position, texture coordinate and 0-255 colour.
 */
public class InterleavedVertex {
	public float x, y, z;
	public float u, v;
	public int r, g, b, a;
}
