/*
 * One row of the quest progress dialog, inflated from a layout by either constructor.
 * setupWithQuestPart stores the part and its delegate. It then fills the name, a progress count or
 * a done image, a thumbnail, and a finish-with-FP button priced from the user's progress in
 * GameContext. Pressing the button hands the part to the delegate, which decides whether to finish
 * it and may call setupWithQuestPart again.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestPart;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class QuestProgressRowView extends FrameLayout {
	/**
	 * Set by setupWithQuestPart. Until then it is null, and a button press does nothing.
	 */
	public Delegate delegate;

	private QuestPart questPart;

	private TextView questPartNameLabel;
	private TextView questPartProgressLabel;

	private S8ImageView questPartImage;
	private ImageView progressImage;

	private ImageButton finishWithFpButton;
	private TextView finishWithFpLabel;

	public QuestProgressRowView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public QuestProgressRowView(Context context) {
		super(context);

		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.quest_progress_row_view, this, true);

		this.questPartNameLabel = (TextView)findViewById(R.id.quest_part_name_label);
		this.questPartProgressLabel = (TextView)findViewById(R.id.quest_part_progress_label);

		this.questPartImage = (S8ImageView)findViewById(R.id.quest_part_image);
		this.progressImage = (ImageView)findViewById(R.id.progress_image);

		this.finishWithFpButton = (ImageButton)findViewById(R.id.finish_with_fp_button);
		this.finishWithFpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithFpButtonPressed(v);
			}
		});

		this.finishWithFpLabel = (TextView)findViewById(R.id.finish_with_fp_label);
	}

	public void setupWithQuestPart(QuestPart questPart, Delegate delegate) {
		this.delegate = delegate;
		this.questPart = questPart;

		GameContext gcontext = GameContext.instance();

		UserInfo userInfo = gcontext.userInfo;
		// Progress defaults to the threshold, so every part of a completed quest reads as done.
		// Only unfinished quests look up stored progress for this quest and part.
		int currentProgress = questPart.threshold;
		if (!userInfo.isQuestCompleted(this.questPart.questId))
			currentProgress = userInfo.questProgressForQuestId(this.questPart.questId, this.questPart.partId);

		this.questPartNameLabel.setText(this.questPart.name);

		// smaller font for long names
		if (this.questPart.name.length() > 110) {
			this.questPartNameLabel.setTextSize(11);
		} else {
			this.questPartNameLabel.setTextSize(14);
		}

		// Example: progress 3 with threshold 5 shows "3 / 5" and the in-progress image. Progress
		// at or above the threshold hides the count and shows the done image.
		if (currentProgress < this.questPart.threshold) {
			this.questPartProgressLabel.setVisibility(View.VISIBLE);
			this.questPartProgressLabel.setText(String.format("%d / %d", currentProgress, this.questPart.threshold));
			this.progressImage.setImageResource(R.drawable.dialog_quest_in_progress);
		} else {
			this.questPartProgressLabel.setVisibility(View.INVISIBLE);
			this.progressImage.setImageResource(R.drawable.dialog_quest_done);
		}

		// Image order: first the item thumbnail when itemId is positive and questType is not 23.
		// Next, the app-wide default quest part image when it is non-empty. Last, the quest's
		// dialog image with a "thumb_" prefix.
		if (this.questPart.itemId > 0 && this.questPart.questType != 23) {
			Item questPartItem = Item.loadById(this.questPart.itemId);
			this.questPartImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(questPartItem.imagePath));
		} else if (GameContext.instance().appConstants.defaultQuestPartImage != null && GameContext.instance().appConstants.defaultQuestPartImage.length() > 0) {
			this.questPartImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(GameContext.instance().appConstants.defaultQuestPartImage));
		} else {

			// The quest is looked up by the part's quest id as a string key, so this branch needs
			// that quest to be in gcontext.quests.
			Quest q = gcontext.quests.get(String.valueOf(questPart.questId));

			this.questPartImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(String.format("thumb_%s",q.dialogImage)));
		}

		// the finish button is only shown for unfinished parts that can be bought
		if (currentProgress >= this.questPart.threshold) {
			// GONE rather than INVISIBLE, so the hidden button and label take no space. The button
			// is also disabled.
			this.finishWithFpButton.setEnabled(false);
			this.finishWithFpButton.setVisibility(View.GONE);
			this.finishWithFpLabel.setVisibility(View.GONE);
		} else if (this.questPart.totalFpCost == 0) {
			this.finishWithFpButton.setEnabled(false);
			this.finishWithFpButton.setVisibility(View.GONE);
			this.finishWithFpLabel.setVisibility(View.GONE);
		} else {
			this.finishWithFpButton.setEnabled(true);
			this.finishWithFpButton.setVisibility(View.VISIBLE);
			this.finishWithFpLabel.setVisibility(View.VISIBLE);
			// The price depends on current progress and is recomputed on each setup, so it changes
			// after the row is rebuilt.
			int fpCost = this.questPart.fpCostToFinishAtProgress(currentProgress);
			this.finishWithFpLabel.setText(""+fpCost);
		}
	}

	 // User wants to finish this quest part with FP
	public void finishWithFpButtonPressed(View sender) {
		if (null != this.delegate)
			this.delegate.finishQuestPartWithFpButtonPressed(this.questPart);
	}

	public void areaArrowButtonPressed(View sender) {
	}

	/**
	 * Callbacks from a row to its owner. QuestProgressDialogView implements them to finish a part
	 * or to close.
	 */
	public interface Delegate {
		public void finishQuestPartWithFpButtonPressed(QuestPart questPart);
		public void questProgressDialogShouldClose();
	}
}
