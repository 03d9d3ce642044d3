/*
 * Row for one neighbor in GiftRecipientActivity's list. setUp fills the row and sets the tick
 * without telling the activity. A tap on the check button flips the tick and reports the change,
 * so the activity's selection follows the rows.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.dolphin.activity.GiftRecipientActivity;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/** One neighbor in a recipient list; a tap ticks or unticks them as a recipient. */
public class RecipientsRowView extends FrameLayout {
	private ImageView avatarImageView;
	private TextView nameLabel;
	private TextView levelLabel;
	private ImageView checkButton;

	private String profileId;
	/**
	 * Mirrors the check button's image; only setSelectedRecipient writes it, which keeps the two
	 * in step.
	 */
	private boolean selected;

	public RecipientsRowView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.recipients_row_view, this, true);

		this.avatarImageView = (ImageView) findViewById(R.id.avatar_image_view);
		this.nameLabel = (TextView) findViewById(R.id.name_label);
		this.levelLabel = (TextView) findViewById(R.id.level_label);
		this.checkButton = (ImageView) findViewById(R.id.check_button);
		this.checkButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void setUp(String profileId, int level, String name, String avatar, boolean selected) {
		this.profileId = profileId;
		this.nameLabel.setText(name);
		this.levelLabel.setText(String.format("Level %d", level));
		this.avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
		// The initial state comes from the caller and is not reported, so when selected is true
		// the activity must already hold this profile as selected.
		setSelectedRecipient(selected);
	}

	void toggle() {
		setSelectedRecipient(!this.selected);
		// The context is cast to GiftRecipientActivity, so the row only works there; the flip
		// happens first, so this.selected already holds the new state.
		GiftRecipientActivity activity = (GiftRecipientActivity) getContext();
		if (this.selected) {
			activity.selectRecipient(this.profileId);
		} else {
			activity.deselectRecipient(this.profileId);
		}
	}

	private void setSelectedRecipient(boolean selected) {
		this.selected = selected;
		this.checkButton.setImageResource(selected ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
	}
}
