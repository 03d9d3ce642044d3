/*
 * The OK button checks the trimmed text, queues a ChangeEvent.UserInfo stamped with GameContext's
 * current time, and updates the local user info right away. Subclasses can reuse the whole flow
 * for another field by overriding getLayout, getSetting and setName.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GameContext;

/**
 * Asks for the player's name and keeps it in the user info, sent with the next changes.
 */
public class ChangeUserNameDialogView extends DialogView {
	protected EditText nameEditor;

	public ChangeUserNameDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getLayout is called from inside the constructor, so an override runs before the
		// subclass's own constructor body and cannot use fields that body sets.
		inflater.inflate(getLayout(), this, true);

		nameEditor = (EditText) findViewById(R.id.name_editor);
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okButtonClicked();
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	protected int getLayout() {
		return R.layout.change_user_name_dialog_view;
	}

	/**
	 * A name is refused when it is empty or holds "," or ";", which would break the change record.
	 */
	public void okButtonClicked() {
		// The text is trimmed first, so input made only of spaces counts as empty.
		String name = nameEditor.getText().toString().trim();
		// For example "Ann" passes, while "" or "Ann,B" shows the failure message and leaves the
		// dialog open for another try.
		if (name.length() == 0 || name.contains(",") || name.contains(";")) {
			MessageDialogView.getViewWithFailureMessage(getContext(), getResources().getString(R.string.need_valid_name)).show();
			return;
		}
		GameContext gcontext = GameContext.instance();
		ChangeEvent.UserInfo event = new ChangeEvent.UserInfo();
		event.time = gcontext.now();
		event.setting = getSetting();
		event.value = name;
		// The change is queued before the local name is set, and both happen before the dialog
		// closes.
		gcontext.addChangeEvent(event);
		setName(name);
		dismiss();
	}

	/**
	 * The key sent in the change event; a subclass returns another key to record a different
	 * field.
	 */
	protected String getSetting() {
		return "name";
	}

	protected void setName(String name) {
		GameContext.instance().userInfo.name = name;
	}
}
