/*
 * Button counterpart of S8ImageView: a ViewHolder ties it to a URL, and
 * ImageUtil.placeImageInHolder fills it. The overrides keep the holder's loaded-URL record true
 * when the image is set by other means.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton whose image is given by URL, like S8ImageView.
 */
public class S8ImageButton extends ImageButton {
	protected ViewHolder holder = new ViewHolder(this);

	public S8ImageButton(Context context) {
		super(context);
	}

	public S8ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		// The URL is stored first, so placeImageInHolder works on the new URL and its file name.
		holder.setFullUrl(url);
		ImageUtil.placeImageInHolder(holder);
	}

	/**
	 * An image set directly replaces the loaded one, so the next setImageUrl loads again. (The
	 * holder is still null while the super constructor applies an XML src.)
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (holder != null) {
			holder.loadedImageFullUrl = null;
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (holder != null) {
			holder.loadedImageFullUrl = null;
		}
	}

	/**
	 * Set it before the image arrives; ViewHolder.setImage reads the flag at that moment.
	 */
	public void setUsePrivateDrawable(boolean usePrivateDrawable) {
		holder.setUsePrivateDrawable(usePrivateDrawable);
	}
}
