/*
 * Feeds a three-section news table: received gifts, part requests, and news comments for one
 * profile. refresh reuses GameContext.news while the "news" key is valid and otherwise calls
 * hardRefresh. hardRefresh requests the feed from the server and redraws in a loading state until
 * refreshFromServerCallResult reads the lists back from GameContext. The loaded flag separates
 * loading from an empty feed. The comment section always has at least one row, so a placeholder
 * can be shown.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ReceivedGiftItem;

import java.util.List;

class NewsFeedListViewAdapter extends TableViewAdapter {

	private Context context;
	private List<?> commentList = null;
	private List<?> receivedGifts = null;
	private List<?> partRequests = null;

	/**
	 * False from a hard refresh until the server callback runs; drives the "Loading" row.
	 */
	private boolean loaded;
	/**
	 * Passed to each comment row, where the value "me" allows deleting comments.
	 */
	private String profileId;

	public NewsFeedListViewAdapter (Context context, String profileId) {
		this.context = context;
		this.profileId = profileId;
	}

	/**
	 * callResult is not read; the three lists come from GameContext.news, and a missing feed
	 * clears all three.
	 */
	protected void refreshFromServerCallResult(StormHashMap callResult) {
		loaded = true;
		StormHashMap newsFeed = GameContext.instance().news;
		if (newsFeed == null) {
			commentList = null;
			receivedGifts = null;
			partRequests = null;
		} else {
			commentList = newsFeed.getArray("content");
			receivedGifts = newsFeed.getArray("receivedGifts");
			partRequests = newsFeed.getArray("partRequests");
		}
		notifyDataSetChanged();
	}

	public void hardRefresh() {
		// partRequests is not cleared here, so the existing part request rows stay until the
		// callback replaces them.
		loaded = false;
		commentList = null;
		receivedGifts = null;
		StormApi.instance().getNewsFeed( new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				refreshFromServerCallResult(callResult);
			}
		} );
		// Redraws at once so the comment section shows its loading row while the request is
		// pending.
		notifyDataSetChanged();
	}

	public void refresh() {
		if ( !GameContext.instance().isKeyValid("news", 30) ) {
			hardRefresh();
		} else {
			// Passing null works because the refresh path never reads its argument.
			refreshFromServerCallResult(null);
		}
	}

	@Override
	protected int getSections() {
		return 3;
	}

	@Override
	protected int getRows(int section) {
		if (section == 0) {
			return receivedGifts == null ? 0 : receivedGifts.size();
		} else if (section == 1) {
			return partRequests == null ? 0 : partRequests.size();
		} else {
			// Null or empty comments still give one row for the placeholder; 4 comments give 4
			// rows.
			return commentList == null || commentList.size() == 0 ? 1 : commentList.size();
		}
	}

	@Override
	protected View getHeader(int section, View reusableView, ViewGroup parent) {
		if (section == 0) {
			// An empty gift or request section gets a bare View as header, so no header image
			// shows; a new view is built on every call and reusableView is ignored.
			if (receivedGifts == null || receivedGifts.isEmpty()){
				reusableView = new View(context);
			}else{
				ImageView imgView = new ImageView(context);
				imgView.setImageResource(R.drawable.section_header_pending_gifts);
				reusableView = imgView;
			}
		} else if (section == 1) {
			if (partRequests == null || partRequests.isEmpty()){
				reusableView = new View(context);
			}else{
				ImageView imgView = new ImageView(context);
				imgView.setImageResource(R.drawable.section_header_materials_requests);
				reusableView = imgView;
			}
		}else{
			ImageView imgView = new ImageView(context);
			imgView.setImageResource(R.drawable.section_header_news_feed);
			reusableView = imgView;
		}
		return reusableView;
	}

	@Override
	protected View getView(int section, int row, View reusableView, ViewGroup parent) {
		if (section == 0) {
			ReceivedGiftRowView receivedGiftRowView;

			if (reusableView == null) {
				receivedGiftRowView = new ReceivedGiftRowView(context);
			} else {
				receivedGiftRowView = (ReceivedGiftRowView)reusableView;
			}

			ReceivedGiftItem giftItem = (ReceivedGiftItem)receivedGifts.get(row);
			receivedGiftRowView.setWithReceivedGiftItem(giftItem);

			return receivedGiftRowView;
		} else if (section == 1) {
			PartRequestRowView partRequestRowView;

			if (reusableView == null) {
				partRequestRowView = new PartRequestRowView(context);
			} else {
				partRequestRowView = (PartRequestRowView)reusableView;
			}

			StormHashMap request = (StormHashMap)partRequests.get(row);
			partRequestRowView.setWithRequestItem(request);

			return partRequestRowView;
		} else {
			NewsFeedRowView newsFeedRowView;

			if (reusableView == null) {
				newsFeedRowView = new NewsFeedRowView(context);
			} else {
				newsFeedRowView = (NewsFeedRowView)reusableView;
			}    	

			// Before loading finishes the row reads "Loading"; after that, an empty list shows "No
			// news yet". Both placeholders pass an empty profile id, which hides the name and
			// arrow in the row.
			if (!loaded) {
				newsFeedRowView.setUp("", "", "", "Loading", "", 0);
			} else if (commentList == null || commentList.size() == 0) {
				newsFeedRowView.setUp("", "", "", "No news yet", "", 0);
			} else {
				// Each comment is a map with fromName, fromId, content, storyId and createdTime;
				// storyId becomes the row's message id, used for deletion.
				StormHashMap hashedComments = (StormHashMap)commentList.get(row);
				newsFeedRowView.setUp(profileId, hashedComments.getName("fromName"), hashedComments.getString("fromId"), hashedComments.getString("content"), hashedComments.getString("storyId"), hashedComments.getInt("createdTime"));
			}

			return newsFeedRowView;
		}
	}

}
