/*
 * A market cell with its own layout and an info button; the button puts the crate's id into a
 * StormHashMap under crateId and opens a CrateInfoView with it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;

/**
 * Market cell for a crate (reward type 5). A tap buys it (MarketItemView); the info button shows
 * what the crate may hold.
 */
public class CrateItemView extends MarketItemView {
	public CrateItemView(Context context) {
		super(context);
		findViewById(R.id.info_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StormHashMap infoDictionary = new StormHashMap();
				// item is the field inherited from MarketItemView and is read at tap time, so the
				// id is that of the item this cell was last set up with.
				infoDictionary.put("crateId", item.id);
				CrateInfoView.getView_2(getContext(), infoDictionary).show();
			}
		});
	}

	@Override
	protected int getLayout() {
		return R.layout.crate_item_view;
	}
}
