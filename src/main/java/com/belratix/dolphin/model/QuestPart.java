/*
 * Holds one quest part and prices finishing it with favor points.
 */
package com.belratix.dolphin.model;

/**
 * One task of a quest: do the action questType (on itemId or in areaId when they are set)
 * threshold times.
 */
public class QuestPart {
	public int questId;
	public int partId;
	public String name;
	public int questType;
	public int itemId;
	public int areaId;
	public int threshold;
	/** Favor points to finish the whole part at once; 0 when it cannot be bought. */
	public int totalFpCost;

	/**
	 * The price of what is left, rounded up. Example: cost 10, threshold 4, progress 1 gives 8.
	 */
	public int fpCostToFinishAtProgress(int progress) {
		// A threshold of zero or less also returns 0, which avoids dividing by zero.
		if (threshold <= 0 || progress >= threshold) {
			return 0;
		}
		// Negative progress counts as 0; progress 3 of 4 at cost 10 gives ceil(2.5) = 3.
		return (int)Math.ceil((double)totalFpCost * (threshold - Math.max(progress, 0)) / threshold);
	}
}
