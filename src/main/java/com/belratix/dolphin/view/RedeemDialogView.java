/*
 * Offer dialog filled from a StormHashMap: the shared header and description come through
 * MessageDialogView, followed by the offer title and description. Buy closes the dialog and hands
 * the same map's "action" string to DialogManager.handleAction.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * An offer: header, description, offerTitle and offerDescription. Buy runs the dictionary's
 * action through DialogManager.handleAction; close only dismisses.
 */
public class RedeemDialogView extends DialogView {

	public RedeemDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.redeem_dialog_view, this, true);

		findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buyButtonClicked();
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void init(StormHashMap dictionary) {
		super.init(dictionary);
		MessageDialogView.showHeaderAndDescription(this, dictionary);
		((TextView) findViewById(R.id.offer_title_label)).setText(dictionary.getString("offerTitle"));
		((TextView) findViewById(R.id.offer_description_label)).setText(dictionary.getString("offerDescription"));
	}

	public void buyButtonClicked() {
		dismiss();
		// The action comes from the map given to init, so init must have run before Buy is tapped.
		DialogManager.instance().handleAction(getContext(), dictionary.getString("action"));
	}

	/**
	 * Constructs the view and calls init in one step, which is the order Buy depends on.
	 */
	public static RedeemDialogView getView(Context context, StormHashMap dictionary) {
		RedeemDialogView view = new RedeemDialogView(context);
		view.init(dictionary);
		return view;
	}
}
