/*
 * Lets the player drag a board cell: a cell is attached to the cursor, moved with points snapped
 * to the grid, then committed or rolled back. Attaching records the cell's start position and sets
 * its billboards' override layer to 700; the cell it replaces goes back to layer 0. During a drag
 * only the cell's point changes. doneMovingCellAt puts the original position back before asking
 * BoardManager to move the cell. allowedOutside lets a cell sit beyond the allowed board area
 * until it first lands inside.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.CursorDriveStar;

public class CursorBase extends DriveModel {

	/**
	 * Saved on attach and restored in doneMovingCellAt, so BoardManager sees the move from the
	 * real start.
	 */
	protected Vertex originalCellPosition;
	protected Cell attachedCell;
	protected boolean allowedOutside;
	public boolean currentlyMoving;

	public CursorBase() {

	}

	// attached cell logic
	//
	public void setAttachedCell(Cell cell) {
		// The old cell is detached first. The new one is accepted only if allowedOutside is set,
		// it is null, or it lies inside the allowed board; a rejected cell leaves nothing
		// attached. The old cell goes back to layer 0 in every case, and a phantom old cell drops
		// its view instead of refreshing.
		if (this.attachedCell != cell) {
			Cell oldAttachedCell = this.attachedCell;
			this.attachedCell = null;

			if (this.allowedOutside
					|| cell == null
					// trying to attach this cell somewhere
					|| BoardManager.instance().insideAllowedBoard(
							cell.getItem(), cell.getPoint())) {
				GameController.instance().setSelectedCell(null);

				this.attachedCell = cell;

				if (this.attachedCell != null) {
					this.originalCellPosition = this.attachedCell.getPoint();
				}

				this.currentlyMoving = false;
			}

			this.setOverrideLayerForCell(oldAttachedCell, 0);
			this.associatedView().refresh();
			if (oldAttachedCell != null) {
				if (oldAttachedCell.phantom) {
					oldAttachedCell.clearAssociatedView();
				} else {
					oldAttachedCell.refreshView();
				}
			}
			DriveEngine.currentScene.dirtyBillboardSort();

		}

		// Runs even when the cell is unchanged, so setting the same cell again reapplies layer 700
		// and refreshes.
		this.setOverrideLayerForCell(this.attachedCell, 700);
		this.refreshView();
	}

	public Cell getAttachedCell() {
		return this.attachedCell;
	}

	public void setOverrideLayerForCell(Cell cell, int layer) {

		if (cell != null) {

			if (cell.associatedView() != null) {
				// for every billboard override with the same layer
				BillboardPrimitive[] myBillboards = cell.associatedView()
						.billboardList();
				// A null billboard list or null entries are skipped.
				for (int i = 0; myBillboards != null
						&& i < myBillboards.length; i++) {
					BillboardPrimitive myBillboard = myBillboards[i];
					if (myBillboard != null) {
						myBillboard.overrideLayer = layer;
					}
				}
			}
			cell.refreshView();
		}
	}

	// query cell logic
	//
	public boolean cursorValidAtCurrentPoint() {
		// Valid if any one check passes: wall placement, occupying free cells, or updating the
		// exact cell under it. With no cell attached it is false.
		if (this.attachedCell != null) {
			if (BoardManager.instance().canPlaceOnWall(
					this.attachedCell.getPoint(), this.attachedCell.itemId)) {
				return true;
			} else if (BoardManager.instance().canOccupyCell(
					this.attachedCell.getPoint(), this.attachedCell.itemId,
					this.attachedCell)) {
				return true;
			} else if (BoardManager.instance().canUpdateCell(
					Board.currentBoard()
							.getExactCell(this.attachedCell.getPoint()),
					this.attachedCell.itemId)) {
				return true;
			}
		}

		return false;
	}

	// move cell logic
	//
	public void moveCursorTo(CGPoint point) {
		if (this.attachedCell != null) {
			Vertex worldLocation = DriveEngine.currentScene
					.worldPointFromScreenPoint(point);
			this.moveCursorTo(worldLocation);
		}
	}

	public void moveCursorTo(Vertex point) {
		if (this.attachedCell != null) {
			this.currentlyMoving = true;
			point.snapToGrid();

			Item item = this.attachedCell.getItem();
			boolean tempAllowedOutside = BoardManager.instance()
					.insideAllowedBoard(item, point);

			// Once the cell lands inside the allowed area, allowedOutside is cleared for the rest
			// of the drag.
			if (tempAllowedOutside) {
				this.allowedOutside = false;
			}

			// Clamps into the board, whose size is divided by 120 per grid step. Width 960 allows
			// x up to (960 - 120) / 120 = 7: x = 8 gives 960 >= 960 and becomes 7, while x = 7.5
			// gives 900 and stays.
			if (!(this.allowedOutside || tempAllowedOutside)) {
				if (point.x < 0) {
					point.x = 0;
				}

				if (point.z < 0) {
					point.z = 0;
				}

				if (point.x * 120 >= Board.currentBoard().width) {
					point.x = (Board.currentBoard().width - 120) / 120.0f;
				}

				if (point.z * 120 >= Board.currentBoard().height) {
					point.z = (Board.currentBoard().height - 120) / 120.0f;
				}
			}

			this.attachedCell.setPoint(point);
			this.attachedCell.refreshView();
			this.associatedView().refresh();

			DriveEngine.currentScene.dirtyBillboardSort();

		}

	}

	public void doneMovingCell() {
		if (this.attachedCell != null) {
			Vertex point = this.attachedCell.getPoint();
			this.doneMovingCellAt(point);
		}
	}

	public void doneMovingCellAt(Vertex point) {
		if (this.attachedCell != null) {
			this.currentlyMoving = false;
			// Restored before moveCell, so a failed move leaves the cell where it started.
			this.attachedCell.setPoint(this.originalCellPosition);
			// set cell location logic and reset state to normal
			if (BoardManager.instance().moveCell(this.attachedCell, point, 0)) {
				// The cell now at the target may differ from the attached one, so both are
				// refreshed.
				Cell replacedCell = Board.currentBoard().getCell(point);
				if (this.attachedCell != replacedCell) {
					this.attachedCell.refreshView();
				}

				if (replacedCell != null) {
					replacedCell.refreshView();
				}
				AppBase.instance().playSound("plant_decoration");
			} else {
				this.attachedCell.refreshView();
			}

			// reset and refresh associated views
			this.setAttachedCell(null);
			this.associatedView().refresh();

		}
	}

	public void setAllowedOutside(boolean allowedOutside) {
		this.allowedOutside = allowedOutside;
	}

	public boolean getAllowedOutside() {
		return this.allowedOutside;
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {

		return new CursorDriveStar(this);

	}

}
