/*
 * Adapts the base cell to the store. It classifies the cell through its Item to pick a view and
 * decide which actions and moves are allowed. It also tracks pieces that customers have reserved
 * on counters and whether a changing room is in use. It walks the preparation stages of an order
 * held in a slot: the state counts finished stages, the first numberOfPrePrepStages of them run
 * before the order's timer, and the rest after. Board positions are in units of 120 per tile,
 * which adjacentVertices converts for the free-neighbour checks.
 */
package com.belratix.app.model;

import com.belratix.app.controllers.helpers.FashionOrderSelectionHandler;
import com.belratix.app.view.CounterDriveStar;
import com.belratix.app.view.MultiItemDriveStar;
import com.belratix.app.view.OrderSlotView;
import com.belratix.app.view.RackDriveStar;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CellBase;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.view.BuildingDriveStar;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.MultiPhaseItemDriveStar;

import java.util.ArrayList;
import java.util.List;

/**
 * One placed item of the store. Counters (displays and racks) hold clothes as the secondary item
 * with the number of pieces in state; order slots (stoves) hold the ordered clothes as the
 * secondary item with the preparation stage in state.
 */
public class Cell extends CellBase {
	// pieces on this counter that customers have picked but not paid for yet
	private int reservedSecondaryItems = 0;
	/**
	 * Only switches frameId; setChangingRoomOccupied sets it and redraws.
	 */
	private boolean changingRoomOccupied = false;

	public Cell(int theX, int theZ, int theItemId, int theSecondaryItemId, int theState, int theStartTime, int theFlags) {
		super(theX, theZ, theItemId, theSecondaryItemId, theState, theStartTime, theFlags);
	}

	public Cell(int theX, int theZ, int theItemId, int theStartTime) {
		super(theX, theZ, theItemId, theStartTime);
	}

	public Cell(Vertex point, int itemId) {
		super(point, itemId);
	}

	/** Only a harvested plot can be cleared. */
	@Override
	public boolean canClean() {
		return itemId == ItemBase.ITEM_ID_HARVESTED;
	}

	@Override
	public int cleanedItemId() {
		return ItemBase.ITEM_ID_CLEARED;
	}

	/** Order slots stay off the board and cannot be moved. */
	@Override
	public boolean canMove() {
		return !getItem().isVirtual();
	}

	/** A cleared plot takes any new item; placed items keep theirs. */
	@Override
	public boolean canTransitionToItemId(int newItemId) {
		return itemId == ItemBase.ITEM_ID_CLEARED;
	}

	/** A counter holding clothes offers to clear them, besides what any cell offers. */
	@Override
	public boolean canShowActions() {
		return (getItem().isCounter() && getState() > 0) || super.canShowActions();
	}

	@Override
	public boolean canShowMarket() {
		return itemId == ItemBase.ITEM_ID_CLEARED;
	}

	/** An order slot without an order opens the order slots. */
	public boolean canShowOrderSlots() {
		return getItem().isStove() && secondaryItemId <= 0;
	}

	/** A changing room shows its second texture while someone changes in it. */
	@Override
	public int frameId() {
		return changingRoomOccupied ? 1 : 0;
	}

	public void setChangingRoomOccupied(boolean occupied) {
		changingRoomOccupied = occupied;
		refreshView();
	}

	public int getNumSecondaryItemAvailable() {
		// Pieces still free for another customer. Example: state 5 with 2 reserved leaves 3;
		// nothing here stops reserving past the state, which would make this negative.
		return getState() - reservedSecondaryItems;
	}

	public void reserveSecondaryItem() {
		reservedSecondaryItems++;
	}

	public void unreserveSecondaryItem() {
		// Never drops below 0, so an extra unreserve is ignored.
		if (reservedSecondaryItems > 0) {
			reservedSecondaryItems--;
		}
	}

	/** Tiles (x, 0, z) beside the cell's footprint, one step along x or z. */
	private List<Vertex> adjacentVertices() {
		Item item = getItem();
		// Positions are stored in units of 120 per tile; sizes are rounded up to whole tiles, with
		// at least one. Example: x 240, z 360, width 200, height 120 give tile (2, 3), w 2, h 1.
		// The neighbours are then (2, 2), (3, 2), (2, 4), (3, 4), (1, 3) and (4, 3); diagonal
		// corners are not included.
		int x0 = x / 120;
		int z0 = z / 120;
		int w = Math.max(1, (item.width + 119) / 120);
		int h = Math.max(1, (item.height + 119) / 120);
		List<Vertex> vertices = new ArrayList<Vertex>();
		for (int i = 0; i < w; i++) {
			vertices.add(Vertex.make(x0 + i, 0, z0 - 1));
			vertices.add(Vertex.make(x0 + i, 0, z0 + h));
		}
		for (int i = 0; i < h; i++) {
			vertices.add(Vertex.make(x0 - 1, 0, z0 + i));
			vertices.add(Vertex.make(x0 + w, 0, z0 + i));
		}
		return vertices;
	}

