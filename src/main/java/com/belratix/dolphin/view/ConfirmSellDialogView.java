/*
 * Builds a yes/no dialog that names the cell's item; yes closes the dialog and passes the same
 * cell to the game activity's confirmedSellCell, and no only closes it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;

/**
 * Asks before a cell is sold; yes sells it through the game screen.
 */
public class ConfirmSellDialogView extends DialogView {

	/**
	 * The cell is final so the yes listener can capture it; it must hold an item, because the
	 * prompt reads the item's name right away.
	 */
	public ConfirmSellDialogView(Context context, final Cell cell) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.confirm_sell_dialog_view, this, true);

		((TextView) findViewById(R.id.description_label)).setText(String.format("Sell this %s?", cell.getItem().name));
		findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is closed before the sale runs.
				dismiss();
				CallCenter.getGameActivity().confirmedSellCell(cell);
			}
		});
		findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
