/*
 * Each layout carries the format and type pair that Texture passes to glTexImage2D, so a new
 * layout needs its GL pair here.
 */
package com.belratix.dolphin.drive.images;

import javax.microedition.khronos.opengles.GL11;

/**
 * How the bits of a 16-bit pixel hold its colour, with the matching GL format and type.
 */
public enum PixelBufferBitMask {
	/** 4 bits each of red, green, blue and alpha */
	RGBA4444(GL11.GL_RGBA, GL11.GL_UNSIGNED_SHORT_4_4_4_4);

	public final int glFormat;
	public final int glType;

	PixelBufferBitMask(int glFormat, int glType) {
		this.glFormat = glFormat;
		this.glType = glType;
	}
}
