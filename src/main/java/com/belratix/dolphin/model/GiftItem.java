/*
 * Holds a giftable item's quantity per gift and its list position.
 */
package com.belratix.dolphin.model;

/**
 * An item that can be sent as a gift, keyed by item id in GameContext.giftItems: how many pieces a
 * gift holds and its place in the list.
 */
public class GiftItem {
	public int quantity;
	public int displayOrder;
}
