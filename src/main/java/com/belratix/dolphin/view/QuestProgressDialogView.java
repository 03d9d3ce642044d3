/*
 * A dialog that shows a quest's name and up to three of its parts, keyed "1", "2" and "3" in
 * quest.parts. Each part goes into a QuestProgressRowView that has this dialog as its delegate.
 * When a row's finish-with-FP button is pressed, the dialog asks BoardManager to finish that part.
 * On success it closes if the user now has the quest completed; otherwise it rebuilds all three
 * rows with fresh progress.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestPart;

import java.util.Map;

public class QuestProgressDialogView extends DialogView implements QuestProgressRowView.Delegate {
	private Quest quest;

	private TextView headerLabel;
	private ImageButton closeButton;

	private QuestProgressRowView questProgressRowView1;
	private QuestProgressRowView questProgressRowView2;
	private QuestProgressRowView questProgressRowView3;

	public QuestProgressDialogView(Context context, Quest quest) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.quest_progress_dialog_view, this, true);

		this.headerLabel = (TextView) findViewById(R.id.header_label);
		this.closeButton = (ImageButton) findViewById(R.id.close_button);

		this.closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		this.questProgressRowView1 = (QuestProgressRowView) findViewById(R.id.quest_progress_row_view1);
		this.questProgressRowView2 = (QuestProgressRowView) findViewById(R.id.quest_progress_row_view2);
		this.questProgressRowView3 = (QuestProgressRowView) findViewById(R.id.quest_progress_row_view3);

		setupWithQuest(quest);
	}

	/**
	 * Runs again after a part is finished, so it sets the visibility of all three rows every time.
	 * A part missing from the map, or a null map, leaves its row INVISIBLE, so the row still keeps
	 * its space.
	 */
	private void setupWithQuest(Quest quest) {
		this.quest = quest;

		this.headerLabel.setText(quest.name);

		Map<String, QuestPart> parts = quest.parts;

		QuestPart questPart1 = parts != null ? parts.get("1") : null;
		QuestPart questPart2 = parts != null ? parts.get("2") : null;
		QuestPart questPart3 = parts != null ? parts.get("3") : null;

		if (questPart1 != null) {
			this.questProgressRowView1.setupWithQuestPart(questPart1, this);
			this.questProgressRowView1.setVisibility(View.VISIBLE);
		} else {
			this.questProgressRowView1.setVisibility(View.INVISIBLE);
		}

		if (questPart2 != null) {
			this.questProgressRowView2.setupWithQuestPart(questPart2, this);
			this.questProgressRowView2.setVisibility(View.VISIBLE);
		} else {
			this.questProgressRowView2.setVisibility(View.INVISIBLE);
		}

		if (questPart3 != null) {
			this.questProgressRowView3.setupWithQuestPart(questPart3, this);
			this.questProgressRowView3.setVisibility(View.VISIBLE);
		} else {
			this.questProgressRowView3.setVisibility(View.INVISIBLE);
		}
	}

	public static QuestProgressDialogView viewWithQuest(Context context, Quest quest) {
		return new QuestProgressDialogView(context, quest);
	}

	// QuestProgressRowView.Delegate

	public void finishQuestPartWithFpButtonPressed(QuestPart questPart) {
		// When finishQuestPartWithFp returns false, nothing changes and the dialog stays open as
		// it is.
		boolean finished = BoardManager.instance().finishQuestPartWithFp(questPart, this.quest);
		if (finished) {
			if (GameContext.instance().userInfo.isQuestCompleted(this.quest.id)) {
				dismiss();
			} else {
				setupWithQuest(this.quest);
			}
		}
	}

	/**
	 * Delegate hook that lets a row close the dialog.
	 */
	public void questProgressDialogShouldClose() {
		dismiss();
	}
}
