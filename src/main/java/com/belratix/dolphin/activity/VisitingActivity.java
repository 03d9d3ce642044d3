/*
 * Shows the wall of the profile being visited: a "name's Wall" heading above a ProfileCommentsView
 * placed in a container. Each refresh rebuilds the comments view from GameContext's
 * foreignProfileInfo, using an empty id and name when none is set. postComment sends the message
 * through StormApi with the processing indicator on. The reply turns the indicator off, reloads
 * the comments and passes the result to DialogManager.
 */
package com.belratix.dolphin.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ProfileCommentsView;

public class VisitingActivity extends S8Activity {

	protected TextView nameLabel;
	protected ProfileCommentsView commentsView;
	protected ViewGroup xibContainer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.visiting_activity);

		this.nameLabel = (TextView) findViewById(R.id.name_label);
		this.xibContainer = (ViewGroup) findViewById(R.id.xib_container);
		// nameLabel and xibContainer must be looked up before this call, since reset writes to
		// both.
		this.refresh();
	}

	/**
	 * Builds a new comments view on every call. With no foreign profile the heading reads "'s
	 * Wall" and the view gets an empty profile id.
	 */
	void reset() {
		String profileId = "";
		String name = "";
		if (GameContext.instance().foreignProfileInfo != null) {
			profileId = GameContext.instance().foreignProfileInfo.profileId;
			name = GameContext.instance().foreignProfileInfo.name;
		}

		this.commentsView = new ProfileCommentsView(this, profileId);
		this.nameLabel.setText(String.format("%s's Wall", name));

		// The container is emptied first, so only one comments view is ever attached.
		this.xibContainer.removeAllViews();
		this.xibContainer.addView(this.commentsView);

		this.commentsView.refresh();
	}

	/****************************************************************/
	/** Visitor Buttons Touch Handling *********************************/
	/****************************************************************/

	public void postComment(String message, String toProfileId) {
		ViewUtil.setProcessing(true);

		StormApi.instance().postComment(message, toProfileId,
				new StormApiRequestDelegate() {
					public void apiCalledWithResult(StormHashMap callResult) {
						VisitingActivity.this
								.receivePostCommentResponse(callResult);
					}
				});
	}

	void receivePostCommentResponse(StormHashMap callResult) {
		ViewUtil.setProcessing(false);
		// Reloads the current comments view so the posted comment can appear before the result
		// dialog opens.
		this.commentsView.hardRefresh();

		DialogManager.instance().showDialog(this, callResult);
	}

	@Override
	public void refresh() {
		this.reset();
	}

	public void goBack() {
		this.dismissed(null);
	}

	public void dismissed(final View sender) {
		this.finish(R.anim.slide_down, AppBase.menuSlideInSound);
	}
}
