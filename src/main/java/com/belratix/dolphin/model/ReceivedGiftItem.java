/*
 * Holds one received gift's id, sender, item, receive time and whether it was accepted.
 */
package com.belratix.dolphin.model;

/**
 * A gift another player sent, as listed in the news.
 */
public class ReceivedGiftItem {
	public String id;
	public String senderName;
	public int itemId;
	public int receivedTime;
	public boolean hasAcceptedGift;
}
