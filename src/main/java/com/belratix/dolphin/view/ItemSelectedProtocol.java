/*
 * Implementers receive the picked item's id and report whether the user can buy count of an item,
 * alerting if asked.
 */
package com.belratix.dolphin.view;

/** The screen or view that is told which item was picked. */
public interface ItemSelectedProtocol {
	void itemSelected(int itemId, boolean afterItemCustomizeDialog);

	boolean checkIfUserCanBuyItem(Object item, int count, boolean alertIfNotEnough);
}
