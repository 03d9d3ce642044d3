/*
 * refresh shows the current user's account name from GameContext. The invite button trims the
 * typed name and, if any text is left, clears the field and sends the invite. It goes through the
 * hosting SocialActivity, or through the static SocialActivity.invite with a null activity when
 * hosted elsewhere.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.model.GameContext;

/**
 * Top of the invite tab: the player's own account name, to give to friends, and a field to invite a
 * friend by theirs.
 */
public class FriendRequestHeader extends FrameLayout {
	private TextView accountNameLabel;
	private EditText inviteField;

	public FriendRequestHeader(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.friend_request_header, this, true);

		this.accountNameLabel = (TextView) findViewById(R.id.account_name_label);
		this.inviteField = (EditText) findViewById(R.id.invite_field);
		findViewById(R.id.invite_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				invite();
			}
		});
	}

	/**
	 * The constructor does not set the account name, so the label shows it only after this call.
	 */
	public void refresh() {
		this.accountNameLabel.setText(GameContext.instance().userInfo.accountName);
	}

	void invite() {
		// Trimmed, so "  bob " invites "bob" and input made only of spaces does nothing.
		String accountName = this.inviteField.getText().toString().trim();
		if (accountName.length() > 0) {
			// The field is cleared before the invite is sent, whatever the outcome.
			this.inviteField.setText("");
			if (getContext() instanceof SocialActivity) {
				((SocialActivity) getContext()).invite(accountName);
			} else {
				SocialActivity.invite(null, accountName);
			}
		}
	}
}
