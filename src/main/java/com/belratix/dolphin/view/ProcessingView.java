/*
 * Inflates the processing overlay and makes itself clickable, so touches that reach it are
 * consumed instead of passing to the views underneath.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belratix.app.R;

/**
 * The "processing" overlay AppBase shows while a blocking server call runs; it takes every touch
 * and ViewUtil ignores back while it is on top.
 */
public class ProcessingView extends RelativeLayout {

	public ProcessingView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.processing_view, this, true);
		setClickable(true);
	}
}
