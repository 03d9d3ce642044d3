/*
 * Holds the visited owner's id, name, avatar string, rating and remaining waterings.
 */
package com.belratix.dolphin.model;

/**
 * The owner of the board being visited: who they are, their store's rating and how many waterings
 * the visitor has left.
 */
public class ProfileInfo {
	public String profileId;
	public String name;
	public String avatar;
	public int rating;
	public int water;
}
