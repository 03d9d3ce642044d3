/*
 * A model with no state of its own; it only supplies a LandDriveStar bound to itself as its view.
 */
package com.belratix.app.model;

import com.belratix.app.view.LandDriveStar;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

/**
 * The scenery around the store.
 */
public class Land extends DriveModel {
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new LandDriveStar(this);
	}
}
