/*
 * Fills a request row from a map of profileId, name, level and avatar, and sends accept and reject
 * to SocialActivity. Inside a SocialActivity the row calls that activity's instance methods.
 * Anywhere else it calls SocialActivity's static versions with a null activity. setWithRequestItem
 * must run before either button is pressed, since both use the stored profileId.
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

/**
 * A player asking to become a neighbor, with accept and reject. Shown in the social screen and in
 * the message center; outside the social screen the static SocialActivity calls take null.
 */
public class NeighborRequestRowViewBase extends FrameLayout {
	protected ImageView avatarImageView;
	protected TextView nameLabel;
	protected TextView levelLabel;

	/**
	 * Set only by setWithRequestItem. It stays null until then, and both actions pass it on as it
	 * is.
	 */
	protected String profileId;

	public NeighborRequestRowViewBase(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.neighbor_request_row_view, this, true);

		this.avatarImageView = (ImageView) findViewById(R.id.avatar_image_view);
		this.nameLabel = (TextView) findViewById(R.id.name_label);
		this.levelLabel = (TextView) findViewById(R.id.level_label);
		findViewById(R.id.accept_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				accept();
			}
		});
		findViewById(R.id.decline_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				reject();
			}
		});
	}

	public void setWithRequestItem(StormHashMap requestItem) {
		this.profileId = requestItem.getString("profileId");
		this.nameLabel.setText(requestItem.getName("name"));
		this.levelLabel.setText(String.format("Level %d", requestItem.getInt("level")));
		this.avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(requestItem.getString("avatar")));
	}

	protected void accept() {
		// getContext is the context the row was created with. The instanceof check picks the
		// instance method only when that context is the social screen.
		if (getContext() instanceof SocialActivity) {
			((SocialActivity) getContext()).acceptInvite(this.profileId);
		} else {
			// The static call receives null in place of an activity, for rows shown outside the
			// social screen, such as in the message center.
			SocialActivity.acceptInvite(null, this.profileId);
		}
	}

	protected void reject() {
		if (getContext() instanceof SocialActivity) {
			((SocialActivity) getContext()).rejectInvite(this.profileId);
		} else {
			SocialActivity.rejectInvite(null, this.profileId);
		}
	}
}
