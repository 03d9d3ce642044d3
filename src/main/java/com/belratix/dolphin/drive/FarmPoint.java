/*
 * Plain pair of integer board coordinates in x and z.
 */
package com.belratix.dolphin.drive;

/**
 * A board position in server units (120 per tile).
 */
public class FarmPoint {
	public int x;
	public int z;

	public FarmPoint(int x, int z) {
		this.x = x;
		this.z = z;
	}
}
