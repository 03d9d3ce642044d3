/*
 * Inflates the fixed layout of the neighbor request header; it holds no state or behaviour of its
 * own.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belratix.app.R;

/** The line above the neighbor requests in the social screen's list. */
public class NeighborRequestHeader extends FrameLayout {
	public NeighborRequestHeader(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.neighbor_request_header, this, true);
	}
}
