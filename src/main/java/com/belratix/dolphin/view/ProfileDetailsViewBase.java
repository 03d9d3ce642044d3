/*
 * Inflates the profile details layout into this RelativeLayout and fills it from the GameContext
 * user, but only when the profile id is "me". The constructor caches the labels and image views.
 * Both name buttons open a ChangeUserNameDialogView and the avatar button opens a
 * ChangeAvatarDialogView. Because this view is passed as the name dialog's delegate,
 * dialogDidClose runs refresh again, so a new name shows at once.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.List;

public class ProfileDetailsViewBase extends RelativeLayout implements Refreshable, DialogView.Delegate {
	protected Button happinessInfoButton;

	protected TextView coinLabel;
	protected TextView gemLabel;

	protected String profileId;

	protected View noNameView;
	protected View hasNameView;

	protected TextView farmerNameLabel;

	protected TextView levelLabel;
	protected TextView experienceLabel;
	protected TextView neighborLabel;
	protected TextView karmaStarLabel;

	protected S8ImageView avatarImageView;
	protected ImageView karmaStarsView;
	
	protected View scrollView;

	public ProfileDetailsViewBase(Context context, String profileId) {
		super(context);

		this.profileId = profileId;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_details_view, this, true);

		this.noNameView = findViewById(R.id.has_no_name);
		this.hasNameView = findViewById(R.id.has_a_name);

		// The name label is looked up inside the has-name panel, not the whole layout, so the
		// layout must nest it there.
		this.farmerNameLabel = (TextView) this.hasNameView.findViewById(R.id.farmer_name_label);

		this.levelLabel = (TextView) findViewById(R.id.level_label);
		this.experienceLabel = (TextView) findViewById(R.id.experience_label);
		this.neighborLabel = (TextView) findViewById(R.id.neighbor_label);
		this.karmaStarLabel = (TextView) findViewById(R.id.karma_star_label);

		this.avatarImageView = (S8ImageView) findViewById(R.id.avatar_image_view);
		this.karmaStarsView = (ImageView) findViewById(R.id.karma_stars_view);

		this.noNameView.findViewById(R.id.choose_name_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				chooseNameButtonPressed();
			}
		});

		this.hasNameView.findViewById(R.id.change_name_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				chooseNameButtonPressed();
			}
		});

		findViewById(R.id.avatar_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				chooseAvatarButtonPressed();
			}
		});
	}

	public void refresh() {
		// only the own profile is displayed
		if (this.profileId.equals("me")) {
			UserInfo user = GameContext.instance().userInfo;
			List<Object> levelSchedule = GameContext.instance().levelSchedule;

			// levelSchedule is indexed by level - 1, so level 1 reads entry 0. Each entry's string
			// form must parse as an int. Example: entry 500 with user.experience 320 shows 180,
			// formatted by StringUtil.stringWithAmount, followed by " XP".
			int experienceRequired = Integer.parseInt(levelSchedule.get(user.getLevel() - 1).toString());

			this.farmerNameLabel.setText(user.name);

			// An empty name is treated like null, so the choose-name panel shows.
			if (user.name != null && user.name.length() > 0) {
				this.noNameView.setVisibility(View.INVISIBLE);
				this.hasNameView.setVisibility(View.VISIBLE);
			} else {
				this.noNameView.setVisibility(View.VISIBLE);
				this.hasNameView.setVisibility(View.INVISIBLE);
			}

			// findViewById returns null when the layout has no avatar view, so the avatar is then
			// skipped.
			if (null != this.avatarImageView) {
				this.avatarImageView.setImageResource(ImageUtilExtensions.avatarProfileImageWithAvatar(user.avatar));
			}

			this.levelLabel.setText(String.format("%d", user.getLevel()));
			this.experienceLabel.setText(StringUtil.stringWithAmount(experienceRequired - user.experience) + " XP");

			// One is subtracted from groupSize, so a group size of 5 shows "4 Neighbors".
			this.neighborLabel.setText(String.format("%d Neighbors", user.groupSize - 1));

			ViewGroup.LayoutParams params = karmaStarsView.getLayoutParams();
			// The full bar is 105 dp converted to pixels, and its width grows with the karma
			// level. Example: density 2.0 gives w = 210, so level 3 of a maximum of 5 gives a
			// width of 630 / 5 = 126.
			int w = (int)(105.0f * (getResources().getDisplayMetrics().density));
			// update the view width based on karma
			params.width = (int)((float)(KarmaHelper.getKarmaLevel(user.karmaAmount) * w) / KarmaHelper.getKarmaMaxLevel());

			this.karmaStarLabel.setText(String.format("%d", KarmaHelper.getKarmaLevel(user.karmaAmount)));
		}
	}

	/**
	 * Passes this view as the delegate so that closing the dialog triggers refresh. The avatar
	 * dialog below is shown without a delegate.
	 */
	public void chooseNameButtonPressed() {
		ChangeUserNameDialogView dialog = new ChangeUserNameDialogView(getContext());
		dialog.show(this);
	}

	public void chooseAvatarButtonPressed() {
		ChangeAvatarDialogView dialog = new ChangeAvatarDialogView(getContext());
		dialog.show();
	}

	public void dialogDidClose(View view) {
		refresh();
	}
	
}
