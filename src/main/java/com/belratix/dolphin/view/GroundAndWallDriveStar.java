package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.DriveModel;

/**
 * The view of a cell whose item stands on the ground or hangs on a wall (a wall decoration); its
 * item's rotation tells which wall.
 */
public class GroundAndWallDriveStar extends DecorationDriveStar {
	public GroundAndWallDriveStar(DriveModel model) {
		super(model);
	}

	/**
	 * The item's rotation, 0 to 3.
	 */
	public int getItemOrientation() {
		return cell().getItem().getRotation();
	}
}
