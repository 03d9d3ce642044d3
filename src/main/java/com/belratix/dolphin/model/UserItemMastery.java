/*
 * Stores one item's mastery level and progress, and derives two values from the shared GameContext
 * tables: an income multiplier and a level/progress pair for display. Both static methods look up
 * the player's record in userItemMastery and the item's ItemMastery tier list in itemMastery, each
 * keyed by the item id as a string.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class UserItemMastery {

	public int		itemId;
	public int		masteryLevel;
	public int		masteryProgress;

    public UserItemMastery() {
    }

    public UserItemMastery(int itemId, int masteryLevel, int masteryProgress) {
        this.itemId = itemId;
        this.masteryLevel = masteryLevel;
        this.masteryProgress = masteryProgress;
    }
	
	public static class MasteryLevelResult {
		public int level;
		public float progress;
	}
	
	/**
	 * Stays 1.0 when there is no user record, no tier list, or the computed index falls past the
	 * end of the list.
	 */
	public static float incomeMultiplier(int itemId) {
		float incomeMultiplier = 1.0f;
		HashMap<String, UserItemMastery> userItemMastery = GameContext.instance().userItemMastery;
		
		if (userItemMastery != null) {
			UserItemMastery uim = userItemMastery.get(String.valueOf(itemId));
			
			if (uim != null) {
				// Maps the level to a tier index clamped to 0..3: level 1 reads tier 0, level 2
				// reads tier 1, and level 0 or 7 read tier 0 or 3.
				int level = Math.min(Math.max(uim.masteryLevel - 1, 0), 3);
			
				HashMap<String, ArrayList<ItemMastery>> itemMastery = GameContext.instance().itemMastery;
				ArrayList<ItemMastery> masteryArray = itemMastery != null ? itemMastery.get(String.valueOf(itemId)) : null;
				ItemMastery mastery = (masteryArray != null && level < masteryArray.size()) ? masteryArray.get(level) : null;
				
				if (mastery != null) {
					// A rewardRecurringPercent of 25 gives 1.0 + 0.25 = 1.25.
					incomeMultiplier += mastery.rewardRecurringPercent / 100.0f;
				} else {
					Log.d("Storm8", "How can there be no ItemMastery for item ID \"" + itemId + "\" of level \"" + level + "\"??");
				}
			}
		}
		
		return incomeMultiplier;
	}
	
	/**
	 * Returns null when itemMastery is null or has no tiers for the item, and level 0 with
	 * progress 0 when the player has no record; an empty userItemMastery map is created as a side
	 * effect.
	 */
	public static MasteryLevelResult readUserMasteryLevel(int itemId) {
		GameContext gc = GameContext.instance();
		
		if (gc.userItemMastery == null) {
			gc.userItemMastery = new HashMap<String, UserItemMastery>();
		}
		
		HashMap<String, UserItemMastery> userItemMastery = gc.userItemMastery;
		HashMap<String, ArrayList<ItemMastery>> itemMastery = gc.itemMastery;
		
		MasteryLevelResult ret = null;
		
		if (itemMastery != null) {
			String itemIdString = String.valueOf(itemId);
			ArrayList<ItemMastery> itemMasteryArray = itemMastery.get(itemIdString);
			
			if (itemMasteryArray != null) {
				int newLevel = 0;
				float newProgress = 0.0f;
				
				UserItemMastery uim = userItemMastery.get(itemIdString);

				if (uim != null) {
					// Any level above 3 is reported as 4 with full progress.
					if (uim.masteryLevel > 3) {
						//already at max level
						newLevel = 4;
						newProgress = 1.0f;
					} else { 
						newLevel = uim.masteryLevel;
						ItemMastery im = null;
						
						if (uim.masteryLevel < itemMasteryArray.size()) {
							// Reads the tier at index masteryLevel, one past the tier
							// incomeMultiplier uses for the same level.
							im = itemMasteryArray.get(uim.masteryLevel);
						}
						
						if (im != null) {
							// Negative progress counts as 0, a threshold below 1 counts as 1, and
							// the ratio is capped at 1.0; progress 30 against threshold 120 gives
							// 0.25.
							newProgress = Math.max(uim.masteryProgress, 0) + 0.0f;
							newProgress = newProgress / Math.max(im.masteryThreshold, 1);
							newProgress = Math.min(newProgress, 1.0f);
						} else {
							newProgress = 0.0f;
						}
					}
				}
				
				ret = new MasteryLevelResult();
				ret.level = newLevel;
				ret.progress = newProgress;
			}
		}
		
		return ret;
	}
}
