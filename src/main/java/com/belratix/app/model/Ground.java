/*
 * Stores one floor tile item id per board tile in an array indexed [x][z], sized once in the
 * constructor. Reads outside it return 0, while setItemId outside it throws
 * ArrayIndexOutOfBoundsException.
 */
package com.belratix.app.model;

import com.belratix.app.view.RestaurantGroundDriveStar;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

/**
 * The store's floor: one tile item id per board tile.
 */
public class Ground extends DriveModel {
	private final int[][] itemIds;

	public Ground(int width, int height) {
		itemIds = new int[width][height];
	}

	public int getWidth() {
		return itemIds.length;
	}

	public int getHeight() {
		// Height comes from the first column, and is 0 when the width is 0.
		return itemIds.length > 0 ? itemIds[0].length : 0;
	}

	/** 0 outside the floor. */
	public int itemIdAt(int x, int z) {
		return (x >= 0 && x < getWidth() && z >= 0 && z < getHeight()) ? itemIds[x][z] : 0;
	}

	public void setItemId(int itemId, int x, int z) {
		itemIds[x][z] = itemId;
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new RestaurantGroundDriveStar(this);
	}
}
