/*
 * Adds the game's board rules on top of BoardManagerBase: placing, moving, selling and storing
 * cells, snapping chairs to tables, replacing ground and wall tiles, and managing counters, stored
 * items and order slots. Each action changes the in-memory board, user or storage state through
 * GameContext and records a ChangeEvent there. Counter quantity edits from updateCounter are not
 * sent at once. They build up in cachedQuantityChanges and become ModifyStateCell events in
 * flushCachedQuantityChanges, which runs before a counter is changed, moved, sold, stored or
 * cleared, and before purchases whose cost exceeds cash minus cachedCashDelta. One shared instance
 * is reached through instance().
 */
package com.belratix.app.model;

import android.graphics.RectF;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.MarketTab;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.MarketTabView;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BoardManager extends BoardManagerBase {
	/**
	 * Pending counter quantity changes, keyed "x,z,itemId,secondaryItemId" of the counter and
	 * mapped to the net change in its state since its last event; updateCounter adds to it,
	 * flushCachedQuantityChanges and updateCounter with quantity 0 drain it, and reset drops it.
	 */
	private HashMap<String, Integer> cachedQuantityChanges = new HashMap<String, Integer>();
	
	// instance
	private static BoardManager instance = null;
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the
	 * constructor is private, so this is the only way to get one.
	 */
	public static BoardManager instance() {
		if (instance == null) {
			instance = new BoardManager();
		}
		
		return instance;
	}
	
	// constructor
	private BoardManager () {
		super();
	}

	
	// animation data management
	public static List<Long> setupHarvestAnimationData(int secondaryItemId, long flowers, long experience, int level, int masteryPoints)
	{
		// Builds a flat list of value and drawable-id pairs, both widened to Long: flowers with
		// the flower icon, then experience with the XP icon. The mastery pair is added only when
		// the level reaches the configured minimum and the secondary item has mastery, so the list
		// holds four or six elements.
		Item secondaryItem = Item.loadById(secondaryItemId);
		
		LinkedList<Long> retList = new LinkedList<Long>();
		retList.add(new Long(flowers));
		retList.add(new Long(R.drawable.icon_flower));
		retList.add(new Long(experience));
		retList.add(new Long(R.drawable.icon_xp));
	
		if (level >= GameContext.instance().appConstants.minimumLevelForItemMastery && secondaryItem.hasItemMastery()) {
			retList.add(new Long(masteryPoints));
			retList.add(new Long(R.drawable.icon_xp_badge));		
		}
				
		return retList;
	}
	
	@Override
	public void reset() {
		// Drops pending counter changes without emitting ModifyStateCell events for them.
		cachedQuantityChanges.clear();
	}
	
	public int cachedCashDelta() {
		// Returns the negated sum of each pending change times its secondary item's income per
		// unit, taken from the fourth key field. Example: key "3,5,40,12" holding -2 with income
		// 10 gives 20. Callers compare an item's cost against cash minus this value. Keys with
		// fewer than four fields, and secondary items that load as null, add nothing.
		int delta = 0;
		for (Iterator<Map.Entry<String, Integer>> it = cachedQuantityChanges.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Integer> item = it.next();
			int quantityChanged = item.getValue();
			String cellKey = item.getKey();
			String[] cellKeyParts = cellKey.split(",");
			if (cellKeyParts.length >= 4) {
				int secondaryItemId = Integer.parseInt(cellKeyParts[3]);
				Item secondaryItem = Item.loadById(secondaryItemId);
				if (secondaryItem != null) {
					delta -= quantityChanged * secondaryItem.getIncomePerUnit();
				}
			}
		}
		
		return delta;
	}
	
	public void flushCachedQuantityChanges() {
		// Turns each pending entry into one ModifyStateCell event stamped with the current time,
		// parsing x, z and the counter item id from the first three key fields. The map is emptied
		// afterwards, so a second flush in a row emits nothing.
		for (Iterator<Map.Entry<String, Integer>> it = cachedQuantityChanges.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Integer> item = it.next();
			int quantityChanged = item.getValue();
			String cellKey = item.getKey();
			String[] cellKeyParts = cellKey.split(",");
			if (cellKeyParts.length >= 3) {
				int x = Integer.parseInt(cellKeyParts[0]);
				int z = Integer.parseInt(cellKeyParts[1]);
				int itemId = Integer.parseInt(cellKeyParts[2]);
				
				ChangeEvent.ModifyStateCell activityQuantityDelta =  new ChangeEvent.ModifyStateCell();
				activityQuantityDelta.time = GameContext.instance().now();
				activityQuantityDelta.x = x;
				activityQuantityDelta.z = z;
				activityQuantityDelta.itemId = itemId;
				activityQuantityDelta.delta = quantityChanged;
				GameContext.instance().addChangeEvent(activityQuantityDelta);
			}		
		}
		
		cachedQuantityChanges.clear();
	}
	
	@Override
	public int allowedWidth() {
		// With maxDimensionSizeInPixels at 0 the clamp branch is skipped, so the result is the
		// current board's width, or 0 when there is no current board.
		int width = 0;
		
		int maxDimensionSizeInPixels = 0;
		
		int boardWidth = 0;
		if (Board.currentBoard() != null) {
			boardWidth = Board.currentBoard().width;
		}
		
		if ((maxDimensionSizeInPixels > 0) && (boardWidth > maxDimensionSizeInPixels)) {
			width = maxDimensionSizeInPixels;
		}
		else {
			width = boardWidth;
		}
		
		return width;
	}

	@Override
	public int allowedHeight() {
		// Same rule as allowedWidth, applied to the board height.
		int height = 0;
		
		int maxDimensionSizeInPixels = 0;
		
		int boardHeight = 0;
		if (Board.currentBoard() != null) {
			boardHeight = Board.currentBoard().height;
		}		
		if ((maxDimensionSizeInPixels > 0) && (boardHeight > maxDimensionSizeInPixels)) {
			height = maxDimensionSizeInPixels;
		}
		else {
			height = boardHeight;
		}
		
		return height;
	}
	
	// manage cells
	@Override
	public boolean canOccupyCell(Vertex point, int itemId, Cell replaceCell) {
		// Item id 2 and any wall tile, ground tile or wall decoration are refused. This class
		// places those through replaceGround and replaceWallHelper. Every other item falls back to
		// the base class check.
		boolean shouldCanOccupyCell = false;
		
		if (itemId == 2) {
			shouldCanOccupyCell = false;
		}
		else {	
			Item item = Item.loadById(itemId);
			if (item.isWallTile() || item.isGroundTile() || item.isWallDecoration()) {
				shouldCanOccupyCell = false;
			}
			else {
				shouldCanOccupyCell = super.canOccupyCell(point, itemId, replaceCell);
			}
		} 
		
		return shouldCanOccupyCell;
	}
	
	// manage cells
	@Override
	public Cell addCell(Vertex point, int itemId) {
		// The chair is first turned to face an adjacent dining table. That rotated id is then used
		// for the storage lookup, the cost check and the placement.
		int realItemId = alignChairWithTable(point, itemId);
		
		// A stored copy is taken out of storage first. The item is bought through the base addCell
		// only when unstore returns null.
		Cell returnCell = unstore(point, realItemId);
		if (returnCell != null) {
			// The item was taken out of storage, so refresh the market tab view
			Item changingRoomItem = Item.loadById(realItemId);
			if ((changingRoomItem.flags & 4) != 0) {
				CallCenter.getGameActivity().marketTabView.refresh();
			}
			CallCenter.getGameActivity().marketTabView.updateItemViews();
		}
		else {
			// only if there was nothing to unstore
			Item tempItem = Item.loadById(realItemId);
			// When the cost exceeds cash minus the pending counter cash delta, pending counter
			// changes are flushed before the base addCell runs.
			if (tempItem.cost > GameContext.instance().userInfo.cash - cachedCashDelta()) {
				flushCachedQuantityChanges();
			}
			
			returnCell = super.addCell(point, realItemId);
		}
		
		// Placing a stove, whether it came from storage or was bought, refreshes the market tab
		// view's factory overlay.
		Item stoveItem = Item.loadById(realItemId);
		if (stoveItem.isStove()) {
			CallCenter.getGameActivity().marketTabView.updateFactoryOverlay();
		}
		
		return returnCell;
	}

	@Override
	public boolean updateCell(Cell cell, int newItemId) {
		// Pending counter deltas are keyed by the counter's position and item id. They are flushed
		// before the base class changes a counter, so each event carries the values the delta was
		// cached under.
		Item item = cell.getItem();
		if (item.isCounter()) {
			flushCachedQuantityChanges();
		}
		return super.updateCell(cell, newItemId);
	}
	
	// manage cells
	@Override
	public boolean moveCell(Cell cell, Vertex newPoint, int newItemId) {
		// Same flush as updateCell, so cached events for a counter carry the coordinates it had
		// before the move.
		Item item = cell.getItem();
		if (item.isCounter()) {
			flushCachedQuantityChanges();
		}
		return super.moveCell(cell, newPoint, newItemId);
	}
	
	@Override
	public boolean sellCell(Cell cell) {
		
		// Sales are refused for item id 0, and, with a failure dialog, for the last changing room,
		// last mirror or last host table on the current board.
		if (cell.getItem().id == 0) {
			return false;
		}
		
		Board board = Board.currentBoard();
		if (cell.getItem().isChangingRoom()) {
			if (board.changingRoomCount() == 1) {
				S8Activity currentActivity = AppBase.instance().currentActivity();
				MessageDialogView dialog = MessageDialogView.getView(currentActivity, R.drawable.header_failure, 
						  currentActivity.getString(R.string.error_last_changing_room_cannot_be_sold), null, 0, null);
				ViewUtil.showOverlay(dialog);
				return false;
			}
		}
		if (cell.getItem().isMirror()) {
			if (board.mirrorCount() == 1) {
				S8Activity currentActivity = AppBase.instance().currentActivity();
				MessageDialogView dialog = MessageDialogView.getView(currentActivity, R.drawable.header_failure, 
						  currentActivity.getString(R.string.error_last_mirror_cannot_be_sold), null, 0, null);
				ViewUtil.showOverlay(dialog);
				return false;
			}
		}
		// Wall decorations skip the base sale. The view's orientation picks the wall, and the cell
		// coordinate divided by 120 pixels per tile gives the tile index; x 360 gives tile 3 on
		// wall type 1. The host table check below is never reached for them.
		if (cell.getItem().isWallDecoration()) {
			GroundAndWallDriveStar view = (GroundAndWallDriveStar)cell.associatedView();
			int orientation = view.getItemOrientation();
			
			int wallType = wallTypeForItemRotation(orientation);
			if (wallType == 1) {
				return sellWallDecoration(cell.x/120, 1);
			}
			else {
				return sellWallDecoration(cell.z/120, 2);
			}
		}
		
		if (cell.getItem().isHostTable()) {
			if (board.hostTableCount() == 1) {
				S8Activity currentActivity = AppBase.instance().currentActivity();
				MessageDialogView dialog = MessageDialogView.getView(currentActivity, R.drawable.header_failure, 
						  currentActivity.getString(R.string.error_last_host_table_cannot_be_sold), null, 0, null);
				ViewUtil.showOverlay(dialog);
				return false;				
			}
		}
		
		Item item = cell.getItem();
		// The counter's pending deltas are sent before the base sale removes it.
		if (item.isCounter()) {
			flushCachedQuantityChanges();
		}
		
		// If the base sale fails nothing else happens; the stove overlay refresh runs only after a
		// successful sale.
		boolean isSuccess = super.sellCell(cell);
		if (!isSuccess) {
			return false;
		}
		
		Item stoveItem = cell.getItem();
		if (stoveItem.isStove()) {
			CallCenter.getGameActivity().marketTabView.updateFactoryOverlay();
		}
		
		return true;
	}
	
	@Override
	public boolean storeCell(Cell cell) {
		// Storing is refused for item id 0 and for the last host table, changing room or mirror,
		// each with the error text for storing. The counter flush runs between the host table
		// check and the other two checks.
		if (cell.getItem().id == 0) {
			return false;
		}
		
		Board board = Board.currentBoard();
		if (cell.getItem().isHostTable()) {
			if (board.hostTableCount() == 1) {
				S8Activity currentActivity = AppBase.instance().currentActivity();
				MessageDialogView dialog = MessageDialogView.getView(currentActivity, R.drawable.header_failure, 
						  currentActivity.getString(R.string.error_last_host_table_cannot_be_stored), null, 0, null);
				ViewUtil.showOverlay(dialog);
				return false;				
			}
		}

		Item item = cell.getItem();
		if (item.isCounter()) {
			flushCachedQuantityChanges();
		}

		if (cell.getItem().isChangingRoom()) {
			if (board.changingRoomCount() == 1) {
				S8Activity currentActivity = AppBase.instance().currentActivity();
				MessageDialogView dialog = MessageDialogView.getView(currentActivity, R.drawable.header_failure, 
						  currentActivity.getString(R.string.error_last_changing_room_cannot_be_stored), null, 0, null);
				ViewUtil.showOverlay(dialog);
				return false;				
			}
		}
		if (cell.getItem().isMirror()) {
			if (board.mirrorCount() == 1) {
				S8Activity currentActivity = AppBase.instance().currentActivity();
				MessageDialogView dialog = MessageDialogView.getView(currentActivity, R.drawable.header_failure, 
						  currentActivity.getString(R.string.error_last_mirror_cannot_be_stored), null, 0, null);
				ViewUtil.showOverlay(dialog);
				return false;				
			}
		}
		
		boolean isSuccess = super.storeCell(cell);
		if (!isSuccess) {
			return false;
		}
		
		Item stoveItem = cell.getItem();
		if (stoveItem.isStove()) {
			CallCenter.getGameActivity().marketTabView.updateFactoryOverlay();
		}
		
		// After a successful store, a floating label made of the pair 1 and the store icon is
		// shown at the cell. It uses the same value-and-drawable layout as
		// setupHarvestAnimationData.
		List<Long> animationData = new ArrayList<Long>();
		animationData.add(new Long(1));
		animationData.add(new Long(R.drawable.icon_store));

		CallCenter.getGameActivity().showAnimatedLabel(animationData, cell.getPoint());

		return true;
	}
	
	// Snap chairs to tables
	public int alignChairWithTable(Vertex point, int itemId) {
		// Ids that load as null, items that are not chairs, and chairs that cannot rotate keep
		// their id unchanged.
		Item item = Item.loadById(itemId);
		if ((item == null) || (item.isChair() == false) || (item.isRotatable() == false)) {
				return itemId;
		}
		
		int realItemIdOffset = item.getUnrotatedItemId();
		int zInc = 0;
		
		Board board = Board.currentBoard();
		
		int z = (int)point.z;
		int x = (int)point.x;
		Vertex pt = Vertex.make(point);
		int rotation = 0;
		// Neighbours are checked in a fixed order and the first dining table wins: z+1 (offset 0),
		// x+1 (100), z-1 (200), x-1 (300), each added to the unrotated id. Example: unrotated id
		// 500 with the only table at x-1 returns 800. With tables at both z+1 and x-1, the z+1
		// table wins and 500 is returned.
		for(zInc = 1; zInc >= -1; zInc -= 2) {
			pt.z = z + zInc;
			pt.x = x;
			
	        Cell cell = board.getCell(pt);
	        if (cell != null) {
	            if (cell.getItem().isDiningTable()){  	   
					int realItemId = realItemIdOffset + rotation;
					return realItemId;
				}
			}
			
			rotation += 100;
			
			pt.z = z;
			pt.x = x + zInc;
			cell = board.getCell(pt);
	        if (cell != null) {
	            if (cell.getItem().isDiningTable()){  	   
                    int realItemId = realItemIdOffset + rotation;
					return realItemId;
				}
			}
			
			rotation += 100;
		}
		
		// With no neighbouring dining table, the id passed in is returned as it was.
		return itemId;
	}
	
	@Override
	public boolean harvestContractCell(Cell cell) {
		if (!canHarvestContractCell(cell)) {
			return false;
		}
		
		// The contract's whole secondary quantity goes onto a counter through serveItem. On
		// failure the contract cell is left untouched.
		Cell theCounter = serveItem(cell.secondaryItemId, cell.getSecondaryItem().quantity);		
		if (theCounter == null) {
			StormHashMap parametersMap = new StormHashMap();
			parametersMap.put("headerImage", "header_failure.png");
			parametersMap.put("description", CallCenter.getGameActivity().getResources().getString(R.string.error_no_counter));
			MessageDialogView.getView(CallCenter.getGameActivity(), parametersMap).show();
			
			// After the error dialog, the first market tab with category 8 is selected, if there
			// is one.
			int counterIndex = -1;
			for (int i = 0; i < GameContext.instance().marketTabs.size(); i++) {
				MarketTab mt = GameContext.instance().marketTabs.get(i);
				if (mt.category == 8) {
					counterIndex = i;
					break;
				}
			}
			
			if (counterIndex >= 0) {
				MarketTabView marketTabView = CallCenter.getGameActivity().marketTabView;
				marketTabView.selectTab(counterIndex);
			}
			
			return false;
		}
		

		ChangeEvent.HarvestRestaurantContractCell harvestContract = new ChangeEvent.HarvestRestaurantContractCell();
		harvestContract.time = GameContext.instance().now();
		harvestContract.x = cell.x;
		harvestContract.z = cell.z;
		harvestContract.itemId = cell.itemId;
		harvestContract.counterX = theCounter.x;
		harvestContract.counterZ = theCounter.z;
		GameContext.instance().addChangeEvent(harvestContract);
			
		// The secondary item is read before secondaryItemId is zeroed below, because its harvest
		// experience is needed afterwards.
		Item secondaryItem = cell.getSecondaryItem();

		cell.secondaryItemId = 0;
		cell.setState(0);
		cell.setStartTime(0);
		cell.flags = 0;

		cell.refreshView();
			
		UserInfo userInfo = GameContext.instance().userInfo;
		// Experience is set directly here, while harvestOrderSlot grants it through an
		// InteractiveReward. Mastery goes to the counter's held item, which by
		// freeCounterForItemId's rules is the served item.
		userInfo.setExperience(userInfo.experience + secondaryItem.harvestExperience);

		UserInfo.GainMasteryResult result = userInfo.gainMastery(theCounter.secondaryItemId, GameContext.instance().appConstants.masteryPointsForHarvestingItem);										
		BoardManagerBase.showItemMasteryRankedUpDialog(result);		
		
		TutorialParser.instance().harvestContract(secondaryItem.id);
				
		return true;
	}
	
	// manage counters
	public List<Cell> counters() {
		// Scans the current board's cells in board order and builds a new list on each call.
		ArrayList<Cell> counters = new ArrayList<Cell>();
		for (Cell cell : Board.currentBoard().getCells()) {
			if (cell.getItem().isCounter()) {
				counters.add(cell);
			}
		}
		
		return counters;
	}
	
	public List<Cell> nonEmptyCounters() {
		List<Cell> allCounters = counters();
		List<Cell> retList = new ArrayList<Cell>(); 
		for (Cell cell : allCounters) {
			// A secondaryItemId above 0 marks a counter that holds an item.
			if (cell.secondaryItemId > 0) {
				retList.add(cell);
			}
		}
	
		return retList;
	}
	
	public boolean serveItemFromInventory(int itemId) {
		GameContext gcontext = GameContext.instance();
		// Stored items are keyed by the decimal string of the item id. With no entry, the quantity
		// served is 0.
		UserItem ui = gcontext.storedItems().get(String.valueOf(itemId));
		int quantity = 0;
		if (ui == null) {
			quantity = 0;
		}
		else {
			quantity = ui.count;
		}
		
		Cell theCounter = serveItem(itemId, quantity);
		if (theCounter != null) {
			ChangeEvent.ServeItemFromInventory event = new ChangeEvent.ServeItemFromInventory();
			event.time = gcontext.now();
			event.x = theCounter.x;
			event.z = theCounter.z;
			event.itemId = itemId;
			gcontext.addChangeEvent(event);
			
			// On success the whole stored entry is removed rather than decremented, because its
			// full count went onto the counter.
			gcontext.storedItems().remove(new Integer(itemId).toString());
			return true;
		}
		else {
			return false;
		}
	}
	
	public Cell freeCounterForItemId(int itemId) {
		// Returns the first empty counter found, or else the last counter already holding itemId.
		// Only when no counter holds itemId does collapseCounters merge counters that share an
		// item, which can free one, and the search for an empty counter runs again. Null means no
		// counter can take the item.
		Cell bestCounter = null;
		for (Cell counter : counters()) {
			if (counter.secondaryItemId <= 0) {
				return counter;
			}
			else if (counter.secondaryItemId == itemId) {
				bestCounter = counter;
				// do not return this counter yet, keep looking for an empty counter
			}			
		}
		
		if (bestCounter == null) {	
			collapseCounters();
			for (Cell counter : counters()) {
				if (counter.secondaryItemId <= 0) {
					return counter;
				}			
			}
		}
		
		return bestCounter;		
	}
	
	public Cell serveItem(int itemId, int quantity) {
		Cell counter = freeCounterForItemId(itemId);
		if (counter == null) {
			return null;
		}
		
		// An empty counter takes on the item, while a counter already holding it keeps it. The
		// quantity is added to the state, so state 5 plus 3 gives 8. No change event is recorded
		// here; callers record their own.
		if (counter.secondaryItemId <= 0) {
			counter.secondaryItemId = itemId;
		}
		
		int delta = quantity;
		
		counter.setState(counter.getState() + delta);
		counter.refreshView();
		
		return counter;
	}
	
	public boolean updateCounter(Cell counterCell, int quantity) {
		// Refuses cells that are not counters, counters whose held item id is not positive, and
		// negative quantities. Quantity 0 empties the counter.
		if (!counterCell.getItem().isCounter() || (counterCell.getSecondaryItem().id <= 0) ) {
			return false;
		}
		
		if (quantity < 0) {
			return false;
		}
		
		// The key fixes the counter's position, item and held item, so repeated changes to one
		// counter holding one item build up under a single entry.
		String cellKey = new StringBuilder().append(counterCell.x).append(",").append(counterCell.z).append(",").append(counterCell.itemId).append(",").append(counterCell.secondaryItemId).toString();
		Integer quantityToChange = 0;
		if (cachedQuantityChanges.containsKey(cellKey)) {
			quantityToChange = cachedQuantityChanges.get(cellKey);
		}
		
		if (quantity <= 0) {
			// Emptying folds the current state into the cached delta and sends it at once.
			// Example: state 10 with a cached -3 sends -13, the full drop since the last sent
			// value. On a foreign board the cell is reset but no event is sent.
			quantityToChange -= counterCell.getState();
			counterCell.setState(0);
			counterCell.secondaryItemId = 0;
			counterCell.flags = 0;
			counterCell.setStartTime(0);
			
			if (!GameContext.instance().isCurrentBoardForeign()) {
				ChangeEvent.ModifyStateCell activityQuantityDelta =  new ChangeEvent.ModifyStateCell();
				activityQuantityDelta.time = GameContext.instance().now();
				activityQuantityDelta.x = counterCell.x;
				activityQuantityDelta.z = counterCell.z;
				activityQuantityDelta.itemId = counterCell.itemId;
				activityQuantityDelta.delta = quantityToChange;
				GameContext.instance().addChangeEvent(activityQuantityDelta);
				
				cachedQuantityChanges.remove(cellKey);
			}
		}
		else {
			if (!GameContext.instance().isCurrentBoardForeign()) {
				// Adds up the net change since the last event: cached -3, state 10 and new
				// quantity 7 give -3 + 7 - 10 = -6. This must be computed before setState
				// overwrites the old state. Foreign boards cache nothing.
				Integer qdelta = quantityToChange + quantity - counterCell.getState(); 
				cachedQuantityChanges.put(cellKey, qdelta);
			}
			counterCell.setState(quantity);
		}
		
		counterCell.refreshView();
		
		return true;
	}
	
	public boolean clearCounter(Cell counterCell) {
		// Refused unless the cell is a counter holding an item with a nonzero state.
		if (!counterCell.getItem().isCounter() ||
		    (counterCell.getSecondaryItem().id == 0) ||
			(counterCell.getState() == 0)
			) {
			return false;
		}

		// The whole pending map is flushed, not only this counter's entry, so earlier deltas are
		// queued before the ClearCounterCell event.
		flushCachedQuantityChanges();
		
		counterCell.secondaryItemId = 0;
		counterCell.setState(0);
		counterCell.setStartTime(0);
		counterCell.flags = 0;
		
		counterCell.refreshView();
		
		ChangeEvent.ClearCounterCell clearCounterEvent = new ChangeEvent.ClearCounterCell();
		clearCounterEvent.time = GameContext.instance().now();
		clearCounterEvent.x = counterCell.x;
		clearCounterEvent.z = counterCell.z;
		clearCounterEvent.itemId = counterCell.itemId;
		GameContext.instance().addChangeEvent(clearCounterEvent);
		
		return true;
	}
	
	// manage user
	public void updateUser(UserInfo userInfo, Item item) {
		// Applies a purchase directly: cash and favor drop by the item's costs and experience
		// rises by the item's experience. No affordability check is made, and a null item changes
		// nothing.
		if (item == null) {
			return;
		}
		
		userInfo.cash -= item.cost;
		userInfo.favorAmount -= item.favorCost;
		userInfo.setExperience(userInfo.experience + item.experience);
		
		return;
	}
	
	public boolean canAfford(int itemId) {
		HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
		UserItem ui = storedItems.get(new Integer(itemId).toString());
		// Any stored copy with a positive count makes the item affordable, without checking cash,
		// favor, group size or level.
		if ((ui != null) && (ui.count > 0)) {
			return true;
		}
		
		UserInfo userInfo = GameContext.instance().userInfo;
		Item item = Item.loadById(itemId);
		
		// Otherwise all four limits must hold: cash at least cost, favor at least favorCost, group
		// size at least minGroupSize, and level at least minLevel.
		if (userInfo.cash < item.cost) {
			return false;
		}
		
		if (userInfo.favorAmount < item.favorCost) {
			return false;
		}
		
		if (userInfo.groupSize < item.minGroupSize) {
			return false;
		}
		
		if (userInfo.getLevel() >= item.minLevel) {
			return true;
		}
		
		return false;
	}
	
	public boolean chargeItemCost(int itemId) {

		HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
		// Returns true only when cash was charged, and false when a stored copy was used or the
		// item does not load. Callers use true to grant the experience reward. In the stored case
		// the count is decremented, but the entry is kept even at zero.
		UserItem ui = storedItems.get(String.valueOf(itemId));
		if ((ui != null) && (ui.count > 0)) {
			// Inventory case
			
			ui.count--;
			
			Item item = Item.loadById(ui.itemId);

			MarketTabView view = CallCenter.getGameActivity().marketTabView;
			if ((item != null) && ((item.flags & 4) != 0) && (view != null)) {
				view.refresh();
			}
			if (view != null) {
				view.updateItemViews();
			}
			
			return false;
		}
		else {
			// Purchase case		
			
			GameContext gcontext = GameContext.instance();
			UserInfo userInfo = gcontext.userInfo;
			
			Item item = Item.loadById(itemId);
			if (item == null) {
				return false;
			}
	
			// Same flush rule as addCell, checked before cash and favor are reduced. replaceGround
			// and replaceWallHelper call canAfford before this.
			if (item.cost > gcontext.userInfo.cash - cachedCashDelta()) {
				flushCachedQuantityChanges();
			}
			userInfo.cash -= item.cost;		
			userInfo.favorAmount -= item.favorCost;		
	        
			return true;
		}
	}
	
	public void storeItemId(int itemId) {
		GameContext gcontext = GameContext.instance();
		// Adds one stored copy. A new entry gets count 1 and the current time as lastStoredTime;
		// incrementing an existing entry leaves its lastStoredTime unchanged.
		UserItem ui = gcontext.storedItems().get(new Integer(itemId).toString());
		if (ui != null) {
			ui.count++;
		}
		else {
			ui = new UserItem();
			ui.itemId = itemId;
			ui.count = 1;
			ui.lastStoredTime = gcontext.now();

			gcontext.storedItems().put(new Integer(itemId).toString(), ui);
		}
	}
	
	// manage ground
	public boolean replaceGround(int itemId, Vertex point) {
		Board board = Board.currentBoard();
		Item item = Item.loadById(itemId);

		// Refused when the item does not load, is off the board at point, is not a ground tile or
		// cannot be afforded. The point's x and z are truncated to ints.
		if (item == null || !board.isOnBoard(point, item)) {
			return false;
		}
	
		int x = (int)point.x;
		int z = (int)point.z;
        
        if (!item.isGroundTile()) {
        	return false;
        }
        
        if (!canAfford(itemId)) {
        	return false;
        }

        // True only when cash was spent, which gates the experience reward below; a stored tile
        // costs nothing and grants no reward.
        boolean shouldUpdateLevel = chargeItemCost(itemId);

        ChangeEvent.ReplaceGround replaceGround = new ChangeEvent.ReplaceGround();
        replaceGround.time = GameContext.instance().now();
        replaceGround.x = x;
        replaceGround.z = z;
        replaceGround.itemId = item.id;
        GameContext.instance().addChangeEvent(replaceGround);
        
		if (shouldUpdateLevel) {
	        Rect rect = new Rect();
	        rect.x = x;
	        rect.y = z;
	        // The reward rect is measured in tiles: the item size in pixels divided by 120, so 240
	        // wide gives 2.
	        rect.width = item.width/120.0f;
	        rect.height = item.height/120.0f;
	        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, item.experience, rect);
		}
		
		// The previous ground item id is read before setItemId overwrites it. When that id is
		// above 0, the old item goes back to storage.
		int oldGroundItemId = Board.currentBoard().getGround().itemIdAt(x, z);
		if (oldGroundItemId > 0) {
			storeItemId(oldGroundItemId);
		}
		
        board.getGround().setItemId(itemId, x, z);
        board.getGround().clearAssociatedView();
        board.getGround().refreshView();
        
        return true;
	}
	
	// manage walls
	public boolean replaceWallHelper(int itemId, int offset, int wallType) {
		Item item = Item.loadById(itemId);
        
		Vertex position;
        // Wall type 1 selects the x wall and a check point on the z = 0 axis. Any other value
        // selects the z wall with the point on x = 0, so canPlaceOnWall's final axis test passes
        // for these points.
        if (wallType == 1) {
        	position = Vertex.make(offset, 0, 0);
        }
        else {
        	position = Vertex.make(0, 0, offset);
        }
        
		// Accepted items are wall tiles, or wall decorations that canPlaceOnWall allows at that
		// point. Affordability is checked again separately.
		if (item == null || (!item.isWallTile() 
			&& !(item.isWallDecoration() && canPlaceOnWall(position, itemId, wallType)))) {
        	return false;
        }
        
        if (!canAfford(itemId)) {
        	return false;
        }
        
		Wall wall;
		if (wallType == 1) {
			wall = Board.currentBoard().getWallx();
		}
		else {
			wall = Board.currentBoard().getWallz();
		}
		
		// Offsets at or past the wall width are refused. If the tile already has this item id, the
		// call succeeds without a charge or an event.
		if (offset >= wall.getWidth()) {
			return false;
		}
		
		if (itemId == wall.getItemId(offset)) {
			return true;
		}

		boolean shouldUpdateLevel = chargeItemCost(itemId);
		Board board = Board.currentBoard();
		
		int oldDecorationItemId = 0;
		Rect rect = new Rect();
		
        if (wallType == 1) {
	        ChangeEvent.ReplaceWallx replaceWallx = new ChangeEvent.ReplaceWallx();
	        replaceWallx.time = GameContext.instance().now();
	        replaceWallx.x = offset;
	        replaceWallx.itemId = item.id;
	        GameContext.instance().addChangeEvent(replaceWallx);
	        
	        // For a wall tile, the tile's previous item id is saved in oldDecorationItemId, and
	        // the tile is replaced while keeping its existing decoration id. The saved item is
	        // stored after the swap.
	        if (item.isWallTile()) {
	        	oldDecorationItemId = Board.currentBoard().getWallx().getItemId(offset);
		        board.getWallx().setItem(itemId, board.getWallx().getDecorationItemId(offset), offset);
	        }
	        else {
				// For a decoration, existing decorations it would overlap are stored first, with
				// offset converted to pixels at 120 per tile. The tile's item id is then kept and
				// the decoration set.
				List<Wall.RestaurantWallTile> tiles = Board.currentBoard().getWallx().getTiles();
				storeOverlappingDecorations(tiles, offset * 120, item.id);
		        board.getWallx().setItem(board.getWallx().getItemId(offset), itemId, offset);
	        }

	        board.getWallx().clearAssociatedView();
	        board.getWallx().refreshView();
	        
	        rect.x = offset;
	        rect.y = 0;
		}
        else {
	        ChangeEvent.ReplaceWallz replaceWallz = new ChangeEvent.ReplaceWallz();
	        replaceWallz.time = GameContext.instance().now();
	        replaceWallz.z = offset;
	        replaceWallz.itemId = item.id;
	        GameContext.instance().addChangeEvent(replaceWallz);
	        
	        if (item.isWallTile()) {
	        	oldDecorationItemId = Board.currentBoard().getWallz().getItemId(offset);
		        board.getWallz().setItem(itemId, board.getWallz().getDecorationItemId(offset), offset);
	        }
	        else {
				List<Wall.RestaurantWallTile> tiles = Board.currentBoard().getWallz().getTiles();
				storeOverlappingDecorations(tiles, offset * 120, item.id);
		        board.getWallz().setItem(board.getWallz().getItemId(offset), itemId, offset);
	        }

	        board.getWallz().clearAssociatedView();
	        board.getWallz().refreshView();
	        
	        rect.x = 0;
	        rect.y = offset;
		}
        
        // Door info is refreshed after any wall change, since wall decorations can be doors.
        board.refreshDoorsInfo();
        
        if (oldDecorationItemId > 0) {
			storeItemId(oldDecorationItemId);
		}
		
		// The rect's x and y were set per wall: (offset, 0) for wall type 1 and (0, offset) for
		// the other. Only its size in tiles is added here.
		if (shouldUpdateLevel) {
	        rect.width = item.width/120.0f;
	        rect.height = item.height/120.0f;
	        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, item.experience, rect);        
		}
		
		return true;
	}
	
	/**
	 * offset is in pixels, 120 per tile. On the z wall, rectangles extend toward lower
	 * coordinates, so both spans are flipped. Any stored decoration whose span intersects the new
	 * one is moved to storage. RectF.intersects returns whether the rectangles overlap.
	 */
	public void storeOverlappingDecorations(List<Wall.RestaurantWallTile> tiles, int offset, int decorationItemId) {
		boolean shouldFlip = false;
		// The wall is found by comparing tiles with the z wall's tile list using List.equals,
		// which compares element by element.
		if (tiles.equals(Board.currentBoard().getWallz().getTiles())) {
			shouldFlip = true;
		}
		else {
			shouldFlip = false;			
		}
				
		Item decorationItem = Item.loadById(decorationItemId);
		if (decorationItem == null) {
			return;
		}
		
		// Example: on the x wall, a 240-wide decoration at pixel 360 spans 360 to 600. On the z
		// wall it is shifted to span 120 to 360.
		int xBase = offset;
		if (shouldFlip) {
			xBase -= decorationItem.width;
		}
		RectF decRect = new RectF(xBase, 0, xBase + decorationItem.width, decorationItem.height);

		// i steps through pixel offsets by 120, and i/120 is the tile index. Each existing
		// decoration's span starts at its tile's pixel offset, shifted down by its width on the z
		// wall. The tile at the new offset is included, so a decoration already there is stored.
		// RectF.intersects uses strict comparisons, so spans that only touch are kept: with the
		// example above, a 120-wide decoration at tile 4 (480 to 600) is stored, but one at tile 5
		// (600 to 720) is not.
		for(int i = 0; i < tiles.size() * 120; i+=120) {
			Wall.RestaurantWallTile tile = tiles.get(i/120);
			if (tile.getDecorationItemId() <= 0) {
				continue;
			}

			Item decoration = Item.loadById(tile.getDecorationItemId());
			int xBase2 = i;
			if (shouldFlip) {
				xBase2 -= decoration.width;
			}
			
			// if the new decoration overlaps any other decoration, 
			// then store the other decoration
			if (decRect.intersects(xBase2, 0, xBase2 + decoration.width, decoration.height)) {
				storeItemId(tile.getDecorationItemId());
				tile.setDecorationItemId(0);
			}
		}
	}
	
	/**
	 * Here offset is a tile index, not pixels; sellCell divides by 120 before calling.
	 */
	public boolean sellWallDecoration(int offset, int wallType) {
		Board board = Board.currentBoard();
		
		Wall wall;
		if (wallType == 1) {
			wall = board.getWallx();
		}
		else {
			wall = board.getWallz();
		}
	
		// Nothing is sold when the tile's decoration id does not load as an item. The last door is
		// refused with no dialog, unlike in storeWallDecorationAtX.
		Item item = Item.loadById(wall.getTiles().get(offset).getDecorationItemId());
		if (item == null) {
			return false;
		}
		
		if (item.isDoor() && GameContext.instance().board.doorCount() == 1) {
			return false;
		}

		ChangeEvent.SellWallDecoration sellWallDecoration = new ChangeEvent.SellWallDecoration();
		sellWallDecoration.time = GameContext.instance().now();
		sellWallDecoration.x = offset;
		sellWallDecoration.wallType = wallType;
		GameContext.instance().addChangeEvent(sellWallDecoration);
		
		Rect rect = new Rect();
        if (wallType == 1) {
	        rect.x = offset;
	        rect.y = 0;
        }
        else {
	        rect.x = 0;
	        rect.y = offset;
        }
        // Sizes are in tiles, and a zero dimension becomes 1; width 60 gives 0.5 and width 0 gives
        // 1. The cash reward is the selling price truncated to an int.
        rect.width = item.width/120.0f;
        if (rect.width == 0) {
        	rect.width = 1;
        }
        rect.height = item.height/120.0f;
        if (rect.height == 0) {
        	rect.height = 1;
        }

        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, (int)item.sellingPrice, rect);
 		
		// Only the tile's decoration is cleared, after the event and reward are recorded; the wall
		// tile item stays.
		wall.getTiles().get(offset).setDecorationItemId(0);
		wall.clearAssociatedView();
		wall.refreshView();
        
		if (item.isDoor()) {
			board.refreshDoorsInfo();
		}
		
		return true;
	}
	
	public boolean storeWallDecorationAtX(int offset, int wallType) {
		Board board = Board.currentBoard();
		
		Wall wall;
		Vertex position;
		// position is used only to place the store label: (offset, 0, 0) on the x wall for type 1,
		// otherwise (0, 0, offset) on the z wall.
		if (wallType == 1) {
			wall = board.getWallx();
			position = Vertex.make(offset, 0, 0);
		}
		else {
			wall = board.getWallz();
			position = Vertex.make(0, 0, offset);
		}
		
		Item item = Item.loadById(wall.getTiles().get(offset).getDecorationItemId());
		
		// The last door and the last mirror cannot be stored; each refusal shows a failure dialog.
		if (item != null && item.isDoor() && board.doorCount() == 1) {
			S8Activity currentActivity = AppBase.instance().currentActivity();
			MessageDialogView dialog = MessageDialogView.getView(currentActivity, R.drawable.header_failure, 
					  currentActivity.getString(R.string.error_last_door_cannot_be_stored), null, 0, null);
			ViewUtil.showOverlay(dialog);
			return false;				
		}

		if (item != null && item.isMirror() && board.mirrorCount() == 1) {
			S8Activity currentActivity = AppBase.instance().currentActivity();
			MessageDialogView dialog = MessageDialogView.getView(currentActivity, R.drawable.header_failure, 
					  currentActivity.getString(R.string.error_last_mirror_cannot_be_stored), null, 0, null);
			ViewUtil.showOverlay(dialog);
			return false; 
		}
		
		// A tile with no loadable decoration, or a failed base storeItem, ends here with the wall
		// unchanged.
		if (item == null || !storeItem(item)) {
			return false;
		}
		
		ChangeEvent.StoreWallDecoration storeWallDecoration = new ChangeEvent.StoreWallDecoration();
		storeWallDecoration.time = GameContext.instance().now();
		storeWallDecoration.x = offset;
		storeWallDecoration.wallType = wallType;
		GameContext.instance().addChangeEvent(storeWallDecoration);
 		
		wall.getTiles().get(offset).setDecorationItemId(0);
		wall.clearAssociatedView();
		wall.refreshView();
        
		if (item.isDoor()) {
			board.refreshDoorsInfo();
		}
		
		List<Long> animationData = new ArrayList<Long>();
		animationData.add(new Long(1));
		animationData.add(new Long(R.drawable.icon_store));
		
		CallCenter.getGameActivity().showAnimatedLabel(animationData, position);
		
		return true;
	}
	
	public void replaceWallX(int itemId, int offset) {
		// The boolean from replaceWallHelper is dropped, so callers cannot see whether the
		// replacement happened.
		replaceWallHelper(itemId, offset, 1);
	}
	
	public void replaceWallZ(int itemId, int offset) {
		replaceWallHelper(itemId, offset, 2);
	}

	public List<Cell> hostTables() {
		// Collects the current board's host table cells in board order.
		List<Cell> tables = new ArrayList<Cell>();
		
		for (Cell cell : Board.currentBoard().getCells()) {
			if (cell.getItem().isHostTable()) {
				tables.add(cell);
			}
		}
		
		return tables;
	}

	@Override
	public boolean startContractCell(Cell hostTableCell, int itemId) {
		Item item = Item.loadById(itemId);
		// Same flush rule as addCell, applied before the base class starts the contract.
		if (item.cost > GameContext.instance().userInfo.cash - cachedCashDelta()) {
			flushCachedQuantityChanges();
		}
		
		return super.startContractCell(hostTableCell, itemId);
	}
	
	
	public void collapseCounters() {
		StormHashMap servingsMap = new StormHashMap();
		// Counters are merged into the first counter found for each held item id. Later counters
		// with the same item add their state to it and are emptied through updateCounter, which
		// caches the gain and sends the loss at once. Example: A holding item 12 with 4 and B with
		// 6 leaves A at 10, B empty, and shows one info message naming the item.
		List<Cell> allOccupiedCounters = instance().nonEmptyCounters();
		for (Cell counter : allOccupiedCounters) {
			Cell tempCounter = (Cell) servingsMap.get(new Integer(counter.secondaryItemId).toString());
			if (tempCounter != null) {
				updateCounter(tempCounter, tempCounter.getState() + counter.getState());
				updateCounter(counter, 0);
				CallCenter.getGameActivity().showInfoMessage(String.format(AppBase.instance().getBaseContext().getResources().getString(R.string.counters_merged), tempCounter.getSecondaryItem().name), 1, 3);
			}
			else {
				servingsMap.put(new Integer(counter.secondaryItemId).toString(), counter);
			}
		}		
	}
	
	public boolean canPlaceOnWall(Vertex point, int itemId, int level) {
        // Checks, in order: affordability; the item is a wall tile or decoration; a decoration is
        // not put where the board already reports one at that point and level; and the point lies
        // on the x = 0 or z = 0 axis. replaceWallHelper passes the wall type as level.
        if (!canAfford(itemId)) {
        	return false;
        }

        Item item = Item.loadById(itemId);
		if ((item == null) || 
		    (!(item.isWallTile())) && (!(item.isWallDecoration())) 
		    ) {
	    	return false;    
		}
		else if (!item.isWallTile() && item.isWallDecoration() && Board.currentBoard().isWallDecoration(point, level)) {
			return false;
		}

		return (point.x == 0) || (point.z == 0);
	}

	public void setBoardTakenByAvatar(boolean occupied, int x, int z) {
		Board board = Board.currentBoard();
		board.setBoardTakenByAvatar(occupied, x, z);
	}

	public boolean addOrder(int forItemId, OrderSlot orderSlot) {
		// The cell getExactCell finds at the attached cell's point must still have the same item
		// id. Otherwise no contract starts.
		if (orderSlot.attachedCell == null) {
			return false;
		}
		
		Board board = Board.currentBoard();
		Cell orderSlotCell = board.getExactCell(orderSlot.attachedCell.getPoint());
		if (orderSlotCell == null || (orderSlotCell.itemId != orderSlot.attachedCell.itemId)) {
			return false;
		}
		else {
			return startContractCell(orderSlotCell, forItemId);
		}
	}

	public OrderSlot addEmptyOrderSlot(int orderSlotId, boolean useRealCash) {
		// Order slots are placed at a negative x grid point
		Vertex point = Vertex.make(-orderSlotId, 0, 0);
		
		Cell cell = null;
		
		if (useRealCash) {
			cell = addCell(point, GameContext.instance().appConstants.orderSlotItemIdCostingFp);
		}
		else {
			cell = addCell(point, GameContext.instance().appConstants.orderSlotItemId);
		}
				
		if (cell == null) {
			return null;
		}
		
		OrderSlot orderSlot = new OrderSlot(cell);
		Board.currentBoard().orderSlotMap.put(orderSlotId, orderSlot);

		return orderSlot;
	}

	public boolean replaceOrder(int forItemId, OrderSlot orderSlot) {
		if (orderSlot.attachedCell == null) {
			return false;
		}
		
		// The current contract must cancel successfully before the new one starts. If cancelling
		// fails, no new contract is started.
		if (cancelContract(orderSlot.attachedCell)) {
			return startContractCell(orderSlot.attachedCell, forItemId);
		}
		
		return false;
	}

	public boolean harvestOrderSlot(OrderSlot orderSlot, Cell counterCell) {
		// Expired slots are refused, and so are counters holding a different item. An empty
		// counter, or one already holding the slot's item, accepts.
		if (orderSlot.expired()) {
			return false;
		}
		
		if ((counterCell.secondaryItemId > 0) && (counterCell.secondaryItemId != orderSlot.itemId())) {
			return false;
		}

		CallCenter.getGameActivity().fadeAllButDisplays = false;
		CallCenter.getGameActivity().fadeAllButRacks = false;
		
		UserItem userItem = orderSlot.userItem;
		// A non-null userItem means the stored copy is served: its full count is added to the
		// counter, its stored entry is removed, and the slot's contract cell is left untouched.
		if (userItem != null) {
			// User is using item from inventory
			
			counterCell.secondaryItemId = userItem.itemId;
			counterCell.setState(counterCell.getState() + userItem.count);

			counterCell.refreshView();

			ChangeEvent.ServeItemFromInventory serveItemEvent = new ChangeEvent.ServeItemFromInventory();
			serveItemEvent.time = GameContext.instance().now();
			serveItemEvent.x = counterCell.x;
			serveItemEvent.z = counterCell.z;
			serveItemEvent.itemId = userItem.itemId;
			GameContext.instance().addChangeEvent(serveItemEvent);

			GameContext.instance().storedItems().remove(String.valueOf(userItem.itemId));
		}
		else {
			// User is using the item from the order slot's contract
			
			counterCell.secondaryItemId = orderSlot.attachedCell.secondaryItemId;
			// The attached cell's state is used as the quantity when it is positive; otherwise the
			// secondary item's quantity is used. With state 0 and quantity 20, 20 is added.
			if (orderSlot.attachedCell.getState() > 0) {
				counterCell.setState(counterCell.getState() + orderSlot.attachedCell.getState());
			}
			else {
				counterCell.setState(counterCell.getState() + orderSlot.attachedCell.getSecondaryItem().quantity);			
			}

			counterCell.refreshView();

			ChangeEvent.HarvestRestaurantContractCell harvestContract = new ChangeEvent.HarvestRestaurantContractCell();
			harvestContract.time = GameContext.instance().now();
			harvestContract.x = orderSlot.attachedCell.x;
			harvestContract.z = orderSlot.attachedCell.z;
			harvestContract.itemId = orderSlot.attachedCell.itemId;
			harvestContract.counterX = counterCell.x;
			harvestContract.counterZ = counterCell.z;
			GameContext.instance().addChangeEvent(harvestContract);

			// The contract's secondaryItemId was copied to the counter above before it is zeroed
			// here.
			orderSlot.attachedCell.secondaryItemId = 0;
			orderSlot.attachedCell.setState(0);
			orderSlot.attachedCell.setStartTime(0);
			orderSlot.attachedCell.flags = 0;
			orderSlot.attachedCell.refreshView();

			// Experience comes through an InteractiveReward anchored at the counter. Mastery goes
			// to the served item, read from the counter after its secondaryItemId was set.
			Item secondaryItem = counterCell.getSecondaryItem();
			InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, secondaryItem.harvestExperience, counterCell);

			UserInfo userInfo = GameContext.instance().userInfo;
			UserInfo.GainMasteryResult result = userInfo.gainMastery(secondaryItem.id, GameContext.instance().appConstants.masteryPointsForHarvestingItem);										
			showItemMasteryRankedUpDialog(result);		

			TutorialParser.instance().harvestContract(secondaryItem.id);
		}

		return true;		
	}
}
