/*
 * Differs from MarketItemView in three ways: its own layout, a quantity label filled in setup, and
 * a tap that plays the tap sound and passes the item id to the hosting MarketActivityBase.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.activity.MarketActivityBase;

/**
 * Production cell: a market cell that also shows how many pieces one order makes. A tap hands the
 * item to the screen's itemSelected, which checks the price and starts the order.
 */
public class FactoryItemView extends MarketItemView {
	/**
	 * Field initializers run just after the superclass constructor returns, so the label has to
	 * exist by then for this lookup to find it.
	 */
	protected TextView quantityLabel = (TextView) findViewById(R.id.quantity_label);

	public FactoryItemView(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.factory_item_view;
	}

	@Override
	public void setup(Object data) {
		super.setup(data);
		// Skipped when setup leaves item null; for example a quantity of 12 shows "x12", formatted
		// by StringUtil.stringWithAmount.
		if (item != null) {
			quantityLabel.setText("x" + StringUtil.stringWithAmount(item.quantity));
		}
	}

	@Override
	protected void itemButtonPressed(View sender) {
		playTapSound();
		// When the host is not a MarketActivityBase, the tap only plays the sound.
		if (getContext() instanceof MarketActivityBase) {
			((MarketActivityBase) getContext()).itemSelected(item.id);
		}
	}
}
