/*
 * Market cell for stored items: setup takes a UserItem, hands the matching Item to the base setup
 * and adds a count such as "x3". A tap reports the item's id to the MarketActivityBase host.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.model.UserItem;

/**
 * Storage cell for a UserItem: its item's thumbnail and name and the stored count. A tap hands the
 * item to the storage screen's itemSelected.
 */
public class StorageItemView extends MarketItemViewBase {
	/**
	 * Looked up in a field initializer, which runs after the super constructor has built the view.
	 */
	protected TextView quantityLabel = (TextView) findViewById(R.id.quantity_label);

	public StorageItemView(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.storage_item_view;
	}

	@Override
	public void setup(Object data) {
		UserItem userItem = (UserItem) data;
		super.setup(Item.loadById(userItem.itemId));
		quantityLabel.setText("x" + userItem.count);
	}

	@Override
	protected void itemButtonPressed(View sender) {
		playTapSound();
		((MarketActivityBase) getContext()).itemSelected(item.id);
	}
}
