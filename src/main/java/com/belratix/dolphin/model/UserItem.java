package com.belratix.dolphin.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A stack of one item in the player's storage, keyed in GameContext.storedItems by the unrotated
 * item id.
 */
public class UserItem {
	public int itemId;
	public int count;
	public String giftName;
	public int lastStoredTime;

	/**
	 * Earliest stored first; entries that are not UserItems keep their relative order.
	 */
	public static void sortByLastStoredTime(List<Object> userItems) {
		Collections.sort(userItems, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				if (o1 instanceof UserItem && o2 instanceof UserItem) {
					return ((UserItem)o1).lastStoredTime - ((UserItem)o2).lastStoredTime;
				}
				return 0;
			}
		});
	}
}
