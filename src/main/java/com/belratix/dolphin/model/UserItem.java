/*
 * Holds one stored item stack and sorts mixed lists by storage time.
 */
package com.belratix.dolphin.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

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
		// Gathers the UserItems, sorts them stably, then writes them back into the slots that
		// UserItems held. Example: [A(5), x, B(2)] becomes [B, x, A].
		List<Object> items = new ArrayList<Object>();
		for (Object o : userItems) {
			if (o instanceof UserItem) {
				items.add(o);
			}
		}
		Collections.sort(items, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				// Integer.compare avoids the overflow that subtracting the times could cause.
				return Integer.compare(((UserItem)o1).lastStoredTime, ((UserItem)o2).lastStoredTime);
			}
		});
		int next = 0;
		for (ListIterator<Object> it = userItems.listIterator(); it.hasNext();) {
			if (it.next() instanceof UserItem) {
				it.set(items.get(next++));
			}
		}
	}
}
