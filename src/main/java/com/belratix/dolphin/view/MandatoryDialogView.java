/*
 * Inflates the mandatory dialog, fills its header image and description through
 * MessageDialogView's shared helper, and wires up OK. init must run before OK is pressed, because
 * the button reads the dictionary that init hands to DialogView.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * A notice the player must see. OK runs its action, if any, and closes it only when the
 * dictionary's isDismissable says so; back leaves the game otherwise (ViewUtil).
 */
public class MandatoryDialogView extends DialogView {

	public MandatoryDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.mandatory_dialog_view, this, true);

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okButtonClicked();
			}
		});
	}

	@Override
	public void init(StormHashMap dictionary) {
		super.init(dictionary);
		MessageDialogView.showHeaderAndDescription(this, dictionary);
	}

	public boolean isDismissable() {
		return dictionary.getBoolean("isDismissable");
	}

	public void okButtonClicked() {
		String action = dictionary.getString("action");
		// An empty action string skips DialogManager, so OK then only decides whether to close.
		if (action.length() > 0) {
			DialogManager.instance().handleAction(getContext(), action);
		}
		// The action runs before the dismissal check. A notice that is not dismissable stays up
		// after its action has run, and OK can be pressed again.
		if (isDismissable()) {
			dismiss();
		}
	}
}
