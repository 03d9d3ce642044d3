/*
 * Holds one catalog's fields and resolves its ids into Item objects on every call, without
 * caching; maturity() and the display-order sort build on that.
 */
package com.belratix.app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A clothes collection of the catalog screen: the ids of the clothes it offers.
 */
public class Catalog {
	public int id;
	public String name;
	public int category;
	public int displayOrder;
	public String imageName;
	/**
	 * Kept as Objects and read through toString, so entries may be numbers or numeric strings; a
	 * non-numeric entry makes items() throw NumberFormatException.
	 */
	public ArrayList<Object> itemIds;

	/** The catalog's clothes in the order given; ids without an item are left out. */
	public List<Item> items() {
		List<Item> items = new ArrayList<Item>();
		if (itemIds != null) {
			for (Object itemId : itemIds) {
				Item item = Item.loadById(Integer.parseInt(itemId.toString()));
				if (item != null) {
					items.add(item);
				}
			}
		}
		return items;
	}

	/** The time the collection's longest order takes. */
	public int maturity() {
		// An empty catalog, or one whose ids load no items, has maturity 0.
		int maturity = 0;
		for (Item item : items()) {
			maturity = Math.max(maturity, item.maturity);
		}
		return maturity;
	}

	public static void sortByDisplayOrder(List<Object> catalogs) {
		Collections.sort(catalogs, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				if (o1 instanceof Catalog && o2 instanceof Catalog) {
					return ((Catalog)o1).displayOrder - ((Catalog)o2).displayOrder;
				}
				// Entries that are not Catalogs compare as equal, so the stable sort leaves them
				// in their relative order.
				return 0;
			}
		});
	}
}
