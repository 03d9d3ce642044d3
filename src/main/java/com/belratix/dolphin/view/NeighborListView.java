/*
 * Shows the player's neighbors and neighbor invites in a list backed by a NeighborListViewAdapter.
 * refresh uses the cached group lists in GameContext while the "groupMarker" key is valid.
 * Otherwise it asks the server and shows the loading state until didReceiveNeighborInfo copies the
 * refreshed lists in. The editing flag is kept here and pushed to the adapter so rows can switch
 * into edit mode.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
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

public class NeighborListView extends FrameLayout implements Refreshable {

  ListView neighborsListTable;
  ArrayList<Object> groupMembers;
  ArrayList<Object> groupInvites;
  boolean editing;

  public NeighborListView(Context context) {
    super(context);
    init();
  }

  public NeighborListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  void init() {
    System.gc();
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.neighbor_list_view, this, true);
    neighborsListTable = (ListView) findViewById(R.id.neighbors_list_table);
    // The adapter gets this view back so it can hand it to the neighbors list header.
    neighborsListTable.setAdapter(new NeighborListViewAdapter(getContext(),this));
  }
  
  NeighborListViewAdapter getAdapter() {
    return (NeighborListViewAdapter) neighborsListTable.getAdapter();
  }

  /**
   * Null lists in GameContext become empty lists, so the adapter then shows the no-neighbors
   * message instead of loading.
   */
  void fetchGroupData() {
    groupMembers = GameContext.instance().groupMembers;
    if (groupMembers == null) {
      groupMembers = new ArrayList<Object>();
    }
    groupInvites = GameContext.instance().groupInvites;
    if (groupInvites == null) {
      groupInvites = new ArrayList<Object>();
    }
  }

  /**
   * callResult is not read; the lists are read back from GameContext instead.
   */
  void didReceiveNeighborInfo(StormHashMap callResult) {
    fetchGroupData();
    
    getAdapter().setData(groupMembers, groupInvites);
    getAdapter().notifyDataSetChanged();
  }
  public void refresh() {
    // On stale data a request is started and both lists are set to null, which the adapter shows
    // as a loading row until the callback replaces them.
    if (!GameContext.instance().isKeyValid("groupMarker", 30)) {
      StormApi.instance().getGroupData(new StormApiRequestDelegate() {
          public void apiCalledWithResult(StormHashMap callResult) {
            didReceiveNeighborInfo(callResult);
          }
        }
        );
      groupMembers = null;
      groupInvites = null;
    } else {
      fetchGroupData();
    }
    getAdapter().setData(groupMembers, groupInvites);
    getAdapter().setEditing(editing);
    getAdapter().notifyDataSetChanged();
  }
  
  public boolean getEditing() {
    return editing;
  }

  public void setEditing(boolean _editing) {
    this.editing = _editing;
    getAdapter().setEditing(_editing);
  }

  /**
   * Redraws the rows without reloading the lists.
   */
  public void reloadData() {
    getAdapter().notifyDataSetChanged();
  }

}
