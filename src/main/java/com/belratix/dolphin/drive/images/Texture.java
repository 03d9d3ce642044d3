/*
 * Keeps one texture on the card. When glName is 0, use re-uploads the kept pixels or asks
 * TextureManager for them once. The loaded pixels come back through createAndSendS8i16Texture,
 * which calls send. glName and loadRequested record whether an image is on the card or pending,
 * and the free methods reset them so that a later use starts over.
 */
package com.belratix.dolphin.drive.images;

import static javax.microedition.khronos.opengles.GL10.GL_LINEAR;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_2D;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MAG_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MIN_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_S;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_T;
import static javax.microedition.khronos.opengles.GL10.GL_REPEAT;

import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.TextureManager;

import java.nio.ShortBuffer;

/**
 * One texture file. Nothing is loaded until the first use(), which asks TextureManager for the
 * image; until it arrives the texture binds nothing. The pixels are kept (when keepLocalCopy) so
 * the GL image can be made again after the GL context is lost.
 */
public class Texture {
	public long lastUsedTime;

	private final String filePath;
	private final boolean keepLocalCopy;
	private PixelBuffer localCopy;
	/** the GL texture name, 0 when there is none on the card */
	private int glName;
	private boolean loadRequested;

	public Texture(String filePath, boolean keepLocalCopy) {
		this.filePath = filePath;
		this.keepLocalCopy = keepLocalCopy;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Binds the texture for drawing; runs on the GL thread.
	 */
	public void use() {
		lastUsedTime = System.currentTimeMillis();
		// Restores the image from the kept pixels after freeGraphicsCardImage, without a new load
		// request.
		if (glName == 0 && localCopy != null) {
			send(localCopy);
		}
		// This is reached only when no pixels are kept; the flag stops each frame from queuing
		// another load while one is pending.
		if (glName == 0 && !loadRequested) {
			loadRequested = true;
			TextureManager.instance.loadTexture(this);
		}
		// While glName is still 0, this binds GL's default texture name 0.
		GLWrapper.gl.glBindTexture(GL_TEXTURE_2D, glName);
	}

	/**
	 * Puts the loaded pixels on the card (GL thread).
	 */
	public void createAndSendS8i16Texture(short[] data, PixelBufferBitMask mask, PixelBuffer.Header header) {
		PixelBuffer pixels = new PixelBuffer(data, mask, header);
		// Without keepLocalCopy the pixels are dropped after upload, so a freed card image must be
		// loaded from the file again.
		if (keepLocalCopy) {
			localCopy = pixels;
		}
		send(pixels);
	}

	private void send(PixelBuffer pixels) {
		int[] names = new int[1];
		GLWrapper.gl.glGenTextures(1, names, 0);
		glName = names[0];
		GLWrapper.gl.glBindTexture(GL_TEXTURE_2D, glName);
		GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		// the exterior background repeats its texture; billboards stay within 0..1
		GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
		GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
		// The mask's glFormat serves as both the internal format and the format, which OpenGL ES
		// requires to match.
		GLWrapper.gl.glTexImage2D(GL_TEXTURE_2D, 0, pixels.mask.glFormat, pixels.header.width, pixels.header.height, 0,
				pixels.mask.glFormat, pixels.mask.glType, ShortBuffer.wrap(pixels.data));
	}

	/**
	 * Deletes the GL image; the next use() makes it again from the local copy or loads it anew.
	 */
	public void freeGraphicsCardImage() {
		if (glName != 0) {
			// With no GL object to call, nothing is deleted, but the name is still cleared below.
			if (GLWrapper.gl != null) {
				GLWrapper.gl.glDeleteTextures(1, new int[] { glName }, 0);
			}
			glName = 0;
		}
		// Lets the next use request the file again when no local copy is kept.
		loadRequested = false;
	}

	public void freeLocalCopy() {
		localCopy = null;
	}

	/**
	 * Frees everything; the next use() loads the image again.
	 */
	public void unload() {
		freeGraphicsCardImage();
		freeLocalCopy();
	}
}
