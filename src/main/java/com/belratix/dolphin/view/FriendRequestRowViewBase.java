/*
 * setup fills the row from a StormHashMap (accountName, name, level and avatar) and keeps the
 * account name for the invite button, which passes it to SocialActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/** A suggested player on the invite tab; invite sends a neighbor request to the account name. */
public class FriendRequestRowViewBase extends FrameLayout {
	protected ImageView avatarImageView;
	protected TextView nameLabel;
	protected TextView levelLabel;

	/**
	 * Set by setup; an invite before setup passes null.
	 */
	protected String accountName;

	public FriendRequestRowViewBase(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.friend_request_row_view, this, true);

		this.avatarImageView = (ImageView) findViewById(R.id.avatar_image_view);
		this.nameLabel = (TextView) findViewById(R.id.name_label);
		this.levelLabel = (TextView) findViewById(R.id.level_label);
		findViewById(R.id.invite_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				invite();
			}
		});
	}

	public void setup(StormHashMap requestItem) {
		this.accountName = requestItem.getString("accountName");
		// The name is read through getName, while the other keys use getString and getInt.
		this.nameLabel.setText(requestItem.getName("name"));
		// For example, a level of 7 shows "Level 7".
		this.levelLabel.setText(String.format("Level %d", requestItem.getInt("level")));
		// The avatar string is turned into a drawable resource id by ImageUtilExtensions, not into
		// an image URL.
		this.avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(requestItem.getString("avatar")));
	}

	protected void invite() {
		// A hosting SocialActivity gets the instance call; anywhere else the static call is used
		// with a null activity.
		if (getContext() instanceof SocialActivity) {
			((SocialActivity) getContext()).invite(this.accountName);
		} else {
			SocialActivity.invite(null, this.accountName);
		}
	}
}
