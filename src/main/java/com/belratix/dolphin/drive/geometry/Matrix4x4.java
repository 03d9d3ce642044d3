/*
 * Holds a 4 by 4 matrix as a flat float array.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * Sixteen floats; Quaternion fills it row by row.
 */
public class Matrix4x4 {
	public float[] data = new float[16];
}
