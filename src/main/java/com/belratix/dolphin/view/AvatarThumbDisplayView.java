/*
 * Reuses all of AvatarDisplayView and changes only the layout it names; the public static flag is
 * one value shared by every caller that reads it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belratix.app.R;

/**
 * The doll in small, for list rows and the game screen's visitor badge.
 */
public class AvatarThumbDisplayView extends AvatarDisplayView {
	/** Rows show this doll instead of the plain boy/girl picture. */
	public static boolean shouldShowAvatarThumbnail = true;

	public AvatarThumbDisplayView(Context context) {
		super(context);
	}

	public AvatarThumbDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning a different layout id is the only thing that sets the thumbnail apart from the
	 * full-size display.
	 */
	@Override
	protected int getLayout() {
		return R.layout.avatar_thumb_display_view;
	}
}