	/** The tiles beside this cell where no item and no customer stands. */
	public List<Vertex> getEmptyAdjacentVertices() {
		Board board = Board.currentBoard();
		List<Vertex> empty = new ArrayList<Vertex>();
		for (Vertex v : adjacentVertices()) {
			// Coordinates are cast to int for the board lookup; a tile counts as free only if the
			// board reports it taken by nothing.
			if (!board.isBoardTakenByAny((int)v.x, (int)v.z)) {
				empty.add(v);
			}
		}
		return empty;
	}

	public boolean hasEmptyAdjacentVertices() {
		return !getEmptyAdjacentVertices().isEmpty();
	}

	public boolean isAdjacentVertex(Vertex vertex) {
		for (Vertex v : adjacentVertices()) {
			// Only x and z are compared, so any y on the given vertex is ignored.
			if (v.x == vertex.x && v.z == vertex.z) {
				return true;
			}
		}
		return false;
	}

	public int numberOfPrePrepStages() {
		// A cell with no secondary item has no pre-stages, so its preprocessing counts as
		// completed at any state.
		return secondaryItemId > 0 ? getSecondaryItem().getPreprocessingStageCount() : 0;
	}

	@Override
	public boolean isPreprocessingCompleted() {
		return getState() >= numberOfPrePrepStages();
	}

	/** Clothes on a counter do not spoil (a counter keeps start time 0); an order in its slot does. */
	@Override
	public boolean isDead() {
		return !getItem().isCounter() && super.isDead();
	}

	/** The next preparation finishes the stages before the order's timer. */
	public boolean lastPrePrepStage() {
		int count = numberOfPrePrepStages();
		// Example: with 3 pre-stages, true only at state 2; with no pre-stages, always false.
		return count > 0 && getState() == count - 1;
	}

	/** The next preparation finishes the stages after the order's timer. */
	public boolean lastPostPrepStage() {
		List<StormHashMap> stages = getSecondaryItem().preparationStages;
		// Example: 5 stages of which 3 are pre-stages gives true only at state 4; an order with
		// only pre-stages never has a last post-stage.
		return secondaryItemId > 0 && stages != null && stages.size() > numberOfPrePrepStages()
				&& getState() == stages.size() - 1;
	}

	/** Every preparation stage of the order is done. */
	@Override
	public boolean readyToServe() {
		List<StormHashMap> stages = getSecondaryItem().preparationStages;
		// No secondary item, or no stage list, counts as ready; otherwise the state must have
		// reached the number of stages.
		return secondaryItemId <= 0 || stages == null || getState() >= stages.size();
	}

	/** True when an order slot is being placed and this counter holds (or may take) its clothes. */
	@Override
	public boolean secondaryItemIsCurrentOrderSlotItem() {
		OrderSlotView view = FashionOrderSelectionHandler.instance().currentOrderSlotView;
		return view != null && view.orderSlot != null && secondaryItemId == view.orderSlot.itemId();
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		Item item = getItem();
		// The checks run in this order and the first match decides the view, so an item that fits
		// more than one test gets the view of the earlier one.
		if (item.isVirtual()) {
			return null;
		} else if (item.isGroundTile() || item.isWallTile() || item.isWallDecoration() || item.id == 0) {
			// no item: the bare piece of wall that a tap in edit mode selects
			return new GroundAndWallDriveStar(this);
		} else if (item.isStove()) {
			return new MultiItemDriveStar(this);
		} else if (item.isRack()) {
			return new RackDriveStar(this);
		} else if (item.isCounter()) {
			return new CounterDriveStar(this);
		} else if (item.preparationStages != null && !item.preparationStages.isEmpty()) {
			return new MultiPhaseItemDriveStar(this);
		} else if (item.isConstructable()) {
			return new BuildingDriveStar(this);
		} else if (item.isChangingRoom()) {
			return new DecorationDriveStar(this);
		}
		return super.driveStarInstanceForThisModel();
	}
}
