/*
 * Applies cafe rules to the board: placement checks for floor and wall items, and handling of
 * counters, which are cells whose secondaryItemId is the served item and whose state is the
 * quantity left. updateCounter does not send quantity edits at once; it sums them per counter in
 * cachedQuantityChanges. flushCachedQuantityChanges turns each sum into a ModifyStateCell change
 * event and empties the cache. Flushes run before a counter is updated, moved or cleared, after
 * counters are merged, and before some contracts start.
 */
package com.belratix.cafe;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.model.WallFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CafeBoardManager extends BoardManagerBase {
    // Pending counter quantity deltas keyed by "x,z,itemId,secondaryItemId"
    private Map<String, Integer> cachedQuantityChanges = new HashMap(100);

    @Override
    public void reset() {
        this.cachedQuantityChanges.clear();
    }

    /**
     * Estimates the cash effect of pending deltas by subtracting delta × income per unit of each
     * entry's served item, so a delta of -3 on an item earning 5 per unit adds 15. Each step goes
     * through float and is truncated back to int. Keys with fewer than four parts, and unknown
     * items, are skipped.
     */
    @Override
    public int cachedCashDelta() {
        int result = 0;
        Set<Map.Entry<String, Integer>> entrySet = this.cachedQuantityChanges.entrySet();
        Iterator iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> quantity = (Map.Entry) iterator.next();
            int delta = ((Integer) quantity.getValue()).intValue();
            String[] tokens = ((String) quantity.getKey()).split(",");
            if (tokens.length >= 4) {
                int secondaryItemId = Integer.parseInt(tokens[3]);
                Item secondaryItem = Item.loadById(secondaryItemId);
                if (secondaryItem != null) {
                    result = (int) (((float) result) - (((float) delta) * secondaryItem.getIncomePerUnit()));
                }
            }
        }
        return result;
    }

    /**
     * Emits one ModifyStateCell per cached key, using the x, z and item id parsed from it; the
     * served item id in the key does not go into the event. Clearing afterwards means a second
     * flush emits nothing.
     */
    @Override
    public void flushCachedQuantityChanges() {
        Set<Map.Entry<String, Integer>> entrySet = this.cachedQuantityChanges.entrySet();
        Iterator iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> quantity = (Map.Entry) iterator.next();
            int delta = ((Integer) quantity.getValue()).intValue();
            String[] tokens = ((String) quantity.getKey()).split(",");
            if (tokens.length >= 3) {
                int x = Integer.parseInt(tokens[0]);
                int z = Integer.parseInt(tokens[1]);
                int itemId = Integer.parseInt(tokens[2]);
                ChangeEvent.ModifyStateCell changeEvent = new ChangeEvent.ModifyStateCell();
                changeEvent.time = GameContext.instance_2().now();
                changeEvent.x = x;
                changeEvent.z = z;
                changeEvent.itemId = itemId;
                changeEvent.delta = delta;
                GameContext.instance_2().addChangeEvent(changeEvent);
            }
        }
        this.cachedQuantityChanges.clear();
    }

    @Override
    public int allowedWidth() {
        int limit = 0;
        int width = 0;
        if (Board.currentBoard() != null) {
            width = ((Board) Board.currentBoard()).width;
        }
        // Because limit is fixed at 0, this test always passes, so the method returns the current
        // board's width, or 0 when there is no board.
        if (limit <= 0 || width <= limit) {
            return width;
        }
        return limit;
    }

    @Override
    public int allowedHeight() {
        int limit = 0;
        int height = 0;
        if (Board.currentBoard() != null) {
            height = ((Board) Board.currentBoard()).height;
        }
        // Same rule as allowedWidth, applied to the board height.
        if (limit <= 0 || height <= limit) {
            return height;
        }
        return limit;
    }

    @Override
    public boolean canOccupyCell(Vertex point, int itemId, Cell replacedCell) {
        boolean result = false;
        // Item id 2 is refused outright, as are unknown items, wall tiles, ground tiles and wall
        // decorations; only the rest reach the base check.
        if (itemId != 2) {
            Item item = Item.loadById(itemId);
            if (!(item == null || item.isWallTile() || item.isGroundTile() || item.isWallDecoration())) {
                result = super.canOccupyCell(point, itemId, replacedCell);
            }
        }
        return result;
    }

    @Override
    public boolean updateCell(Cell cell, int newItemId) {
        // Pending deltas are keyed by the cell's x, z and item id, so they are flushed while those
        // still match the cell, before the base class changes it.
        if (cell.getItem().isCounter()) {
            flushCachedQuantityChanges();
        }
        return super.updateCell(cell, newItemId);
    }

    @Override
    public boolean moveCell(Cell cell, Vertex newPoint, int newItemId) {
        // Same flush as in updateCell, done before the counter's position or item can change.
        if (cell.getItem().isCounter()) {
            flushCachedQuantityChanges();
        }
        return super.moveCell(cell, newPoint, newItemId);
    }

    public List<Cell> counters() {
        return getCells(8, 1);
    }

    public List<Cell> nonEmptyCounters() {
        List<Cell> counters = counters();
        List<Cell> result = new ArrayList<>();
        Iterator iterator = counters.iterator();
        while (iterator.hasNext()) {
            Cell cell = (Cell) iterator.next();
            // A positive secondaryItemId means an item is assigned to the counter.
            if (cell.secondaryItemId > 0) {
                result.add(cell);
            }
        }
        return result;
    }

    public boolean serveItemFromInventory(int itemId) {
        boolean result = false;
        GameContext gcontext = GameContext.instance_2();
        // Stored items are keyed by the item id as a string. With no entry, a quantity of 0 is
        // served, which can still assign the item to an empty counter.
        UserItem userItem = (UserItem) gcontext.storedItems().get(String.valueOf(itemId));
        Cell theCounter = serveItem(itemId, userItem == null ? 0 : userItem.count);
        if (theCounter != null) {
            ChangeEvent.ServeItemFromInventory event = new ChangeEvent.ServeItemFromInventory();
            event.time = gcontext.now();
            event.x = theCounter.x;
            event.z = theCounter.z;
            event.itemId = itemId;
            gcontext.addChangeEvent(event);
            // On success the whole stored entry is removed, since its full count went onto the
            // counter.
            gcontext.storedItems().remove(new Integer(itemId).toString());
            result = true;
        }
        return result;
    }

    public Cell freeCounterForItemId(int itemId) {
        Cell counterServingItem = null;
        Iterator iterator = counters().iterator();
        Cell counter;
        // An empty counter is returned as soon as one is found, so it beats counters already
        // serving itemId. Among those serving counters, the last one in order is kept.
        while (iterator.hasNext()) {
            counter = (Cell) iterator.next();
            if (counter.secondaryItemId <= 0) {
                return counter;
            }
            if (counter.secondaryItemId == itemId) {
                counterServingItem = counter;
            }
        }
        if (counterServingItem == null) {
            // No empty counter and none serving this item: merge duplicates and look again
            collapseCounters();
            // After merging, only an empty counter is accepted; if none is found the result is
            // null.
            Iterator collapsedIterator = counters().iterator();
            while (true) {
                if (!collapsedIterator.hasNext()) {
                    break;
                }
                counter = (Cell) collapsedIterator.next();
                if (counter.secondaryItemId <= 0) {
                    counterServingItem = counter;
                    break;
                }
            }
        }
        return counterServingItem;
    }

    public Cell serveItem(int itemId, int quantity) {
        Cell freeCounter = freeCounterForItemId(itemId);
        if (freeCounter == null) {
            freeCounter = null;
        } else {
            // An empty counter takes the item. In both cases quantity is added to the state
            // directly, not through the delta cache; for example, state 2 plus 4 served gives 6.
            if (freeCounter.secondaryItemId <= 0) {
                freeCounter.secondaryItemId = itemId;
            }
            freeCounter.setState(freeCounter.getState() + quantity);
            freeCounter.refreshView();
        }
        return freeCounter;
    }

    public boolean updateCounter(Cell cell, int quantity) {
        boolean result;
        if (!cell.getItem().isCounter() || cell.getSecondaryItem().id <= 0) {
            return false;
        }
        if (quantity < 0) {
            result = false;
        } else {
            // The key is built as x, z, item id and served item id, the same form that
            // flushCachedQuantityChanges and cachedCashDelta parse back.
            String cellKey = new StringBuilder(String.valueOf(cell.x)).append(",").append(cell.z).append(",").append(cell.itemId).append(",").append(cell.secondaryItemId).toString();
            int delta = 0;
            if (this.cachedQuantityChanges.containsKey(cellKey)) {
                delta = this.cachedQuantityChanges.get(cellKey).intValue();
            }
            // Setting 0 empties the counter and sends the cached delta plus the removed state as
            // one event. Trace from state 10: quantity 7 caches -3, then quantity 4 caches -3 + 4
            // - 7 = -6, and quantity 0 sends -6 - 4 = -10, the full change.
            if (quantity <= 0) {
                delta -= cell.getState();
                cell.setState(0);
                cell.secondaryItemId = 0;
                cell.flags = 0;
                cell.setStartTime(0);
                // On a foreign board neither branch caches or sends a delta; only the local cell
                // changes.
                if (!GameContext.instance_2().isCurrentBoardForeign()) {
                    ChangeEvent.ModifyStateCell changeEvent = new ChangeEvent.ModifyStateCell();
                    changeEvent.time = GameContext.instance_2().now();
                    changeEvent.x = cell.x;
                    changeEvent.z = cell.z;
                    changeEvent.itemId = cell.itemId;
                    changeEvent.delta = delta;
                    GameContext.instance_2().addChangeEvent(changeEvent);
                    this.cachedQuantityChanges.remove(cellKey);
                }
            } else {
                if (!GameContext.instance_2().isCurrentBoardForeign()) {
                    this.cachedQuantityChanges.put(cellKey, Integer.valueOf((delta + quantity) - cell.getState()));
                }
                cell.setState(quantity);
            }
            cell.refreshView();
            result = true;
        }
        return result;
    }

    public boolean clearCounter(Cell cell) {
        boolean result = false;
        // Pending deltas are flushed first so they are queued ahead of the ClearCounterCell event,
        // which is sent even on foreign boards.
        if (cell.getItem().isCounter() && cell.getSecondaryItem().id != 0 && cell.getState() != 0) {
            flushCachedQuantityChanges();
            cell.secondaryItemId = 0;
            cell.setState(0);
            cell.setStartTime(0);
            cell.flags = 0;
            cell.refreshView();
            ChangeEvent.ClearCounterCell changeEvent = new ChangeEvent.ClearCounterCell();
            changeEvent.time = GameContext.instance_2().now();
            changeEvent.x = cell.x;
            changeEvent.z = cell.z;
            changeEvent.itemId = cell.itemId;
            GameContext.instance_2().addChangeEvent(changeEvent);
            result = true;
        }
        return result;
    }

    @Override
    public boolean startContractCell(Cell cell, int secondaryItemId) {
        Item secondaryItem = Item.loadById(secondaryItemId);
        // When the item's cost exceeds cash minus cachedCashDelta(), pending deltas are flushed
        // before the base class starts the contract.
        if (secondaryItem != null && secondaryItem.cost > GameContext.instance_2().userInfo.cash - cachedCashDelta()) {
            flushCachedQuantityChanges();
        }
        return super.startContractCell(cell, secondaryItemId);
    }

    public void collapseCounters() {
        boolean collapsed = false;
        StormHashMap servingsMap = new StormHashMap();
        // The first counter seen for each served item is kept in servingsMap, and each later one
        // adds its quantity to it and is emptied. Two counters serving one item with 3 and 5 end
        // as 8 and 0, and a message names the item.
        for (Cell counter : BoardManager.instance().nonEmptyCounters()) {
            Cell newCounter = (Cell) servingsMap.get(new Integer(counter.secondaryItemId).toString());
            if (newCounter != null) {
                collapsed = true;
                updateCounter(newCounter, newCounter.getState() + counter.getState());
                updateCounter(counter, 0);
                CallCenter.getGameActivity().showInfoMessage(String.format(Locale.ENGLISH, AppBase.instance_2().getBaseContext().getResources().getString(R.string.counters_merged), new Object[]{newCounter.getSecondaryItem().name}), 1, 3);
            } else {
                servingsMap.put(new Integer(counter.secondaryItemId).toString(), counter);
            }
        }
        // The merges go through updateCounter, so their cached deltas are flushed once at the end.
        if (collapsed) {
            flushCachedQuantityChanges();
        }
    }

    public static List<Long> setupHarvestAnimationData(int itemId, long cost, long experience, int userLevel, int masteryProgressBonus) {
        Item item = Item.loadById(itemId);
        // Pairs of value and drawable resource id
        LinkedList<Long> data = new LinkedList<>();
        data.add(new Long(cost));
        data.add(new Long(2130837615L));
        data.add(new Long(experience));
        data.add(new Long(2130837815L));
        // The mastery pair is added only when userLevel reaches minimumLevelForItemMastery and the
        // item has mastery, so the list holds four or six entries.
        if (userLevel >= GameContext.instance_2().appConstants.minimumLevelForItemMastery && item.hasItemMastery()) {
            data.add(new Long((long) masteryProgressBonus));
            data.add(new Long(2130838363L));
        }
        return data;
    }

    @Override
    public boolean canPlaceOnWall(Vertex point, int itemId, int wallType) {
        boolean result = false;
        if (canUnstoreOrBuyItemId(itemId)) {
            Item item = Item.loadById(itemId);
            WallFeature wallFeature = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
            // The placement is refused for unknown items and for items that are neither wall tiles
            // nor wall decorations. It is also refused for a decoration where one already sits at
            // that point for wallType, and when there is no wall feature or the point is not a
            // valid wall point.
            if ((item == null || (!item.isWallTile() && (!item.isWallDecoration() || (wallFeature != null && wallFeature.isWallDecorationAtPoint(point, wallType))))) || wallFeature == null || !wallFeature.isValidWallPoint(point)) {
                result = false;
            } else if ((point.x == 0.0f && point.z >= 0.0f) || (point.z == 0.0f && point.x >= 0.0f)) {
                result = true;
            }
        }
        return result;
    }

    public boolean canAddCellCheckStorage(int itemId) {
        return numberOfItemsInStorage(itemId) > 0;
    }
}
