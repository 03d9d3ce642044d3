/*
 * Holds one mastery rank's threshold and the cash, experience, favor points, item and income bonus
 * it grants.
 */
package com.belratix.dolphin.model;

/**
 * One mastery rank of an item: the progress needed to reach the next rank and what reaching it
 * pays; rewardRecurringPercent raises the item's income from then on.
 */
public class ItemMastery {
	public int masteryThreshold;
	public long rewardCash;
	public int rewardExperience;
	public int rewardFavorPoints;
	public int rewardItemId;
	public int rewardRecurringPercent;
}
