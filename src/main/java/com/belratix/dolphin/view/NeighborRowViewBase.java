/*
 * Fills a neighbor row from a map of profileId, name, level and avatar, and offers visit and
 * remove. Both act only when the row's context is a SocialActivity; elsewhere the taps do nothing.
 * setEditing follows the list's editing mode and shows exactly one of the two buttons.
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
 * One neighbor in the social screen's list: visit opens the neighbor's board; while the list is
 * being edited a remove button takes the visit button's place.
 */
public class NeighborRowViewBase extends FrameLayout {
	protected ImageView avatarImageView;
	protected TextView nameLabel;
	protected TextView levelLabel;
	protected View visitButton;
	protected View removeButton;

	/**
	 * Stored by setUp and sent with visit and remove. It is null before setUp runs.
	 */
	protected String profileId;

	public NeighborRowViewBase(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.neighbor_row_view, this, true);

		this.avatarImageView = (ImageView) findViewById(R.id.avatar_image_view);
		this.nameLabel = (TextView) findViewById(R.id.name_label);
		this.levelLabel = (TextView) findViewById(R.id.level_label);
		this.visitButton = findViewById(R.id.visit_button);
		this.visitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visit();
			}
		});
		this.removeButton = findViewById(R.id.delete_button);
		this.removeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				remove();
			}
		});
	}

	public void setUp(StormHashMap neighborItem) {
		this.profileId = neighborItem.getString("profileId");
		this.nameLabel.setText(neighborItem.getName("name"));
		this.levelLabel.setText(String.format("Level %d", neighborItem.getInt("level")));
		this.avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(neighborItem.getString("avatar")));
	}

	/**
	 * The two buttons are always opposite. Editing hides visit with GONE and shows remove, and the
	 * reverse otherwise.
	 */
	public void setEditing(boolean editing) {
		this.visitButton.setVisibility(editing ? View.GONE : View.VISIBLE);
		this.removeButton.setVisibility(editing ? View.VISIBLE : View.GONE);
	}

	protected void visit() {
		// Outside the social screen a visit tap has no effect. This differs from the request rows,
		// which fall back to static calls.
		if (getContext() instanceof SocialActivity) {
			((SocialActivity) getContext()).visit(this.profileId);
		}
	}

	protected void remove() {
		if (getContext() instanceof SocialActivity) {
			((SocialActivity) getContext()).removeGroupMember(this.profileId);
		}
	}
}
