/*
 * Lays out the invite list as three table sections. Section 0 is only a friend request header,
 * with no rows. Section 1 is a single loading row shown while the data is null. Section 2 has one
 * row per suggested group invite. setData only swaps the list, so callers must call
 * notifyDataSetChanged afterwards.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.view.FriendRequestRowView;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class FriendListViewAdapter extends TableViewAdapter {
	private Context 					context;
	private ArrayList<Object> 			suggestedGroupInvites;

	/**
	 * The FriendListView argument is not stored; only the context is kept for creating row views.
	 */
	public FriendListViewAdapter(Context context, FriendListView neighborListView) {
		super();
		this.context = context;
	}
	
	public void setData(ArrayList<Object> al) {
		suggestedGroupInvites = al;
	}
	
	@Override
	protected View getHeader(int section, View convertView, ViewGroup parent) {
		View view = null;
		if (section == 0) {
			FriendRequestHeader friendRequestHeader;
			if (convertView == null) {
				friendRequestHeader = new FriendRequestHeader(context);
			}
			else {
				friendRequestHeader = (FriendRequestHeader) convertView;
			}
			// The header is refreshed each time it is bound, whether newly created or reused.
			friendRequestHeader.refresh();
			view = friendRequestHeader;
		}
		else {
			// Sections 1 and 2 have no visible header; a plain View placeholder fills the slot.
			if (convertView == null) {
				view = new View(context);
			}
			else {
				view = convertView;
			}
		}
	    return view;
	}
		
	@Override
	protected boolean showHeaderForEmptySection(int section) {
		/* show the header for the first section, even when the section is empty.
		 */
		return section == 0;
	}


	@Override
	protected int getRows(int section) {
		if (section == 0) {
			return 0;
		}
		else if (section == 1) {
			// A null list gives one loading row, while an empty list gives none, so an empty
			// result shows nothing below the header.
			return suggestedGroupInvites == null ? 1 : 0;
		}
		else {
			int count = suggestedGroupInvites == null ? 0 : suggestedGroupInvites.size();
			return count;
		}
		
	}
	

	@Override
	protected int getSections() {
		return 3;
	}
	

	@Override
	protected View getView(int section, int row, View convertView, ViewGroup parent) {
		View view = null;
		if (section == 1) {
			if (convertView == null) {
				EmptyRowView erv = new EmptyRowView(context);
				// The message is set only when the row is created; a reused row keeps its earlier
				// text.
				erv.setMessage("Loading...");
				convertView = erv;
			}
			view = convertView;
		}
		else if (section == 2) {
			FriendRequestRowView frv;
			
			if (convertView == null) {
				frv = new FriendRequestRowView(context);
			}
			else {
				frv = (FriendRequestRowView) convertView;
			}
			
			// The row index selects an invite, so each list element must be a StormHashMap.
			StormHashMap groupInvte = (StormHashMap) suggestedGroupInvites.get(row);
			frv.setup(groupInvte);
			view = frv;
		}
		// Section 0 reaches this point as null, but it reports zero rows.
		return view; 
	}
}
