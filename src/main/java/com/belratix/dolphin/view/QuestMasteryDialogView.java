/*
 * Builds a quest-complete dialog from its layout and fills the name, thumbnail and a reward
 * sentence from the Quest. OK only dismisses the dialog, and the static viewWithQuest just calls
 * the constructor.
 */
package com.belratix.dolphin.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Tells that a quest is complete: its name and picture and, when asked, the rewards it gave.
 */
public class QuestMasteryDialogView extends DialogView {

	public QuestMasteryDialogView(Activity activity, Quest quest, boolean showRewards) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.quest_mastery_dialog_view, this, true);

		((TextView) findViewById(R.id.name_label)).setText(quest.name);
		((S8ImageView) findViewById(R.id.item_image_view))
				.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(quest.dialogImage));
		TextView bonusLabel = (TextView) findViewById(R.id.bonus_label);
		// A quest with 50 coins, 10 experience and 2 favor points reads "You earned 50 coins, 10
		// XP and 2 " followed by the favor_points string resource.
		bonusLabel.setText(String.format("You earned %d coins, %d XP and %d %s", quest.rewardCash, quest.rewardExperience,
				quest.rewardFavorPoints, getResources().getString(R.string.favor_points)));
		// The sentence is always filled in, and showRewards only decides whether it shows; GONE
		// lets the hidden label take no room.
		bonusLabel.setVisibility(showRewards ? View.VISIBLE : View.GONE);
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public static QuestMasteryDialogView viewWithQuest(Activity activity, Quest quest, boolean showRewards) {
		return new QuestMasteryDialogView(activity, quest, showRewards);
	}
}
