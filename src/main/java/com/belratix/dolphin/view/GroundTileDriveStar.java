/*
 * refresh creates the tile once, places it at the cell's board position divided by 120, and
 * textures it with the first entry of the item's textures array. dealloc releases the tile.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

/**
 * A cell drawn flat on the ground as one ground.obj tile with its item's texture.
 */
public class GroundTileDriveStar extends DriveStar {
	private ModelPrimitive tile;

	public GroundTileDriveStar(DriveModel model) {
		super(model);
	}

	@Override
	public void refresh() {
		// The model must be a Cell; the item's view data is read below.
		Cell cell = (Cell) getModel();
		if (tile == null) {
			tile = new ModelPrimitive("ground.obj");
			tile.setOwner(this);
		}
		// For example, a cell at x 240, z 360 is placed at (2, 0, 3).
		setPosition(Vertex.make(cell.x / 120.0f, 0, cell.z / 120.0f));
		tile.setPosition(getPosition());
		List<?> textures = cell.getItem().itemView.getArray("textures");
		// A missing or empty textures array falls back to the "empty" texture file.
		tile.setTextureFile((textures != null && !textures.isEmpty()) ? textures.get(0).toString() : "empty");
	}

	@Override
	public void dealloc() {
		// Setting it to null lets a later refresh create a new tile.
		if (tile != null) {
			tile.dealloc();
			tile = null;
		}
		super.dealloc();
	}
}
