/*
 * Derives every kind test from the two numeric fields category and subcategory. This lets the base
 * engine's hooks (ground, wall, factory, contract, display, rack, water) answer for the store. It
 * also computes the per-piece cash of an order from income, quantity and the player's mastery
 * multiplier.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.UserItemMastery;

/**
 * An item of the store as the server describes it. Its kind comes from the market category and,
 * inside a category, the subcategory:
 * 1 floor tiles, 2 wall tiles, 3 wall decorations (subcategory 1 door, 2 mirror), 4 decorations,
 * 5 fixtures (1 changing room, 2 mirror, 3 cash desk, 4 chair, 5 table), 7 order slots (the
 * factories), 8 counters (1 display, 2 narrow display, 3 rack), 10 clothes ordered into order
 * slots (1 for displays, 2 for racks).
 */
public class Item extends ItemBase {
	public static final int CATEGORY_FLOOR = 1;
	public static final int CATEGORY_WALL = 2;
	public static final int CATEGORY_WALL_DECORATION = 3;
	public static final int CATEGORY_DECORATION = 4;
	public static final int CATEGORY_FIXTURE = 5;
	public static final int CATEGORY_CLOTHES = 10;
	public static final int CATEGORY_ORDER_SLOT = 7;
	public static final int CATEGORY_COUNTER = 8;

	/**
	 * Subcategory values repeat across categories (1 means door, changing room, clothes for
	 * displays and display). They only mean something together with a category, which is why the
	 * tests go through is().
	 */
	public static final int SUBCATEGORY_DOOR = 1;
	public static final int SUBCATEGORY_MIRROR = 2;
	public static final int SUBCATEGORY_CHANGING_ROOM = 1;
	public static final int SUBCATEGORY_CASH_DESK = 3;
	public static final int SUBCATEGORY_CHAIR = 4;
	public static final int SUBCATEGORY_TABLE = 5;
	public static final int SUBCATEGORY_FOR_DISPLAY = 1;
	public static final int SUBCATEGORY_FOR_RACK = 2;
	public static final int SUBCATEGORY_DISPLAY = 1;
	public static final int SUBCATEGORY_NARROW_DISPLAY = 2;
	public static final int SUBCATEGORY_RACK = 3;

	private boolean is(int itemCategory, int itemSubcategory) {
		return category == itemCategory && subcategory == itemSubcategory;
	}

	@Override
	public boolean isGroundTile() {
		return category == CATEGORY_FLOOR;
	}

	@Override
	public boolean isWallTile() {
		return category == CATEGORY_WALL;
	}

	@Override
	public boolean isWallDecoration() {
		return category == CATEGORY_WALL_DECORATION;
	}

	@Override
	public boolean isFactory() {
		return category == CATEGORY_ORDER_SLOT;
	}

	@Override
	public boolean isContract() {
		return category == CATEGORY_CLOTHES;
	}

	@Override
	public boolean isDisplay() {
		// Narrow displays count as displays, so isCounter and canWater include them too.
		return is(CATEGORY_COUNTER, SUBCATEGORY_DISPLAY) || isNarrowDisplay();
	}

	@Override
	public boolean isRack() {
		return is(CATEGORY_COUNTER, SUBCATEGORY_RACK);
	}

	public boolean isNarrowDisplay() {
		return is(CATEGORY_COUNTER, SUBCATEGORY_NARROW_DISPLAY);
	}

	/** Displays and racks: the cells that hold finished clothes for the customers. */
	public boolean isCounter() {
		return isDisplay() || isRack();
	}

	/** A visiting neighbour helps at the counters (their drive stars show the watered badge). */
	@Override
	public boolean canWater() {
		return isCounter();
	}

	/** The order slots prepare the clothes, as stoves did the food. */
	public boolean isStove() {
		return isFactory();
	}

	public boolean isChangingRoom() {
		return is(CATEGORY_FIXTURE, SUBCATEGORY_CHANGING_ROOM);
	}

	/** Floor mirrors and wall mirrors. */
	public boolean isMirror() {
		// Matches subcategory 2 in either the fixture or the wall-decoration category.
		return is(CATEGORY_FIXTURE, SUBCATEGORY_MIRROR) || is(CATEGORY_WALL_DECORATION, SUBCATEGORY_MIRROR);
	}

	/** The cash desk where customers pay. */
	public boolean isHostTable() {
		return is(CATEGORY_FIXTURE, SUBCATEGORY_CASH_DESK);
	}

	public boolean isChair() {
		return is(CATEGORY_FIXTURE, SUBCATEGORY_CHAIR);
	}

	public boolean isDiningTable() {
		return is(CATEGORY_FIXTURE, SUBCATEGORY_TABLE);
	}

	public boolean isDoor() {
		return is(CATEGORY_WALL_DECORATION, SUBCATEGORY_DOOR);
	}

	public boolean isTargetRack() {
		return is(CATEGORY_CLOTHES, SUBCATEGORY_FOR_RACK);
	}

	/** Clothes that are not for racks go on displays. */
	public boolean isTargetDisplay() {
		// Any clothes item whose subcategory is not 2 counts as for displays, including
		// subcategories other than 1.
		return isContract() && !isTargetRack();
	}

	/** Order slots are virtual and stay off the board, so they cannot be sold. */
	public boolean isSellable() {
		return !isVirtual();
	}

	/**
	 * Cash a customer pays for one piece of an order: the order's income with the player's
	 * mastery bonus, shared over its quantity. Example: income 100, quantity 4, 25% bonus gives 31.
	 */
	public long getIncomePerUnit() {
		// The product is truncated to a whole number before dividing, and the integer division
		// truncates again. A quantity of 0 or less returns the whole total instead of dividing.
		long total = (long)(income * UserItemMastery.incomeMultiplier(id));
		return quantity > 0 ? total / quantity : total;
	}
}
