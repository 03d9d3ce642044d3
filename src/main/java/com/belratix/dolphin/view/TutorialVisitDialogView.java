/*
 * Tutorial dialog with one wired button, visit, which closes the dialog and asks the GameActivity
 * to open the board of the given profile.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.base.view.DialogView;

/**
 * The tutorial's invitation to visit a neighbor's store; visit goes to that board.
 */
public class TutorialVisitDialogView extends DialogView {

	public TutorialVisitDialogView(final GameActivity activity, final String profileId) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tutorial_visit_dialog_view, this, true);

		findViewById(R.id.visit_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				activity.gotoFriendsBoard(profileId);
			}
		});
	}
}
