/*
 * Shows a list of suggested group invites, using FriendListViewAdapter for rows. refresh requests
 * fresh group data from StormApi when the "groupMarker" key (checked with 30) is not valid;
 * otherwise it reads the cached invites from GameContext. A null list in the adapter means data is
 * loading and produces a "Loading..." row. When the request completes, didReceiveGroupInfo reloads
 * the list from GameContext, not from the response itself.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;

public class FriendListView extends FrameLayout implements Refreshable {

	ListView 						friendsListTable;
	ArrayList<Object> 				suggestedGroupInvites;
	boolean							editing;
	
	public FriendListView(Context context) {
		super(context);
		
		init();
	}
	
	void init() {
		System.gc();
		
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.neighbor_list_view, this, true);

		friendsListTable = (ListView) findViewById(R.id.neighbors_list_table);
		FriendListViewAdapter adapter = new FriendListViewAdapter(getContext(), this);
		friendsListTable.setAdapter(adapter);
	}
	
	FriendListViewAdapter getAdapter() {
		return (FriendListViewAdapter) friendsListTable.getAdapter();
	}
	
	void fetchGroupData() {
		{
			suggestedGroupInvites = GameContext.instance().suggestedGroupInvites;
			if (suggestedGroupInvites == null) {
				// An empty list replaces null so the adapter shows no loading row and zero
				// invites.
				suggestedGroupInvites = new ArrayList<Object>();
			}
		}
	}
		
	void didReceiveGroupInfo(StormHashMap response) {
		fetchGroupData();
		getAdapter().setData(suggestedGroupInvites);
		getAdapter().notifyDataSetChanged();
	}
	
	public void refresh() {
		if (!GameContext.instance().isKeyValid("groupMarker", 30)) {
			StormApi.instance().getGroupData(new StormApiRequestDelegate(){
				@Override
				public void apiCalledWithResult(StormHashMap result) {
					didReceiveGroupInfo(result);
				}				
			});
			// Cleared so the adapter shows the loading row until the request's callback supplies
			// data.
			suggestedGroupInvites = null;
		}
		else {
			fetchGroupData();
		}
		// Runs on both paths, handing the adapter either null (loading) or the cached list.
		getAdapter().setData(suggestedGroupInvites);
		getAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Redraws the rows from the adapter's current data without reading GameContext again.
	 */
	public void reloadData() {
		FriendListViewAdapter a = getAdapter();
		a.notifyDataSetChanged();
	}
}
