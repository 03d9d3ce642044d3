/*
 * Holds a shop tab's label, its item category and the body location key.
 */
package com.belratix.dolphin.model;

import com.belratix.base.ModelObject;

/**
 * A tab of the avatar shop: the avatar items of one category, worn at one body location.
 */
public class AvatarMarketTab extends ModelObject {
	public String name;
	public int category;
	public String location;
}
