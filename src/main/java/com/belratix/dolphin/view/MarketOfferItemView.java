/*
 * Keeps all of MarketItemView's behaviour and swaps only the layout that getLayout returns.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;

/**
 * Market cell for a special offer (category 98), in its own layout.
 */
public class MarketOfferItemView extends MarketItemView {
	public MarketOfferItemView(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.market_offer_item_view;
	}
}
