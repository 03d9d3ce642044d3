/*
 * Plain public fields with no logic and no defaults beyond Java's zero and false. Nothing here
 * checks their ranges or relations, so readers get whatever values were stored.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.AppGameConstants;

/**
 * This game's server constants: customers, store rating, order slots, fast simulation and the
 * offsets that turn the board's ground and wall numbers into item ids.
 */
public class AppConstants extends AppGameConstants {
	public int maxAvatars;
	/** Seconds between customers at baseRating and at maxRating. */
	public float avatarFrequency;
	public float maxAvatarFrequency;
	public int maxAvatarWaitTime;
	public int avatarShoppingTime;
	public int avatarChangingTime;
	/** Percent chance that a customer buys what they look at. */
	public int avatarShoppingSuccessRate;

	/**
	 * Rating bounds and the ratings tied to particular store situations; nothing in this class
	 * keeps baseRating below maxRating.
	 */
	public int baseRating;
	public int maxRating;
	public int goodRating;
	public int noItemRating;
	public int noChangingRoomRating;

	public int orderSlotItemId;
	public int orderSlotItemIdCostingFp;
	public int simpleOrderSlotNotificationMinLevel;

	public boolean fastSimulationDisabled;
	public float fastSimulationMultiplier;

	public int groundTileItemIdOffset;
	public int wallItemIdOffset;
	public int wallDecorationItemIdOffset;
}
