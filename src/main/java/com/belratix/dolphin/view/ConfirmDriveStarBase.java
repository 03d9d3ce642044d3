/*
 * Controls one billboard in the 3D scene that follows the ConfirmModel. refresh moves the star
 * above the attached cell's item and picks a texture for the suggested mode, or hides the
 * billboard when there is no cell or the mode is 0. The billboard is created lazily on first use
 * and released in dealloc. Every refresh marks the scene's billboard sort dirty so the draw order
 * is worked out again.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * The confirm button over the cell that the ConfirmModel suggests an action for; the subclass
 * names the texture for each suggested mode.
 */
public abstract class ConfirmDriveStarBase extends DriveStar {
	/**
	 * Created lazily by billboard() and set to null by dealloc; calling billboard() after that
	 * creates a new one.
	 */
	private FarmBillboardPrimitive billboard;

	public ConfirmDriveStarBase(DriveModel model) {
		super(model);
	}

	/**
	 * refresh calls this only with a nonzero mode, because mode 0 hides the billboard instead.
	 */
	public abstract String textureForMode(int mode);

	public FarmBillboardPrimitive billboard() {
		if (billboard == null) {
			billboard = new FarmBillboardPrimitive(this);
			billboard.setTextureFile("empty");
			// above the cells and the cursor (up to 700), below the progress bar (1000)
			billboard.setLayer(900);
		}
		return billboard;
	}

	/**
	 * The category of the suggested cell's item, -1 without one.
	 */
	public int getAttachedCategory() {
		// Reads the ConfirmModel singleton directly instead of this star's own model.
		Cell cell = ConfirmModel.instance().getAttachedCell();
		// Both the cell and its item are checked, so a cell that holds no item also gives -1.
		return (cell != null && cell.getItem() != null) ? cell.getItem().category : -1;
	}

	@Override
	public void refresh() {
		// The model given to the constructor must be a ConfirmModel, or this cast throws
		// ClassCastException.
		ConfirmModel confirmModel = (ConfirmModel) getModel();
		Cell cell = confirmModel.getAttachedCell();
		if (cell == null || confirmModel.getSuggestedMode() == 0) {
			billboard().setTextureFile("empty");
			billboard().setHidden(true);
		} else {
			// over the item, raised by its confirm offset
			Item item = cell.getItem();
			// For example, cell point (2,0,3), item offset (0,1,0) and confirm offset 0.5 place
			// the star at (2,1.5,3).
			setPosition(cell.getPoint().add(item.getOffset()).add(Vertex.make(0, item.getOffsetConfirm(), 0)));
			billboard().setTextureFile(textureForMode(confirmModel.getSuggestedMode()));
			billboard().setHidden(false);
		}
		// Marked on both branches, because hiding, showing and moving the billboard can all change
		// the order.
		DriveEngine.currentScene.dirtyBillboardSort();
	}

	@Override
	public BillboardPrimitive[] billboardList() {
		return new BillboardPrimitive[] { billboard() };
	}

	@Override
	public void dealloc() {
		// The billboard may never have been created; setting it to null afterwards stops a second
		// dealloc from releasing it again.
		if (billboard != null) {
			billboard.dealloc();
			billboard = null;
		}
		super.dealloc();
	}
}
