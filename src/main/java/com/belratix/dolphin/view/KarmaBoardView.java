/*
 * Builds the karma tab from a layout: a bar with a level label on top, and a one-section list of
 * karma rows below it. refresh reads the player's karma from GameContext, sets the label text and
 * the bar width, and reloads the list from GameContext.karmaList. When the group data has gone
 * stale, it also asks the server for it and reloads a second time when the answer arrives. The
 * adapter reads only the karmaList field, which each reload points at GameContext's current list.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.view.KarmaRowView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.model.GameContext;

import java.util.List;

/** The karma tab: the player's karma level and progress to the next, then the karma list. */
public class KarmaBoardView extends FrameLayout implements Refreshable {
	private View karmaBarView;
	private TextView karmaBarLabel;
	private TableViewAdapter adapter;
	/**
	 * Holds the same list object that GameContext holds, not a copy, so changes made there show on
	 * the next reloadData.
	 */
	private List<StormHashMap> karmaList;

	public KarmaBoardView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.karma_board_view, this, true);

		this.karmaBarView = findViewById(R.id.karma_bar_view);
		this.karmaBarLabel = (TextView) findViewById(R.id.karma_bar_label);
		this.adapter = new TableViewAdapter() {
			protected int getSections() {
				return 1;
			}

			protected int getRows(int section) {
				// Before the first reload the field is null and the adapter reports zero rows, so
				// no row is drawn and getView never reads a null list.
				return karmaList == null ? 0 : karmaList.size();
			}

			protected View getHeader(int section, View convertView, ViewGroup parent) {
				return null;
			}

			protected View getView(int section, int row, View convertView, ViewGroup parent) {
				// Reuses the row the list hands back when there is one. The cast holds because
				// this adapter's getView only returns KarmaRowView rows.
				KarmaRowView rowView = convertView != null ? (KarmaRowView) convertView : new KarmaRowView(getContext());
				rowView.setWithKarmaItem(karmaList.get(row));
				return rowView;
			}
		};
		((ListView) findViewById(R.id.list_view)).setAdapter(this.adapter);
	}

	public void refresh() {
		int karma = GameContext.instance().userInfo.karmaAmount;
		int level = KarmaHelper.getKarmaLevel(karma);
		// The suffix is added only when the helper reports that the level is the maximum, for
		// example "Karma level 5 (max)" if 5 were the top level.
		this.karmaBarLabel.setText(String.format(KarmaHelper.isKarmaLevelAtMax(level) ? "Karma level %d (max)" : "Karma level %d", level));
		// The full bar is 105 dp wide, as on the profile's karma stars.
		ViewGroup.LayoutParams params = this.karmaBarView.getLayoutParams();
		// Width in pixels is the helper's value times 105 times the screen density, truncated to
		// an int. For example, a value of 0.5 at density 2.0 gives 105 pixels.
		params.width = (int) (KarmaHelper.getKarmaPercentToNextLevel(karma) * 105.0f * getResources().getDisplayMetrics().density);
		this.karmaBarView.setLayoutParams(params);

		// As the neighbour list does: stale group data is asked for again, and its answer reloads the list.
		if (!GameContext.instance().isKeyValid("groupMarker", 30)) {
			// The result map is not read here. The callback only reloads the list from
			// GameContext.
			StormApi.instance().getGroupData(new StormApiRequestDelegate() {
				public void apiCalledWithResult(StormHashMap callResult) {
					reloadKarmaList();
				}
			});
		}
		// Reloads at once from whatever GameContext holds now, so the list shows without waiting
		// for the server call above.
		reloadKarmaList();
	}

	/**
	 * Re-reads the shared list from GameContext before redrawing, so both the immediate reload and
	 * the server callback show the latest list.
	 */
	private void reloadKarmaList() {
		this.karmaList = GameContext.instance().karmaList;
		this.adapter.reloadData();
	}
}
