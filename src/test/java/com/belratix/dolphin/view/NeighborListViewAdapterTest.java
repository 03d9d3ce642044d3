/*
 * Builds NeighborListViewAdapter from a NeighborListView on a plain Robolectric Activity and feeds
 * it three states through setData: nulls while loading, empty lists, then three neighbors and two
 * requests. For each state it checks the flat list the adapter makes: the count, the view type at
 * each position and the class of each view built against the view's own ListView. players builds
 * the row data as StormHashMaps.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.app.view.NeighborRowView;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeighborListViewAdapterTest {
	/**
	 * Entry i has profileId prefix+i and name "prefix i", so players("neighbor", 3) ends with
	 * "neighbor 2".
	 */
	private static ArrayList<Object> players(String prefix, int count) {
		ArrayList<Object> players = new ArrayList<Object>();
		for (int i = 0; i < count; i++) {
			StormHashMap player = new StormHashMap();
			player.put("profileId", prefix + i);
			player.put("name", prefix + " " + i);
			player.put("level", 3);
			players.add(player);
		}
		return players;
	}

	@Test
	public void sectionsFlattenIntoHeadersAndRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		NeighborListView neighborListView = new NeighborListView(activity);
		NeighborListViewAdapter adapter = neighborListView.getAdapter();
		ListView list = neighborListView.neighborsListTable;
		assertEquals(8, adapter.getViewTypeCount());

		// Still loading: the empty request sections show nothing, the neighbors image heads one
		// "Loading..." row, and the neighbor section without rows has no header.
		adapter.setData(null, null);
		assertEquals(2, adapter.getCount());
		assertTrue(adapter.getView(0, null, list) instanceof ImageView);
		assertEquals(5, adapter.getItemViewType(1));
		assertEquals("Loading...", ((TextView) ((EmptyRowView) adapter.getView(1, null, list)).findViewById(R.id.message_label)).getText().toString());

		// No neighbors at all.
		adapter.setData(new ArrayList<Object>(), new ArrayList<Object>());
		assertEquals(2, adapter.getCount());
		// Empty lists keep the two-position shape of the loading state, with the
		// no_neighbors_header string in place of Loading... at position 1.
		assertEquals(activity.getString(R.string.no_neighbors_header), ((TextView) adapter.getView(1, null, list).findViewById(R.id.message_label)).getText().toString());

		// Two requests, three neighbors: the empty section 0 shows its header because requests
		// exist; section 2 has no row and so no header.
		adapter.setData(players("neighbor", 3), players("request", 2));
		// Traced by types: 0 at position 0, the request header (2) at 1 and its rows (3) at 2 and
		// 3, then the neighbor header (6) at 4 and its rows (7) at 5 to 7.
		assertEquals(1 + (1 + 2) + (1 + 3), adapter.getCount());
		int[] types = { 0, 2, 3, 3, 6, 7, 7, 7 };
		for (int position = 0; position < types.length; position++) {
			assertEquals(types[position], adapter.getItemViewType(position));
		}
		assertTrue(adapter.getView(1, null, list) instanceof NeighborRequestHeader);
		assertTrue(adapter.getView(3, null, list) instanceof NeighborRequestRowView);
		assertTrue(adapter.getView(4, null, list) instanceof NeighborListHeader);
		NeighborRowView last = (NeighborRowView) adapter.getView(7, null, list);
		assertEquals("neighbor 2", ((TextView) last.findViewById(R.id.name_label)).getText().toString());
		// A recycled row of the same section part is filled again rather than rebuilt.
		assertTrue(adapter.getView(5, last, list) == last);
	}
}
