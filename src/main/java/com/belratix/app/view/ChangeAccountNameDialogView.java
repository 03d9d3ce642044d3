/*
 * Fills in the hooks of ChangeUserNameDialogView: its layout, the setting key "accountName" and
 * the target userInfo.accountName. setAccountName only shows the dialog.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.ChangeUserNameDialogView;

/**
 * Asks for the account name other players invite this player by.
 */
public class ChangeAccountNameDialogView extends ChangeUserNameDialogView {

	public ChangeAccountNameDialogView(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.change_account_name_dialog_view;
	}

	/**
	 * Shows the prompt.
	 */
	public void setAccountName() {
		show();
	}

	@Override
	protected String getSetting() {
		return "accountName";
	}

	@Override
	protected void setName(String name) {
		GameContext.instance().userInfo.accountName = name;
	}
}
