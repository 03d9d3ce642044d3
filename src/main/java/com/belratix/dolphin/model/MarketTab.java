/*
 * Holds the item category that one market tab lists.
 */
package com.belratix.dolphin.model;

/**
 * A tab of the in-game market, showing the items of one category.
 */
public class MarketTab {
	public int category;
}
