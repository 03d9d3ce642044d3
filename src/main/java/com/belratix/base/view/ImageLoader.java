/*
 * Each Task reads the cache file for its URL when one exists, otherwise downloads it and stores
 * it, then decodes the bytes into a Bitmap. deliver converts that Bitmap for the task's kind and
 * posts the callback to that kind's thread. There is only one delegate of each kind, so every
 * callback carries the URL for the receiver to match.
 */
package com.belratix.base.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images and textures on one worker thread. Each URL is fetched once into the cache file
 * ImageUtil names for it and read from there afterwards. Images (kind 1) go to the image delegate
 * on the UI thread as a BitmapDrawable; textures (kind 2) go to the texture delegate on the GL
 * thread as 16-bit RGBA 4444 pixels. A file that can't be fetched or decoded is reported as null.
 */
public class ImageLoader {
	public interface ImageDelegate {
		void imageLoaded(String path, BitmapDrawable image);
	}

	public interface TextureDelegate {
		void textureLoaded(String url, short[] data, PixelBufferBitMask mask, PixelBuffer.Header header);
	}

	private static ImageLoader instance;

	protected ImageDelegate imageDelegate;
	protected TextureDelegate textureDelegate;
	/**
	 * Core and maximum size 1 with an unbounded LinkedBlockingQueue: execute never rejects a task,
	 * and tasks run one at a time in the order added.
	 */
	protected ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Synchronized, so two threads asking first get the same loader.
	 */
	public static synchronized ImageLoader instance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void setLoadImageDelegate(ImageDelegate delegate) {
		imageDelegate = delegate;
	}

	public void setLoadTextureDelegate(TextureDelegate delegate) {
		textureDelegate = delegate;
	}

	protected class Task implements Runnable {
		final String url;
		final int kind;

		Task(String url, int kind) {
			this.url = url;
			this.kind = kind;
		}

		public void run() {
			Bitmap bitmap = null;
			File file = ImageUtil.getFileForFullUrl(url);
			try {
				// A missing cache file, or none named at all, means a download; download writes
				// the cache only when a file was named.
				byte[] bytes = (file != null && file.exists()) ? Files.readAllBytes(file.toPath()) : download(url, file);
				// decodeByteArray gives null for bytes that are not an image, and that null
				// reaches deliver just like a failed fetch.
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			} catch (IOException e) {
				// A failed read or download is only logged; bitmap stays null and the worker goes
				// on to the next task.
				Log.d("Storm8", "ImageLoader: can't load " + url, e);
			}
			deliver(this, bitmap);
		}
	}

	/** The file name is the URL's; the cache file is named after the whole URL. */
	public void addTask(String url, String fileName, int kind) {
		// Adding the same URL twice fetches it twice; because tasks run in order, the second one
		// reads the cache file the first one wrote.
		worker.execute(new Task(url, kind));
	}

	/**
	 * Drops the queued tasks. Their delegates hear of them as failed loads, so the waiting views and
	 * textures ask again later.
	 */
	public void clearTasks() {
		List<Runnable> dropped = new ArrayList<Runnable>();
		// drainTo removes only tasks still waiting; a task already running on the worker finishes
		// and delivers normally.
		worker.getQueue().drainTo(dropped);
		for (Runnable r : dropped) {
			// The cast holds as long as only Tasks are put on worker.
			deliver((Task) r, null);
		}
	}

	/** Keeps a copy in the cache file (through a temporary one, so a broken write leaves none). */
	protected byte[] download(String url, File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new URL(url).openStream();
		try {
			byte[] buffer = new byte[8192];
			// Reads to the end of the stream; the whole body is held in memory before anything is
			// written.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		if (file != null) {
			File part = new File(file.getPath() + ".part");
			// If writing fails, the exception leaves the .part file behind, the final name is
			// untouched, and this load reports null.
			OutputStream out = new FileOutputStream(part);
			try {
				bytes.writeTo(out);
			} finally {
				out.close();
			}
			// The bytes are returned whether or not the rename happened, so this load succeeds
			// even if the cache keeps no copy.
			part.renameTo(file);
		}
		return bytes.toByteArray();
	}

	protected void deliver(final Task task, final Bitmap bitmap) {
		// Kind 2 is a texture; every other kind is delivered as an image.
		if (task.kind == 2) {
			// The pixel conversion runs here on the worker, which leaves the GL thread only the
			// callback.
			final short[] data = (bitmap == null) ? null : pixels4444(bitmap);
			final PixelBuffer.Header header = (bitmap == null) ? null : new PixelBuffer.Header(bitmap.getWidth(), bitmap.getHeight());
			AppBase.runOnGLThread(new Runnable() {
				public void run() {
					// The delegate is read when the callback runs, so whichever delegate is set at
					// that moment gets the result.
					if (textureDelegate != null) {
						// A failed load gets null data, mask and header together.
						textureDelegate.textureLoaded(task.url, data, (data == null) ? null : PixelBufferBitMask.RGBA4444, header);
					}
				}
			});
		} else {
			// The drawable is built on the worker; only the delegate call goes through the UI
			// thread's handler.
			final BitmapDrawable image = (bitmap == null) ? null : new BitmapDrawable(AppBase.instance().getResources(), bitmap);
			AppBase.runOnUiThread(new Runnable() {
				public void run() {
					if (imageDelegate != null) {
						imageDelegate.imageLoaded(task.url, image);
					}
				}
			});
		}
	}

	/** Row by row from the top, 4 bits each of red, green, blue and alpha. */
	protected static short[] pixels4444(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		short[] data = new short[w * h];
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			// Each channel keeps its top 4 bits, and alpha moves from first place to last:
			// 0x80FF4020 (alpha 80, red FF, green 40, blue 20) gives red F, green 4, blue 2, alpha
			// 8, which is 0xF428.
			data[i] = (short) (((c >> 20) & 0xF) << 12 | ((c >> 12) & 0xF) << 8 | ((c >> 4) & 0xF) << 4 | ((c >>> 28) & 0xF));
		}
		return data;
	}
}
