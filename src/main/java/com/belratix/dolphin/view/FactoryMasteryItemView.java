/*
 * Draws an item thumbnail like FactoryItemView, adding a mastery progress bar and a level number.
 * setup runs the parent setup first and then, if an item was set, computes progress from two
 * GameContext tables keyed by the item id as a string. itemMastery holds the per-tier thresholds
 * and userItemMastery holds the player's current tier and progress. The four tier icon views and
 * itemMasteryView are not assigned in this class, and every use of them is guarded by a null
 * check. Mastery is only shown once the player reaches the configured minimum level.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemMasteryDialogView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;

import java.util.ArrayList;

public class FactoryMasteryItemView extends FactoryItemView {
	protected ImageView		level1MasteryImageView, level2MasteryImageView, 
							level3MasteryImageView, level4MasteryImageView;
	protected View			masteryBarView;
	protected TextView		masteryLevelLabel;
	protected View			itemMasteryView;
	
	public FactoryMasteryItemView(Context context) {
		super(context);
		
		masteryBarView = findViewById(R.id.mastery_progress);
		masteryLevelLabel = (TextView) findViewById(R.id.mastery_level_label);
	}

	@Override
	protected int getLayout() {
		return R.layout.factory_mastery_item_view;
	}
	
	@Override
	public void setup(Object data) {
		super.setup(data);
		
		if (item != null) {
			setupItemMasteryProgressBarView(item);
		}
	}
	
	protected void setupItemMasteryProgressBarView(Item item) {
		// Stays true when the player is below the minimum level or the item has no tier data; in
		// that case the mastery view is hidden.
		boolean ungraduated = true;
		
		int minLevel = GameContext.instance().appConstants.minimumLevelForItemMastery;
		if ((GameContext.instance().userInfo.getLevel() >= minLevel)) {
			ArrayList<ItemMastery> itemMasteries = null;
			if (GameContext.instance().itemMastery != null) {
				itemMasteries=GameContext.instance().itemMastery.get(String.valueOf(item.id));
			}
			if (itemMasteries != null) {
				ungraduated = false;
				
				int masteryLevel = 0;
				int levelDisplay = 1;
				float percent = 0.1f;	// include 10% worth of initial progress, no matter what.
				
				UserItemMastery myItemMastery = null;
				if (GameContext.instance().userItemMastery != null) {
					myItemMastery=GameContext.instance().userItemMastery.get(String.valueOf(item.id));
				}
				if (myItemMastery != null) {
					// A stored level above 3 means every tier is done: the bar is drawn full and
					// the label shows 4.
					if (myItemMastery.masteryLevel > 3) { // max tier out
						percent = 1.0f;
						levelDisplay = masteryLevel = 4;
					}
					else {		// percent across current tier progress
						masteryLevel = myItemMastery.masteryLevel;
						// The display is one-based, so a stored level 0 shows "1".
						levelDisplay = myItemMastery.masteryLevel + 1;
						ItemMastery masteryData = null;
						// The index check keeps the lookup within the tier list; a level with no
						// matching tier leaves the bar at its 10% minimum.
						if (myItemMastery.masteryLevel < itemMasteries.size()) {
							masteryData = itemMasteries.get(myItemMastery.masteryLevel);
							if (masteryData != null) {
								// Progress is clamped at 0, the threshold is raised to at least 1
								// so the division cannot be by zero, and the ratio is capped at 1,
								// so percent ends between 0.1 and 1.0. Example: progress 30 of
								// threshold 60 gives 0.5 * 0.9 = 0.45, so percent becomes 0.55.
								percent += Math.min(((float) Math.max(myItemMastery.masteryProgress, 0)+0) / ((float) Math.max(masteryData.masteryThreshold, 1)), 1) * 9.0f / 10.0f;
							}
						}						
					}
				}
				
				// For now, we are using dp (density-independent pixels) to specify the width of the progress view
				// as such, the code needs to apply scaling to the actual width (in pixels) to make up for the density factor
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) masteryBarView.getLayoutParams();
				// The full bar is 87 dp. Example: density 2.0 and percent 0.55 give 95.7, which
				// the int cast truncates to 95 px.
				params.width =  (int) (87 * getResources().getDisplayMetrics().density * percent);
				
				masteryBarView.setLayoutParams(params);
				
				if (level1MasteryImageView != null && level2MasteryImageView != null &&
					level3MasteryImageView != null && level4MasteryImageView != null) {					
					// Receives the stored tier (0 to 4), not the one-based number shown on the
					// label.
					ItemMasteryDialogView.updateMasteryRatingIcons(masteryLevel, level1MasteryImageView, level2MasteryImageView, 
							level3MasteryImageView, level4MasteryImageView, "");
				}				
				masteryLevelLabel.setText(String.valueOf(levelDisplay));
			}
		}
		
		if (ungraduated) {
			if (itemMasteryView != null) {
				itemMasteryView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			if (itemMasteryView != null) {
				itemMasteryView.setVisibility(View.VISIBLE);					
			}
		}
	}
}
