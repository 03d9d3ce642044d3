/*
 * Each constructor sets exactly one of attachedCell, userItem or favorCostToBuy, and that field
 * tells the three kinds apart. Queries check userItem first, then attachedCell, and fall back to
 * 0, null or false for the buy offer, so one list can hold all three kinds.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.UserItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An entry of the order slot screen: a slot cell on the board (placed at grid x = -id), stored
 * clothes waiting to be put out (a gift), or the offer to buy another slot for favor points.
 */
public class OrderSlot {
	public Cell attachedCell;
	public UserItem userItem;
	public int favorCostToBuy;

	public OrderSlot(Cell cell) {
		attachedCell = cell;
	}

	public OrderSlot(UserItem storedItem) {
		userItem = storedItem;
	}

	public OrderSlot(int favorCost) {
		favorCostToBuy = favorCost;
	}

	/** The slot number, from the cell's position; 0 for stored clothes and the buy offer. */
	public int id() {
		// Example: a cell at x = −360 gives slot 3.
		return attachedCell != null ? -attachedCell.x / 120 : 0;
	}

	public boolean isGiftOrderSlot() {
		return userItem != null;
	}

	/** A slot cell without an order. */
	public boolean empty() {
		// Gifts and the buy offer are never empty; only a slot cell with no order is.
		return userItem == null && attachedCell != null && attachedCell.secondaryItemId <= 0;
	}

	public int itemId() {
		if (userItem != null) {
			return userItem.itemId;
		}
		return attachedCell != null ? attachedCell.secondaryItemId : 0;
	}

	/** The clothes of this slot; a blank item for an empty slot, null for the buy offer. */
	public Item getItem() {
		if (userItem != null) {
			return Item.loadById(userItem.itemId);
		}
		return attachedCell != null ? attachedCell.getSecondaryItem() : null;
	}

	public int timeOrdered() {
		return attachedCell != null ? attachedCell.getStartTime() : 0;
	}

	/** The order was not collected within its lifespan. */
	public boolean expired() {
		return userItem == null && attachedCell != null && attachedCell.secondaryItemId > 0 && attachedCell.isDead();
	}

	/** Stored clothes are always ready; an order is ready once its time is up or it was finished for gems. */
	public boolean readyToCollect() {
		if (userItem != null) {
			return true;
		}
		// An expired order is never ready, even when finished for gems.
		return attachedCell != null && attachedCell.secondaryItemId > 0 && !expired()
				&& (attachedCell.canHarvestContract() || attachedCell.flagIsSet(Cell.CELL_FLAG_FERTILIZED));
	}

	public static void sortById(List<Object> orderSlots) {
		Collections.sort(orderSlots, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				if (o1 instanceof OrderSlot && o2 instanceof OrderSlot) {
					// Gifts and the buy offer all have id 0, so they sort before every placed
					// slot, whose ids are positive.
					return ((OrderSlot)o1).id() - ((OrderSlot)o2).id();
				}
				return 0;
			}
		});
	}
}
