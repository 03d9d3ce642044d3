/*
 * Builds the market's category row from the slots in the game context and sends a tap to the
 * market screen. onCreate adds one equal-width image button per slot. A tap stores the chosen
 * category, with subcategory and page reset, in CallCenter before the market activity starts, so
 * the market reads its starting position from there.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.HashMap;

/**
 * The market's first page: one button per category slot ("1", "2", ... in order); a button
 * opens the market on that category.
 */
public class CategoryActivity extends S8Activity {
	@Override
	protected void onCreate() {
		setContentView(R.layout.category_activity);

		ViewGroup categoryTabs = (ViewGroup) findViewById(R.id.category_tabs);
		HashMap<String, CategorySlot> slots = GameContext.instance().categorySlots;
		// Keys are probed as "1", "2", ... and the loop stops at the first number that is missing.
		// Slots keyed "1", "2" and "4" give two buttons, and a null map gives none.
		for (int i = 1; slots != null && slots.containsKey(String.valueOf(i)); i++) {
			final CategorySlot slot = slots.get(String.valueOf(i));
			S8ImageButton button = new S8ImageButton(this);
			button.setTag(Integer.valueOf(slot.id));
			if (slot.iconImagePath != null) {
				button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(slot.iconImagePath));
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// slot is final inside each pass, so every listener opens its own category.
					showCategory(slot.id);
				}
			});
			// the buttons share the screen's width
			categoryTabs.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
	}

	protected void showCategory(int categoryId) {
		// Subcategory and page are set to 0 on every tap, so the market always opens on the first
		// page of the chosen category.
		CallCenter.set("MarketActivity", "currentCategory", categoryId);
		CallCenter.set("MarketActivity", "currentSubcategory", 0);
		CallCenter.set("MarketActivity", "currentPage", 0);
		Intent intent = CallCenter.getActivityIntent(this, "MarketActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	public void dismissed(View sender) {
		// Closing returns to the game screen with the slide-down animation.
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
	}
}
