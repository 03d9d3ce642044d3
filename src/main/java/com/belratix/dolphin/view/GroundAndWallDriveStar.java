/*
 * Adds only getItemOrientation to DecorationDriveStar, working out the rotation from the cell's x
 * and z.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.DriveModel;

/**
 * The view of a cell whose item stands on the ground or hangs on a wall (a wall decoration); its
 * orientation tells which wall.
 */
public class GroundAndWallDriveStar extends DecorationDriveStar {
	public GroundAndWallDriveStar(DriveModel model) {
		super(model);
	}

	/**
	 * The rotation of the wall the cell lies on: 1 for the wall along z (x == 0), 0 for the wall
	 * along x (z == 0); in the corner where both meet, the wall nearer the touch, as the taps decide.
	 */
	public int getItemOrientation() {
		Cell cell = cell();
		if (cell.x == 0 && cell.z == 0) {
			// In the corner cell (0,0) the result depends on the touch point the GameInputHandler
			// is processing at the moment of the call.
			return BoardManager.instance().getItemRotationForWallType(GameInputHandler.wallTypeForWallIntersectionAt(
					GameInputHandler.instance().currentlyProcessingScreenTouchPoint));
		}
		// For example, cell (0,240) gives 1 and cell (120,0) gives 0; a cell where both x and z
		// are nonzero also gives 0.
		return cell.x == 0 ? 1 : 0;
	}
}
