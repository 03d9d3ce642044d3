/*
 * Inflates its layout into the view and offers two setMessage overloads for its one label.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;

/** A list row holding one line of text, such as "Loading..." or a note that a list is empty. */
public class EmptyRowView extends FrameLayout {
	private TextView messageLabel;

	public EmptyRowView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.empty_row_view, this, true);
		this.messageLabel = (TextView) findViewById(R.id.message_label);
	}

	/**
	 * Sets the given text as it is.
	 */
	public void setMessage(String message) {
		this.messageLabel.setText(message);
	}

	/**
	 * Treats the int as a string resource id that TextView resolves, so a number meant to be shown
	 * as text must go through the String overload.
	 */
	public void setMessage(int resId) {
		this.messageLabel.setText(resId);
	}
}
