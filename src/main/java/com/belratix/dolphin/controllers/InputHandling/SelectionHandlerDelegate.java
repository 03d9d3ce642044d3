/*
 * Callbacks through which a selection handler asks the implementer whether an action suits a cell,
 * confirms and reports taps with grid and snap points, and turns a point and current mode into a
 * suggested mode.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;

public interface SelectionHandlerDelegate {
	public boolean isActionValidOnCell(int action, Cell cell);

	public boolean confirmTappedCell(Cell currentTappedCell,
			Vertex gridLocation, Vertex nearestGridSnapPoint);

	public void tappedCell(Cell currentTappedCell, Vertex gridLocation,
			Vertex nearestGridSnapPoint, boolean moved);

	public int suggestedModeAtPoint(Vertex gridLocation, int containedMode);
}
