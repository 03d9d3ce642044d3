/*
 * Lays out the neighbors screen as four table sections: a requests header image, the invite rows,
 * a neighbors header image with an optional placeholder row, and the neighbor rows. The owning
 * list passes both lists in through setData and the edit flag through setEditing, then calls
 * notifyDataSetChanged. A null list means its data is still loading. Each section builds its own
 * header and row view, reusing the view it is given when there is one.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.app.view.NeighborRowView;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class NeighborListViewAdapter extends TableViewAdapter {

	private Context context;
	/**
	 * Null while loading, empty when the player has no neighbors.
	 */
	private ArrayList<Object> groupMembers; 
	private ArrayList<Object> groupInvites;
	private boolean editing;
	private NeighborListView neighborListView;

	public NeighborListViewAdapter (Context context,NeighborListView neighborListView) {
		this.context = context;
		this.neighborListView = neighborListView;
	}

	public void setData(ArrayList<Object> groupMembers, ArrayList<Object> groupInvites) {
		this.groupMembers = groupMembers; 
		this.groupInvites = groupInvites;
	}
	
	public void setEditing(boolean _editing) {
		this.editing = _editing;
	}

	@Override
	protected int getSections() {
		//headers and rows for neighbor requests, then headers and rows for neighbors
		return 4;
	}

	@Override
	protected int getRows(int section) {
		switch (section) {
		case 0:
			// Section 0 has no rows and only carries the requests header image, whose display
			// depends on showHeaderForEmptySection.
			return 0;
		case 1:
			return groupInvites == null ? 0 : groupInvites.size();
		case 2:
			// One placeholder row when members are null (loading) or empty (no neighbors); 3
			// members give 0 rows here and 3 rows in section 3.
			return groupMembers == null || groupMembers.isEmpty() ? 1 : 0;//For No Neighbor message
			default:
			// Reached for section 3, the neighbor rows.
			return groupMembers == null ? 0 : groupMembers.size();
		}
	}

	@Override
	protected boolean showHeaderForEmptySection(int section) {
		// The requests header appears only when at least one invite exists, so an empty invite
		// list hides the whole requests block.
		return section == 0 && groupInvites != null && !groupInvites.isEmpty();
	}

	@Override
	protected View getHeader(int section, View reusableView, ViewGroup parent) {
		switch (section) {
		case 0:
			if (reusableView == null) {
				ImageView imgView = new ImageView(context);
				imgView.setClickable(true);
				imgView.setImageResource(R.drawable.section_header_neighbor_requests);

				reusableView = imgView;
			}

			break;
		case 1: 
			if (reusableView == null) {
				reusableView = new NeighborRequestHeader(context);
			}
			break;
		case 2: 
			if (reusableView == null) {
				ImageView imgViewNeighbors = new ImageView(context);
				imgViewNeighbors.setClickable(true);
				imgViewNeighbors.setImageResource(R.drawable.section_header_neighbors);

				reusableView = imgViewNeighbors;
			}
			break;
		default: 
			if (reusableView == null) {
				// The neighbors list header gets the list view it belongs to.
				reusableView = new NeighborListHeader(context,neighborListView);
			}
		}
		return reusableView;
	}

	@Override
	protected View getView(int section, int row, View reusableView, ViewGroup parent) {
		if (section == 1) {
			NeighborRequestRowView neighborRequestRowView;

			if (reusableView != null) {
				neighborRequestRowView = (NeighborRequestRowView) reusableView;
			} else {
				neighborRequestRowView = new NeighborRequestRowView(context);
			}

			// row indexes groupInvites directly; getRows gives section 1 any rows only when the
			// list is non-null.
			StormHashMap request = (StormHashMap)groupInvites.get(row);
			neighborRequestRowView.setWithRequestItem(request);

			return neighborRequestRowView;
		} else if (section == 2) {
			EmptyRowView emptyView;

			if (reusableView != null) {
				emptyView = (EmptyRowView) reusableView;
			} else {
				emptyView = new EmptyRowView(context);
			}
			
			// A null list is the loading state and an empty one means no neighbors; this row
			// exists only in those two states.
			if (groupMembers != null) {
				emptyView.setMessage(R.string.no_neighbors_header);
			} else {
				emptyView.setMessage("Loading...");
			}

		 	return emptyView;
		} else if (section == 3) {
			NeighborRowView neighborRowView;

			if (reusableView != null) {
				neighborRowView = (NeighborRowView) reusableView;
			} else {
				neighborRowView = new NeighborRowView(context);
			}

			StormHashMap user = (StormHashMap)groupMembers.get(row);
			// Edit mode is set on every bind because a reused row may still carry the mode from an
			// earlier bind.
			if (editing) { 
				neighborRowView.setEditing(true);
			} else {
				neighborRowView.setEditing(false);
			}
			
			neighborRowView.setUp(user);
			return neighborRowView;
		}
		return null;
	}

}
