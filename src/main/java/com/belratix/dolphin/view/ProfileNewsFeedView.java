/*
 * Uses the comment view's protected constructor for the layout and profileId, but keeps its own
 * NewsFeedListViewAdapter. It forwards refresh and hardRefresh to that adapter instead of fetching
 * comments.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.widget.ListView;

import com.belratix.app.R;

/**
 * The player's news feed: pending gifts, part requests and news. It takes the wall's place, so a
 * comment deleted from it reloads it like the wall.
 */
public class ProfileNewsFeedView extends ProfileCommentsView {
	private NewsFeedListViewAdapter adapter;

	public ProfileNewsFeedView(Context context, String profileId) {
		super(context, profileId, R.layout.profile_newsfeed_view);
		this.adapter = new NewsFeedListViewAdapter(context, profileId);
		((ListView) findViewById(R.id.newsfeed_table)).setAdapter(this.adapter);
	}

	public void refresh() {
		this.adapter.refresh();
	}

	public void hardRefresh() {
		this.adapter.hardRefresh();
	}
}
