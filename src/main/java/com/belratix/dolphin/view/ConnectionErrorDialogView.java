/*
 * The single button calls tryAgain, which does nothing while AppBase.isNetworkAlive is false, so
 * the dialog stays open until the network is back. getView builds the dialog and can replace its
 * text.
 */
package com.belratix.dolphin.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

/**
 * Shown when the server cannot be reached. Try again closes it once the network is back and
 * repeats what failed: the login before the game has loaded, else sending the pending changes.
 */
public class ConnectionErrorDialogView extends DialogView {

	public ConnectionErrorDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.connection_error_dialog_view, this, true);

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tryAgain();
			}
		});
	}

	/**
	 * An empty message shows the standard connection error text.
	 */
	public static ConnectionErrorDialogView getView(Activity activity, String message) {
		ConnectionErrorDialogView view = new ConnectionErrorDialogView(activity);
		// message must not be null, because its length is read here.
		if (message.length() > 0) {
			((TextView) view.findViewById(R.id.description_label)).setText(message);
		}
		return view;
	}

	public void tryAgain() {
		// A tap while offline neither closes the dialog nor retries anything.
		if (!AppBase.isNetworkAlive) {
			return;
		}
		dismiss();
		// AppBase.hasLoaded chooses the retry: true calls saveFarmStateToServer and false runs
		// login again.
		if (AppBase.hasLoaded) {
			AppBase.instance().saveFarmStateToServer();
		} else {
			AppBase.instance().login();
		}
	}
}
