/*
 * Inflates one karma row and fills it from a server-style map. setWithKarmaItem reads name, level,
 * karma and avatar, and the star label shows the level that KarmaHelper derives from the karma
 * amount. The views are protected fields, open to subclasses after construction.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/** One player on the karma board: name, level, karma and the karma level it gives. */
public class KarmaRowViewBase extends FrameLayout {
	protected ImageView avatarImageView;
	protected TextView nameLabel;
	protected TextView levelLabel;
	protected TextView karmaLabel;
	protected TextView karmaStarLabel;

	public KarmaRowViewBase(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.karma_row_view, this, true);

		this.avatarImageView = (ImageView) findViewById(R.id.avatar_image_view);
		this.nameLabel = (TextView) findViewById(R.id.name_label);
		this.levelLabel = (TextView) findViewById(R.id.level_label);
		this.karmaLabel = (TextView) findViewById(R.id.karma_label);
		this.karmaStarLabel = (TextView) findViewById(R.id.karma_star_label);
	}

	/**
	 * Karma is read once and used for both the karma label and the derived level, so the two
	 * agree. For example, karma 1200 shows "1200 Karma", and the star shows
	 * KarmaHelper.getKarmaLevel(1200).
	 */
	public void setWithKarmaItem(StormHashMap karmaItem) {
		int karma = karmaItem.getInt("karma");
		this.nameLabel.setText(karmaItem.getName("name"));
		this.levelLabel.setText(String.format("Level %d", karmaItem.getInt("level")));
		this.karmaLabel.setText(String.format("%d Karma", karma));
		this.karmaStarLabel.setText(String.format("%d", KarmaHelper.getKarmaLevel(karma)));
		this.avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(karmaItem.getString("avatar")));
	}
}
