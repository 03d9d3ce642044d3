/*
 * Two-field range record; release zeroes both, leaving an empty range.
 */
package com.belratix.dolphin.drive;

/**
 * Where one model's vertices lie in a TextureModelGroup's array.
 */
public class MetaModelInfo {
	public int startIndex;
	public int numPoints;

	public void release() {
		startIndex = 0;
		numPoints = 0;
	}
}
