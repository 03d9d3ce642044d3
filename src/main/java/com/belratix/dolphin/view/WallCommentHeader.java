/*
 * Comment box at the top of a wall. postComment trims the text and stops on empty input or a
 * player without a name. Otherwise it clears the field and passes the comment and the wall owner
 * to the hosting ProfileActivity or VisitingActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.VisitingActivity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

/** First row of a wall: a field and a button to post a comment on the wall of profileId. */
public class WallCommentHeader extends FrameLayout {
	private String profileId;
	private EditText commentField;

	public WallCommentHeader(Context context, String profileId) {
		super(context);
		this.profileId = profileId;
		LayoutInflater.from(context).inflate(R.layout.wall_comment_header, this, true);

		this.commentField = (EditText) findViewById(R.id.text);
		findViewById(R.id.post_comment_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				postComment();
			}
		});
	}

	void postComment() {
		// Because of the trim, a comment of only spaces counts as empty and is not sent.
		String comment = this.commentField.getText().toString().trim();
		if (comment.length() == 0) {
			return;
		}
		// Comments are signed with the player's name, so a player without one is asked to choose
		// it first.
		UserInfo user = GameContext.instance().userInfo;
		if (user.name == null || user.name.length() == 0) {
			MessageDialogView.getViewWithFailureMessage(getContext(), getResources().getString(R.string.wall_need_name)).show();
			return;
		}
		// The field is cleared before the host is called, and is cleared even when the host is
		// neither activity, in which case nothing receives the comment.
		this.commentField.setText("");
		if (getContext() instanceof ProfileActivity) {
			((ProfileActivity) getContext()).postComment(comment, this.profileId);
		} else if (getContext() instanceof VisitingActivity) {
			((VisitingActivity) getContext()).postComment(comment, this.profileId);
		}
	}
}
