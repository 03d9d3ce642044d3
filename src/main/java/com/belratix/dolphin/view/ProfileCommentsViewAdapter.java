/*
 * Feeds a two-section table for a profile's wall. Section 0 is one WallCommentHeader, and section
 * 1 holds one WallRowView per comment map given through setcommentList. A null list stands for
 * loading and an empty list for no comments; either shows one EmptyRowView with a matching
 * message. A convertView is reused only when it is already of the type the row needs.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class ProfileCommentsViewAdapter extends TableViewAdapter {
	private Context context;
	private String profileId;
	private ArrayList<StormHashMap> commentList;

	public ProfileCommentsViewAdapter(Context context, String profileId) {
		this.context = context;
		this.profileId = profileId;
	}
	
	public void setcommentList(ArrayList<StormHashMap> newcommentList) {
		commentList = newcommentList;
	}

	/**
	 * Every header is a new blank View; convertView is not reused here.
	 */
	@Override
	protected View getHeader(int section, View convertView, ViewGroup parent) {
		View headerView =  new View(context);

		return headerView;
	}

	@Override
	protected int getRows(int section) {
		if (section == 0) {
			return 1;
		} else {
			// One placeholder row both while the list is null and when it is empty, so section 1
			// never has zero rows.
			if (commentList == null || commentList.isEmpty()) {
				return 1;
			}

			return commentList.size();
		}
	}

	@Override
	protected int getSections() {
		return 2;
	}

	@Override
	protected View getView(int section, int row, View convertView, ViewGroup parent) {
		View retval = null;

		if (section == 0) {
			if (convertView != null && convertView instanceof WallCommentHeader) {
				retval = convertView;
			} else {
				retval = new WallCommentHeader(context, profileId);
			}
		} else if (commentList == null || commentList.isEmpty()) {
			// A convertView of another row type is not cast; a fresh EmptyRowView is made instead.
			EmptyRowView emptyView = (EmptyRowView) ((convertView != null && convertView instanceof EmptyRowView) ? convertView : new EmptyRowView(context));

			if (commentList == null) {
				emptyView.setMessage("Loading...");
			} else {
				emptyView.setMessage("No one has written any messages yet.");
			}

			retval = emptyView;
		} else {
			WallRowView wallItemView = (WallRowView) ((convertView != null && convertView instanceof WallRowView) ? convertView : new WallRowView(context));

			// row indexes straight into commentList because in this branch section 1's row count
			// equals the list size.
			StormHashMap cData = commentList.get(row);
			wallItemView.setWithProfileId(profileId, cData.getName("fromName"), cData.getString("fromId"), cData.getString("richText"), cData.getString("storyId"),cData.getInt("createdTime"));
			retval = wallItemView;
		}

		return retval;
	}
}
