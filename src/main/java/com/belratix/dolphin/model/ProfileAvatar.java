/*
 * Holds a doll's worn items as a map from body location to item id, built from the server's JSON
 * string.
 */
package com.belratix.dolphin.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * What a player's doll wears: the avatar item id for each body location, as the server keeps it
 * in a JSON string such as {"hair":501,"top":512}.
 */
public class ProfileAvatar {
	public HashMap<String, Integer> items = new HashMap<String, Integer>();

	/**
	 * Entries that are no item id (such as "gender") are left out; a missing or unreadable string
	 * gives a doll that wears nothing.
	 */
	public static ProfileAvatar profileAvatarFromJson(String json) {
		ProfileAvatar avatar = new ProfileAvatar();
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String location = keys.next();
				// optInt gives 0 for values that are not numbers, so those entries and any id of
				// zero or less are skipped.
				int itemId = object.optInt(location);
				if (itemId > 0) {
					avatar.items.put(location, itemId);
				}
			}
		} catch (Exception e) {
		}
		return avatar;
	}
}
