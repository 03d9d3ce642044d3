/*
 * Callback interface through which a listener is told of each item that has just been unlocked.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Item;

/** Told when an item was unlocked. */
public interface ItemUnlockedProtocol {
	void itemWasUnlocked(Item item);
}
