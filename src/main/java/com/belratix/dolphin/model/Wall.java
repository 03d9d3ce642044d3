/*
 * Models one wall as a list of tiles sized at construction, and setItem fills a tile's wall and
 * decoration ids. WallDriveStar turns each tile into up to two billboards. On every refresh it
 * reuses its pooled billboards by index and frees any that are left over.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the store's two walls, tile by tile: wall type 1 runs along x at z = 0, type 2 along z at
 * x = 0. Each tile has a wall item and may carry a decoration (a door, a mirror...).
 */
public class Wall extends DriveModel {
	public static class RestaurantDoor {
		public int itemId;
		public int wallType;
		public int indexOnWall;
		public boolean isBlocked;
	}

	public static class RestaurantWallTile {
		private int itemId;
		private int decorationItemId;
		private boolean openDoor;

		public int getDecorationItemId() {
			return decorationItemId;
		}

		public void setDecorationItemId(int decorationItemId) {
			this.decorationItemId = decorationItemId;
		}

		public void setOpenDoor(boolean openDoor) {
			this.openDoor = openDoor;
		}
	}

	/**
	 * 1 lays tiles along x; any other value lays them along z, as refresh and show test only for
	 * 1.
	 */
	private final int wallType;
	private final List<RestaurantWallTile> tiles = new ArrayList<RestaurantWallTile>();

	public Wall(int wallType, int width) {
		this.wallType = wallType;
		for (int i = 0; i < width; i++) {
			tiles.add(new RestaurantWallTile());
		}
	}

	public int getWidth() {
		return tiles.size();
	}

	public List<RestaurantWallTile> getTiles() {
		return tiles;
	}

	public int getItemId(int index) {
		return tiles.get(index).itemId;
	}

	public int getDecorationItemId(int index) {
		return tiles.get(index).decorationItemId;
	}

	public void setItem(int itemId, int decorationItemId, int index) {
		RestaurantWallTile tile = tiles.get(index);
		tile.itemId = itemId;
		tile.decorationItemId = decorationItemId;
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new WallDriveStar(this);
	}

	/**
	 * Draws every tile and decoration as a billboard from its item's view; the z wall shows the
	 * pictures mirrored. An open door shows its item's second texture.
	 */
	static class WallDriveStar extends DriveStar {
		private final List<BillboardPrimitive> billboards = new ArrayList<BillboardPrimitive>();

		WallDriveStar(Wall wall) {
			super(wall);
		}

		@Override
		public void refresh() {
			Wall wall = (Wall)getModel();
			int used = 0;
			for (int i = 0; i < wall.tiles.size(); i++) {
				RestaurantWallTile tile = wall.tiles.get(i);
				// Tile i sits i whole tiles along its wall, so tile 3 of the z wall is at (0, 0,
				// 3).
				Vertex position = wall.wallType == 1 ? Vertex.make(i, 0, 0) : Vertex.make(0, 0, i);
				used = show(wall, tile.itemId, 0, position, 100, used);
				// Decorations use texture 1 when the door is open and texture 0 otherwise, on
				// layer 110 against the wall's 100.
				used = show(wall, tile.decorationItemId, tile.openDoor ? 1 : 0, position, 110, used);
			}
			// Billboards beyond those filled this time belong to emptied tiles and are freed from
			// the end.
			while (billboards.size() > used) {
				billboards.remove(billboards.size() - 1).dealloc();
			}
		}

		private int show(Wall wall, int itemId, int textureIndex, Vertex position, int layer, int used) {
			// Ids of 0 or less and items with no textures produce no billboard and leave used
			// unchanged.
			Item item = itemId > 0 ? Item.loadById(itemId) : null;
			List<?> textures = item != null ? item.itemView.getArray("textures") : null;
			if (textures == null || textures.isEmpty()) {
				return used;
			}
			// The pool grows only when every existing billboard is taken, so refresh reuses them
			// by index.
			if (used == billboards.size()) {
				billboards.add(new BillboardPrimitive(this));
			}
			BillboardPrimitive billboard = billboards.get(used);
			StormHashMap view = item.itemView;
			float along = view.getFloat("offsetX");
			float across = view.getFloat("offsetZ");
			billboard.setPosition(position);
			// offsetX runs along the wall and offsetZ across it, so on the z wall they swap into z
			// and x.
			billboard.setOffset(wall.wallType == 1 ? Vertex.make(along, view.getFloat("offsetY"), across)
					: Vertex.make(across, view.getFloat("offsetY"), along));
			billboard.horizontalFlip = wall.wallType != 1;
			billboard.width = view.getFloat("width");
			billboard.height = view.getFloat("height");
			billboard.setLayer(layer);
			// Clamps to the last texture, so an open door on an item with one texture shows that
			// one.
			billboard.setTextureFile(textures.get(Math.min(textureIndex, textures.size() - 1)).toString());
			return used + 1;
		}

		@Override
		public void dealloc() {
			for (BillboardPrimitive billboard : billboards) {
				billboard.dealloc();
			}
			billboards.clear();
			super.dealloc();
		}
	}
}
