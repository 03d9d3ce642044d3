/*
 * Places images into ViewHolder objects, first from bundled drawable resources when the file name
 * qualifies, and otherwise by queueing a download with ImageLoader and filling every waiting
 * holder when the loader reports back through imageLoaded. A lazily created singleton owns the
 * shared state: a map from full URL to the holders waiting on it, and a map of soft-referenced
 * drawables that savedImageAtUrl reads and prunes. Static helpers also turn URLs into file names
 * inside a cache folder, resolve resource ids by file name, and write bitmaps as PNG files to the
 * public pictures folder.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.belratix.app.model.AppConstants;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ImageUtil implements ImageLoader.ImageDelegate {
	static protected ImageUtil instance = null;

	/**
	 * The instance is created on first use with no locking; because the constructor registers it
	 * as ImageLoader's delegate, the first call is what wires up the load callbacks.
	 */
	static public ImageUtil instance() {
		if (instance == null) {
			instance = new ImageUtil();
		}
		return instance;
	}

	public void releaseImages() {
		this.savedImages.clear();
	}

	protected ImageUtil() {
		savedImages = new HashMap<String, SoftReference<BitmapDrawable>>();
		pendingViewHolders = new HashMap<String, List<ViewHolder>>();
		// Registering here is what makes imageLoaded run for finished tasks, so pending holders
		// only ever get filled after this line.
		ImageLoader.instance().setLoadImageDelegate(this);
	}

    protected boolean loading;
	protected LinkedList<ViewHolder> viewHolderQueue;
	protected HashMap<String, SoftReference<BitmapDrawable>> savedImages;
	/**
	 * Keyed by full URL; one list per URL lets several holders share a single download, and the
	 * presence of an entry marks a task as already queued.
	 */
	protected HashMap<String, List<ViewHolder>> pendingViewHolders;

	static protected String savedImagesFolder = null;

	/**
	 * Returns null both when nothing was stored and when the soft reference was cleared by the
	 * collector; in either case the map entry is removed.
	 */
	static public BitmapDrawable savedImageAtUrl(String fullUrl) {
		SoftReference<BitmapDrawable> sr = instance().savedImages.get(fullUrl);
		BitmapDrawable image = (sr == null) ? null : sr.get();
		if (image == null) {
			instance().savedImages.remove(fullUrl); // clean up cache
		}
		return image;
	}

	@Override
	public void imageLoaded(String path, BitmapDrawable image) {
		// The entry is removed before the image is checked, so a failed load with a null image
		// also drops the waiting list, and the next request for that URL queues a fresh task.
		List<ViewHolder> pending = this.pendingViewHolders.remove(path);
		if (pending == null || image == null) {
			return;
		}
		for (ViewHolder holder : pending) {
			String fullUrl = holder.getFullUrl();
			// A holder can be pointed at another URL while it waits; only holders still showing
			// this path receive the image.
			if (path.equals(fullUrl)) {
				holder.setShowActivity(false);
				holder.setImage(image, fullUrl);
			}
		}
	}

	public static int getResourceIdByName(String fileName) {
		return getResourceIdByName(AppBase.instance(), fileName);
	}

	public static int getResourceIdByName(Context context, String fileName) {

		if ((fileName == null) || (fileName.length() == 0)) {
			return 0;
		}
		// Example: "Item-Icon.PNG" becomes "item_icon.png", so the type is "drawable" and the name
		// "item_icon"; any name not ending in .png is looked up as raw, and getIdentifier returns
		// 0 when nothing matches.
		String name = fileName.toLowerCase().replaceAll("-", "_");

		String type = name.endsWith(".png") ? "drawable" : "raw";
		int dotIndex = name.indexOf('.');
		if (dotIndex >= 0) {
			name = name.substring(0, dotIndex);
		}

		int id = context.getResources().getIdentifier(name, type,
				context.getPackageName());
		return id;
	}

	public static void placeImageInHolder(ViewHolder holder) {
		placeImageInHolder(holder, true);
	}

	public static boolean placeImageInHolderFromBundle(ViewHolder holder,
			int imageResourceId) {

		// Bundled images are used only when contentCdnVersion equals this exact literal; otherwise
		// false is returned and the caller falls back to downloading.
		if (GameContext.instance().contentCdnVersion.equals("1020")) {
			BitmapDrawable image = null;
			try {
				image = (BitmapDrawable) AppBase.instance().getResources()
						.getDrawable(imageResourceId);
			} catch (OutOfMemoryError e) {
				// fall back to the default image when the bundled resource
				// can't be loaded for lack of memory
				Log.d("Storm8",
						"ImageLoader: use default image to handle out-of-memory error exception for resource #"
								+ imageResourceId, e);
			}
			if (image != null) {
				holder.setShowActivity(false);
				holder.setImage(image, holder.getFullUrl());
				return true;
			}
		}

		return false;
	}

	static public void placeImageInHolder(ViewHolder holder, boolean clearNow) {
		// if given holder doesn't have a full url, then clear the holder and
		// bail out
		String fullUrl = holder.getFullUrl();
		if (fullUrl == null || fullUrl.length() == 0) {
			holder.clearImageNow();
			return;
		}

		// if view holder already contains proper image, then turn off activity
		// indicator
		// and return without changing anything else
		String loadedImageFullUrl = holder.getLoadedImageFullUrl();
		// Comparing with the URL already loaded avoids clearing and reloading an image the holder
		// is already showing.
		if (fullUrl.equals(loadedImageFullUrl)) {
			holder.setShowActivity(false);
			return;
		}

		if (clearNow) {
			holder.clearImageNow();
		}

		if (holder.filename != null) {
			String[] array = holder.filename.split("\\.");
			// Only names with exactly one dot and one of the listed prefixes are tried from the
			// bundle: "thumb_a.png" splits into two parts and qualifies, "thumb.a.png" splits into
			// three and does not.
			if (array != null && array.length == 2
					&& (holder.filename.startsWith("item") || holder.filename.startsWith("thumb") 
							|| holder.filename.startsWith("category") || holder.filename.startsWith("header")
							|| holder.filename.startsWith("notice") || holder.filename.startsWith("tab")
							|| holder.filename.startsWith("catalog"))) {
				int resourceId = getResourceIdByName(holder.filename);
				if (resourceId > 0 && placeImageInHolderFromBundle(holder, resourceId)) {
					return;
				}
			}
		}

		// Reached when the name does not qualify, no resource id exists, or the bundle load
		// failed.
		ImageUtil.instance().addHolderToPending(holder);
	}

	protected void addHolderToPending(ViewHolder holder) {
		// add the holder to our pending image queue
		boolean addTask = false;
		List<ViewHolder> pending = this.pendingViewHolders.get(holder
				.getFullUrl());

		// Only the first holder for a URL creates the list and queues the task; later holders are
		// just appended and get filled by the same imageLoaded call.
		if (pending == null) {
			pending = new ArrayList<ViewHolder>();
			this.pendingViewHolders.put(holder.getFullUrl(), pending);
			addTask = true;
		}

		pending.add(holder);

		// queue the download; the asynchronous loader will call
		// imageLoaded of this class when it finishes.
		if (addTask) {
			ImageLoader.instance().addTask(holder.getFullUrl(),
					holder.getFileName(), 1);
		}
	}

	static public String defaultImageUrlWithFileName(String fileName) {
		AppConstants appConstants = GameContext.instance().appConstants;
		return appConstants.defaultImagePath + fileName + "?v="
				+ GameContext.instance().cdnVersion;
	}
	
	static public String defaultImageUrlWithFileNameNoVersion(String fileName) {
		AppConstants appConstants = GameContext.instance().appConstants;
		return appConstants.defaultImagePath + fileName;
	}

	static public void drainImageCache() {
		instance().savedImages.clear();
	}

	static public String savedImageDirectory() {
		// make sure we only initialize our folder the first time
		if (savedImagesFolder == null) {
			// The empty string is stored before trying, so if the folder cannot be created that
			// empty result stays cached and later calls return "" without retrying;
			// getFileForFullUrl treats "" as no folder.
			savedImagesFolder = "";
			File dir = new File(AppBase.instance().getCacheDir(), "saved_images");
			try {
				if (dir.exists() || dir.mkdirs()) {
					savedImagesFolder = dir.toString();
				}
			} catch (SecurityException e) {
				Log.d("Storm8",
						"can't create image cache dir - " + dir.toString(), e);
			}
		}
		return savedImagesFolder;
	}

	static public File getFileForFullUrl(String fullUrl) {
		String dir = savedImageDirectory();
		if (dir.length() == 0)
			return null;

		File result = null;
		try {
			result = new File(dir, encodeStringForFileSystem(fullUrl));
		} catch (Exception e) {
			return null;
		}

		return result;
	}

	static public String getPathForFullUrl(String fullUrl) {
		File file = getFileForFullUrl(fullUrl);
		return (file == null) ? "" : file.toString();
	}

	protected static String[] fromStr = { "_", "/", "\\?", "=", "&", ":" };
	/**
	 * Paired with fromStr by index; both arrays must stay the same length.
	 */
	protected static String[] toStr = { "_0", "_1", "_2", "_3", "_4", "_5" };

	static public String encodeStringForFileSystem(String filename) {
		// replaces each pattern in fromStr with the corresponding
		// element in toStr; "_" goes first so the escapes stay unambiguous
		for (int i = 0; i < fromStr.length; ++i) {
			filename = filename.replaceAll(fromStr[i], toStr[i]);
		}

		return filename;
	}

	static public boolean storeBitmapInPublicPictureDirectory(Context context,
			Bitmap bitmap, String filename, boolean autoPostFix) {
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File f = null;
		FileOutputStream out = null;
		try {
			path.mkdirs();
			// Tries filename.png, then filename_1.png up to filename_99.png; with autoPostFix
			// false the loop stops at the first name, and if that file, or with autoPostFix all
			// 100 candidates, already exists the method returns false.
			for (int i = 0; i < 100; ++i) {
				if (i == 0) {
					f = new File(path, filename + ".png");
				} else {
					f = new File(path, filename + "_" + i + ".png");
				}
				if ((f.exists()) && (autoPostFix)) {
					continue;
				}
				break;
			}
			if (f.exists()) {
				return false;
			}
			out = new FileOutputStream(f);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			// Nulling the stream after a successful close keeps the finally block from closing it
			// again; it only closes a stream left open by an exception.
			out = null;
			
			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			MediaScannerConnection.scanFile(context,
					new String[] { f.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});
		} catch (IOException e) {
			Log.e("Storm8",
					"Error storing bitmap in public picture directory " + f, e);
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}

		return true;
	}
	
	static public void deallocImageView(ImageView imageView) {
		if (imageView != null) {
			Drawable d = imageView.getDrawable();
			if (d != null) {
				// Clearing the callback first stops the drawable from holding a reference back to
				// the view once it is removed.
				d.setCallback(null);
				imageView.setImageDrawable(null);
			}
		}
	}
}
