/*
 * Keeps the cell it was built with. Clear closes the dialog and asks BoardManager to clear that
 * cell, while keep only closes it. overrideHeader lets a caller replace the header image and both
 * button texts after construction, so one layout serves several kinds of holder.
 */
package com.belratix.dolphin.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.view.DialogView;

/**
 * For a counter or rack holding items: clear it, or keep what it holds.
 */
public class CounterActionsView extends DialogView {
	/**
	 * Fixed at construction; this is the cell clearCounter passes to BoardManager.
	 */
	private Cell cell;

	public CounterActionsView(Activity activity, Cell cell) {
		super(activity);
		this.cell = cell;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.counter_actions_view, this, true);

		findViewById(R.id.clear_counter_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearCounter();
			}
		});
		findViewById(R.id.keep_item_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Looks the views up by id, so it works only after the constructor has inflated the layout;
	 * headerImageId is a drawable resource id.
	 */
	public void overrideHeader(int headerImageId, String clearText, String keepText) {
		((ImageView) findViewById(R.id.header_image)).setImageResource(headerImageId);
		((TextView) findViewById(R.id.clear_text_view)).setText(clearText);
		((TextView) findViewById(R.id.keep_text_view)).setText(keepText);
	}

	public void clearCounter() {
		// The dialog closes before the board is changed.
		dismiss();
		BoardManager.instance().clearCounter(cell);
	}
}
