/*
 * Bundles a 16-bit pixel array with its bit layout and its size, so Texture can keep the pixels
 * and upload them with glTexImage2D.
 */
package com.belratix.dolphin.drive.images;

/**
 * The pixels of an image, 16 bits each, row by row from the top.
 */
public class PixelBuffer {
	public static class Header {
		public int width;
		public int height;

		public Header(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public final short[] data;
	public final PixelBufferBitMask mask;
	public final Header header;

	public PixelBuffer(short[] data, PixelBufferBitMask mask, Header header) {
		this.data = data;
		this.mask = mask;
		this.header = header;
	}
}
