/*
 * Shows a gift item thumbnail whose quantity label comes from GameContext.giftItems, looked up by
 * the item id as a string. Pressing the item passes its id to GiftActivity when the view is hosted
 * there; in any other context the press does nothing.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.GiftItem;

import java.util.HashMap;

public class FoodGiftItemView extends FactoryItemView {
	
	public FoodGiftItemView(Context context) {
		super(context);
	}
	
	protected int getLayout() {
		return R.layout.food_gift_item_view;
	}
	
	public void setup(Object data) {
		super.setup(data);
		
		if (item != null) {
			HashMap<String, GiftItem> giftItems=GameContext.instance().giftItems;
			if (giftItems != null) {
				GiftItem giftItem = giftItems.get(String.valueOf(item.id));
				// Once the map is present, an entry must exist for every item shown, since the
				// entry is dereferenced directly.
				quantityLabel.setText(String.valueOf(giftItem.quantity));
			}
		}
	}

	
	protected void itemButtonPressed(View sender) {
		if (getContext() instanceof GiftActivity) {
			((GiftActivity) getContext()).itemSelected(item.id);
		}
	}
	
	/**
	 * Replaces the parent's thumbnail background with the gift-specific one.
	 */
	public int getBackgroundImageId() {
		return R.drawable.thumbnail_backgr_gift;
	}
}
