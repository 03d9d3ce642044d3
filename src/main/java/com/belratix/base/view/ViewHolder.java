/*
 * Keeps what ImageUtil needs for each image view: the requested URL and its file name, the URL of
 * the image actually shown, a loading flag and the private-drawable choice. setImage and
 * clearImageNow are the holder's two ways to change the shown image, and both keep
 * loadedImageFullUrl in step.
 */
package com.belratix.base.view;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Ties an ImageView to the URL it should show, for ImageUtil. The file name is the URL's last
 * path part without the query, e.g. ".../thumb_hat.png?v=1020" gives "thumb_hat.png".
 */
public class ViewHolder {
	public String filename;
	protected String fullUrl;
	protected String loadedImageFullUrl;
	protected boolean showActivity;
	protected boolean usePrivateDrawable;
	protected ImageView imageView;

	public ViewHolder(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setFullUrl(String url) {
		fullUrl = url;
		// A null URL clears the file name as well.
		filename = null;
		if (url != null) {
			int end = url.indexOf('?');
			String path = (end < 0) ? url : url.substring(0, end);
			// With no '/' in the URL, lastIndexOf gives -1 and the whole path becomes the file
			// name.
			filename = path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public String getFullUrl() {
		return fullUrl;
	}

	public String getFileName() {
		return filename;
	}

	public String getLoadedImageFullUrl() {
		return loadedImageFullUrl;
	}

	/** Whether the image is still on its way. */
	public void setShowActivity(boolean show) {
		showActivity = show;
	}

	public void setUsePrivateDrawable(boolean usePrivate) {
		usePrivateDrawable = usePrivate;
	}

	/**
	 * A private drawable is a mutated copy, so alpha or tint changes on this view leave other views
	 * showing the same image alone.
	 */
	public void setImage(BitmapDrawable image, String fullUrl) {
		Drawable drawable = image;
		if (usePrivateDrawable && image != null) {
			// newDrawable shares the bitmap, and mutate gives this copy state of its own.
			drawable = image.getConstantState().newDrawable(imageView.getResources()).mutate();
		}
		imageView.setImageDrawable(drawable);
		// after setImageDrawable, which S8ImageView/S8ImageButton treat as a direct change
		loadedImageFullUrl = fullUrl;
	}

	public void clearImageNow() {
		imageView.setImageDrawable(null);
		loadedImageFullUrl = null;
	}
}
