/*
 * Validates and applies the player's actions on board cells: placing, moving, changing, storing,
 * unstoring, selling, harvesting, watering, preparing, fertilizing, running factory contracts and
 * building constructables. Most actions come as a pair: a canX check with no side effects, then an
 * X that repeats the check, records a ChangeEvent through GameContext.addChangeEvent, changes the
 * Cell and UserInfo, queues rewards on InteractiveReward and may show mastery dialogs. State is
 * shared through singletons: GameContext holds the board, the user, the constants and the
 * stored-items map, which is keyed by the unrotated item id as a decimal string. Cursor,
 * ConfirmModel and GameController hold references to cells. Vertex positions become integer cell
 * coordinates by multiplying by 120 and truncating.
 */
package com.belratix.dolphin.model;

import android.graphics.RectF;
import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemMasteryDialogView;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward.RewardType;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.UserInfo.GainMasteryResult;
import com.belratix.dolphin.model.UserInfo.GainQuestMasteryResult;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.QuestMasteryDialogView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Acting as InteractiveReward's delegate means rewards queued by the actions below come back
 * through rewardCollected, where they are finally credited to the user.
 */
public class BoardManagerBase implements InteractiveReward.Delegate
{
    /**
     * Registration happens on construction, so the most recently built instance replaces any
     * earlier delegate and receives every later reward callback.
     */
    protected BoardManagerBase()
    {
        InteractiveReward.instance().delegate = this;
    }

    
    /** removes a cell. does NOT send an event
     * (if you need that, call GameContext addChangeEvent yourself)
     */
    protected void removeCellFromBoard(Cell cell)
    {
        // Each input singleton is compared by reference and cleared before removal, so the cursor,
        // the confirm model and the current selection stop pointing at a cell that is no longer on
        // the board.
        if(Cursor.instance().getAttachedCell() == cell)
        {
            Cursor.instance().setAttachedCell(null);
        }

        if (ConfirmModel.instance().attachedCell == cell) {
        	ConfirmModel.instance().setAttachedCell(null);
		}
        
        if(GameController.instance().selectedCell == cell)
        {
            GameController.instance().setSelectedCell(null);
        }
        
        // The cell is taken off the board first and then marked as removed, so any code still
        // holding the cell can tell it is gone.
        GameContext.instance().board.removeCell(cell);
        cell.setRemoved(true);
    }
    
    /**
     * Width of the board the user may build on. While the user is in the tutorial
     * on the home board, it is limited by the user's level.
     */
    public int allowedWidth()
    {
        // Zero means no tutorial cap. A cap is set only while the user is in the tutorial on their
        // own board: 240 at level 1 and 360 at level 2. For example, at level 2 with a board 480
        // wide the result is 360, and with a board 300 wide it is 300, because the cap applies
        // only when it is narrower than the board.
        int maxWidth = 0;
        
        GameContext gameContext = GameContext.instance();
        if (TutorialParser.instance().isUserInTutorial() && (!gameContext.isCurrentBoardForeign())) {
            
            int level;
            if (gameContext.userInfo != null) {
                level = gameContext.userInfo.getLevel();
            } else {
                // A missing userInfo is treated as level 0, which sets no cap.
                level = 0;
            }
            
            if (level == 1) {
                maxWidth = 240;
            } else if (level == 2) {
                maxWidth = 360;
            }
        }
        
        Board board = Board.currentBoard();
        // With no current board the width is 0, which makes insideAllowedBoard reject every
        // position.
        int boardWidth = board != null ? board.width : 0;
            
        return (maxWidth > 0) && (boardWidth > maxWidth) ?  maxWidth : boardWidth;
    }
    
    /**
     * Applies the allowedWidth rules to the z axis: during the home-board tutorial the height is
     * capped at 240 for level 1 and 360 for level 2, and otherwise it is the current board's
     * height.
     */
    public int allowedHeight()
    {
        int maxHeight = 0;
        
        GameContext gameContext = GameContext.instance();
        if (TutorialParser.instance().isUserInTutorial() && (!gameContext.isCurrentBoardForeign())) {
            if (gameContext.userInfo.getLevel() == 1) {
                maxHeight = 240;
            } else if (gameContext.userInfo.getLevel() == 2) {
                maxHeight = 360;
            }
        }
        
        int boardHeight = Board.currentBoard().height;
        return (maxHeight > 0) && (boardHeight > maxHeight) ?  maxHeight : boardHeight;
    }
    
    /**
     * Tests the item's near corner and its far corner. p2 starts from pos through Vertex.make and
     * is shifted by the item size converted from cell units to Vertex units. For example, an item
     * 240 wide placed at x 1.0 has its far corner at x 3.0. The allowed area is a rectangle
     * anchored at the origin, so these two diagonal corners are enough.
     */
    public boolean insideAllowedBoard(Item item, Vertex pos)
    {
        Vertex p2 = Vertex.make(pos);
        p2.x += item.width/120.0F;
        p2.z += item.height/120.0F;
        return insideAllowedBoard(pos) && insideAllowedBoard(p2);
    }
    
    public boolean insideAllowedBoard(Vertex pos)
    {
        // The allowed size is divided by 120 to bring it into Vertex units. The bounds are
        // inclusive: with an allowed width of 360 the limit is 3.0, so x 3.0 passes and x 3.01
        // fails. An allowed size of zero rejects every position.
        float maxWidth = allowedWidth() / 120.0F;
        float maxHeight = allowedHeight() / 120.0F;
        
        return maxWidth > 0.f && maxHeight > 0.f && (pos.x >= 0.f) && (pos.z >= 0.f) && (pos.x <= maxWidth) && (pos.z <= maxHeight);
    }
    
    public boolean canPlaceOnWall(Vertex placement, int itemId)
    {
        // Wall placement is never allowed at this level.
        return false;
    }
    
    public boolean intersectsAtPoint(Cell cell, Vertex placement, Item newItem)
    {
        Item existingItem = cell.getItem();
        // Multiplying by 120 and casting to int truncates, so a placement x of 1.25 becomes 150.
        // This is the same conversion that addCell, moveCell and unstore use, so collision tests
        // match where the cell would actually be stored.
        int potentialPositionX = (int)(placement.x * 120.0F);
        int potentialPositionZ = (int)(placement.z * 120.0F);
        
        RectF r1 = new RectF(cell.x, cell.z, cell.x + existingItem.width, cell.z + existingItem.height);
        RectF r2 = new RectF(potentialPositionX, potentialPositionZ, potentialPositionX + newItem.width, potentialPositionZ + newItem.height);
        
        // RectF.intersects compares edges strictly, so items that only touch along an edge do not
        // collide. Any real overlap blocks the placement unless both items are fences.
        if(RectF.intersects(r1, r2)){
            if (!newItem.isFence() || !existingItem.isFence()) {
                return true;
            } else {
                // Two fences collide only if either one reaches into the other's body, that is,
                // the fence with its ends cut off. Both directions are tested because each fence's
                // body is trimmed separately, and this lets fences share their end squares.
                if (rectIntersectsRect2Body(r1, r2)) {
                    return true;
                }
                if (rectIntersectsRect2Body(r2, r1)) {
                    return true;
                }
            }
        }
        
        return false;
    }    
    
    public boolean canOccupyCell(Vertex placement, int itemId, Cell ignoredCell)
    {
        // An unknown item id can never be placed. This also guarantees that later callers such as
        // canAddCell get a non-null item.
        Item item = Item.loadById(itemId);
        
        if(item == null)
        {
            return false;
        }
        
        // ignoredCell is the cell being moved or changed, and it must not collide with itself. An
        // item with a nonzero requirementItemId is rejected when ignoredCell is null, so it cannot
        // be placed fresh or unstored and can pass only when checked against an existing cell, as
        // canUpdateCell and canMoveCell do.
        if(ignoredCell == null && item.requirementItemId != 0)
        {
            return false;
        }
        
        //virtual items skip the board bounds check
        if(!item.isVirtual())
        {
            if(!Board.currentBoard().isOnBoard(placement, item)) 
                return false;
            
            // Repeats the bounds test against the tutorial-limited size, in cell units. For
            // example, with an allowed width of 360 and a placement x of 2.0, the left edge is
            // 240; an item 180 wide ends at 420, which is more than 360, so it is rejected. A zero
            // allowed size skips this test and leaves only isOnBoard.
            if((allowedWidth() > 0 && placement.x * 120.0F + item.width > allowedWidth()) ||
                (allowedHeight() > 0 && placement.z * 120.0F + item.height > allowedHeight()))
                    return false;
        }
        
        List<Cell> cellsToCheck = Board.currentBoard().getCells();
        
        for(Cell cell : cellsToCheck)
        {
            // Every cell on the board is checked, so the cost grows with the board size. When
            // ignoredCell is null, equals returns false for every cell, so no cell is skipped.
            if(!cell.equals(ignoredCell) && intersectsAtPoint(cell, placement, item))
            {
                return false;
            }
        }
        
        return true;
    }    
    
    public boolean canPrepareCell(Cell cell)
    {
        // The tutorial gate is checked before the cell state, so the tutorial can block
        // preparation even on a cell that is in preparation.
        if (!TutorialParser.instance().prepareAllowedForCell(cell)) {
            return false;
        }
        
        return cell.isInPreparation();
    }
    
    public boolean prepareCell(Cell cell)
    {
        if (!canPrepareCell(cell)) {
            return false;
        }
        
        GameContext gameContext = GameContext.instance();
        
        // The event is recorded before the state advances and carries the cell's position and item
        // id, which do not change in this method.
        ChangeEvent.PrepareCell changeEvent = new ChangeEvent.PrepareCell(); 
        changeEvent.time = gameContext.now();
        changeEvent.x = cell.x;
        changeEvent.z = cell.z;
        changeEvent.itemId = cell.itemId;
        gameContext.addChangeEvent(changeEvent);
        
        // Each call advances the state by one. currentPreparationStage then reports the next
        // stage, or a negative value once every stage is done.
        cell.setState(cell.getState() + 1);
        
        UserInfo userInfo = gameContext.userInfo;
        
        // a negative stage means all preparation stages are done
        if (cell.currentPreparationStage() < 0) {
            // Clears the 0x200 bit that addCell sets for items with preparation stages, and resets
            // the state so that later code sees a finished cell.
            cell.flags &= ~0x200;
            cell.setState(0);
            
            Item item = cell.getItem();
            // A constructable item gets the 0x100 bit and no growth timer. buildConstructable
            // later clears that bit and starts the timer.
            if (item.isConstructable()) {
                cell.flags |= 0x100;
                
                GameActivity activity = CallCenter.getGameActivity();
                activity.showConstructableActionsIfNeeded(cell);
                
            } else {
                // Growth is timed from the end of the last stage, not from placement. The
                // finishing experience may come as several entries, and each is queued as its own
                // reward.
                cell.setStartTime(gameContext.now());
                List<Integer> experiences = cell.getItem().netFinishExperience();

                for(Integer exp : experiences) {
                    InteractiveReward.instance().addReward(
                            RewardType.Experience, exp, cell);
                }
            }
        } else {
            // A stage that is not the last one earns the item's per-stage preparation experience.
            InteractiveReward.instance()
                    .addReward(RewardType.Experience,
                            cell.getItem().preparationExperience(), cell);
        }
        
        // Planting mastery is gained on every preparation call, including the last one, so an item
        // with three stages earns it three times.
        GainMasteryResult mastery = userInfo.gainMastery(cell.itemId, gameContext.appConstants.masteryPointsForPlantingItem);
        BoardManagerBase.showItemMasteryRankedUpDialog(mastery);
        cell.refreshView();

        return true;
    }
    
    public boolean canUpdateCell(Cell cell, int newItemId)
    {
        // The order is: a null cell, the same item (nothing to change), the cell's own transition
        // rules, and then the full add check at the cell's current point. Passing the cell as
        // ignoredCell keeps its own footprint from blocking the new item, while cost, level,
        // factory and count limits are checked for the new item.
        if (cell == null) {
            return false;
        }
        
        if(cell.itemId == newItemId)
        {
            return false;
        }
        
        if(!cell.canTransitionToItemId(newItemId))
        {
            return false;
        }
        
        if(!canAddCell(cell.getPoint(), newItemId, cell))
        {
            return false;
        }
        
        return true;
    }
    
    /** changes this cell into another item and charges money.
     */
    public boolean updateCell(Cell cell, int newItemId) 
    {
        // The time is read once, so the event and the new startTime share the same value.
        int placementTime = GameContext.instance().now();
        
        
        if(!canUpdateCell(cell, newItemId))
        {
            return false;
        }
        
        Item item = Item.loadById(newItemId);
        
        if(item == null)
        {
            return false;
        }
        
        ChangeEvent.UpdateCell changeEvent = new ChangeEvent.UpdateCell();
        changeEvent.time = placementTime;
        changeEvent.x = cell.x;
        changeEvent.z = cell.z;
        // The event carries both the old item id and the new one, so the change can be replayed
        // from either side.
        changeEvent.itemId = cell.itemId;
        changeEvent.newItemId = newItemId;
        GameContext.instance().addChangeEvent(changeEvent);
        
        cell.setItemId(newItemId);
        
        // An item with no maturity has no growth timer; any other item starts growing at the
        // moment of the update.
        if(item.maturity == 0)
        {
            cell.startTime = 0;
        }
        else
        {
            cell.startTime = placementTime;
        }
        
        // Clears every flag, including the 1 set by waterCell and the 2 set by fertilizeCell,
        // before 0x100 may be set again.
        cell.flags = 0;
        
        // 0x100 is the under-construction bit that buildConstructable clears. Here it is set when
        // any part of the new item is short in storage. The call goes through the BoardManager
        // singleton rather than this instance.
        if (!BoardManager.instance().missingParts(newItemId).isEmpty()) {
            cell.flags |= 0x100;
        }
        
        UserInfo userInfo = GameContext.instance().userInfo;
        
        userInfo.cash -= item.cost;
        userInfo.favorAmount -= item.favorCost;
        
        InteractiveReward.instance().addReward(RewardType.Experience, item.experience, cell);
        
        UserInfo.GainMasteryResult mastery = userInfo.gainMastery(newItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
        BoardManagerBase.showItemMasteryRankedUpDialog(mastery);
        
        GainQuestMasteryResult questMastery2;
        if (newItemId == 2) {
            // Quest mastery is credited under the unrotated id, so every rotation of an item
            // counts as the same item.
            questMastery2 = userInfo.gainQuestMasteryForItemId(item.getUnrotatedItemId(), 5);
        } else {
            questMastery2 = userInfo.gainQuestMasteryForItemId(item.getUnrotatedItemId(), 10);
        }        
        BoardManagerBase.showQuestMasteryRankedUpDialog(questMastery2);
        
        // Lifetime spending totals grow by the same amounts that were just deducted.
        userInfo.totalSpentCash += item.cost;
        userInfo.totalSpentFavorPoints += item.favorCost;
        
        return true;
    }
    
    
    
    
    /**
     * Validates whether the item can be added to the specified position
     */
    public  boolean canAddCell(Vertex placement, int itemId)
    {
        // A null ignoredCell means the item is checked as a new placement that must not overlap
        // any existing cell.
        return canAddCell(placement, itemId, null);
    }
    
    public boolean canAddCell(Vertex placement, int itemId, Cell ignoredCell)
    {
        // Occupancy is checked first. It rejects unknown ids, so item below is non-null.
        if(!canOccupyCell(placement, itemId, ignoredCell))
        {
            return false;
        }
         
        //validate the user has enough money
        Item item = Item.loadById(itemId);
        
        UserInfo userInfo = GameContext.instance().userInfo;
        
        int numberOfItemsInStorage = BoardManager.instance().numberOfItemsInStorage(itemId);
        
        // Because && binds tighter than ||, the level test is "level below minLevel and not
        // unlocked". The whole group of shortfalls is then waived when at least one copy is in
        // storage. For example, with cash 50 and cost 100, the check fails when the storage count
        // is 0 and passes when it is 1. Note that the group-size test compares groupSize plus one.
        if(((userInfo.cash < item.cost)
            || (userInfo.favorAmount < item.favorCost)
            || (userInfo.groupSize + 1 < item.minGroupSize)
            || userInfo.getLevel() < item.minLevel && !item.isUnlocked())
            && numberOfItemsInStorage == 0){
            return false;
        }
        
        // The factory limit depends on the build. Under FASHION_STORY, only factories with a favor
        // cost can be bought once the limit is reached; otherwise special factories are exempt
        // from it.
        if (AppBase.FASHION_STORY()) {
            //Once the maximum number of factories is reached,
            //only factories with a favor cost can be bought.
            if (item.isFactory() && hasMaxFactories() && item.favorCost == 0) {
                return false;
            }
        } else {
            //Special factories are not limited
            if (item.isFactory() && !item.isSpecialFactory() && hasMaxFactories()) {
                return false;
            }
        }
        
        // Contract items can never be placed as cells, and items at their per-item maximum are
        // refused.
        if(item.isContract() || hasMaxItems(item))
        {
            return false;
        }
        
        return true;
    }    
    
    public Cell addCell(Vertex placement, int itemId)
    {    
        // Validation is repeated here, so a caller that skipped canAddCell still cannot place an
        // item the user cannot afford.
        if(!canAddCell(placement, itemId, null))
        {
            return null;
        }
        
        Item item = Item.loadById(itemId);
        
        if(item == null)
        {
            return null;
        }
        
        int placementTime = GameContext.instance().now();
        
        // The event stores the truncated integer coordinates, the same values the new cell
        // receives, so the recorded action and the local board agree.
        ChangeEvent.AddCell addCellEvent = new ChangeEvent.AddCell(); 
        addCellEvent.time = placementTime;
        addCellEvent.x = (int)(placement.x * 120.0F);
        addCellEvent.z = (int)(placement.z * 120.0F);
        addCellEvent.itemId = itemId;
        GameContext.instance().addChangeEvent(addCellEvent);
        
        Cell cell = new Cell((int)(placement.x * 120.0F), (int)(placement.z * 120.0F), itemId, placementTime);
        // Every newly placed cell starts with bit 8 set and state 0.
        cell.flags |= 8;
        cell.state = 0;
        int awardExperience = cell.getItem().addToWorldExperience();

        // Preparation takes precedence: an item that has stages and is also constructable gets
        // only 0x200 and no timer. prepareCell adds 0x100 when the last stage finishes, so such an
        // item goes through preparation first and then through construction.
        if (cell.getItem().preparationStages != null && !cell.getItem().preparationStages.isEmpty()) {
            //User must interact with this item in order make it mature.
            cell.flags |= 0x200;
            cell.startTime = 0;
        } else if(cell.getItem().isConstructable()) {
            cell.flags |= 0x100;
        }

        Board.currentBoard().addCell(cell);
        
        UserInfo userInfo = GameContext.instance().userInfo;
        
        // Cash and favor are deducted even when canAddCell passed only because a copy was in
        // storage.
        userInfo.cash -= item.cost;
        userInfo.favorAmount -= item.favorCost;

        // Experience is queued as a reward rather than added directly; it reaches the user through
        // rewardCollected.
        InteractiveReward.instance().addReward(RewardType.Experience, awardExperience, cell);
        
        GainQuestMasteryResult mastery = userInfo.gainQuestMasteryForItemId(item.getUnrotatedItemId(), 5);
        BoardManagerBase.showQuestMasteryRankedUpDialog(mastery);
        
        userInfo.totalSpentCash += item.cost;
        userInfo.totalSpentFavorPoints += item.favorCost;

        // Placing a constructable switches the activity to mode 0 and the Home display state.
        if (cell.getItem().isConstructable()) {
            GameActivity activity = CallCenter.getGameActivity();
            activity.setMode(0);
            activity.setDisplayState(GameActivityBase.GameDisplayState.Home);
        }

        return cell;
    }
    
    public boolean canWaterCell(Cell cell)
    {
        // A null cell, or one that reports it cannot be watered, is refused before the board type
        // is checked.
        if ((cell == null) || (!cell.canWater())) {
            return false;
        }
        
        // Watering is only possible on a foreign board, as long as it has water left.
        if (!GameContext.instance().isCurrentBoardForeign()) {
            return false;
        }
        
        // The water count belongs to the foreign profile being visited, not to the user's own
        // data.
        return GameContext.instance().foreignProfileInfo.water > 0;
    }
    
    public boolean waterCell(Cell cell) 
    {
        return waterCell(cell, true);
    }

    /**
     * With generateEvent false, no ChangeEvent is recorded and no quest mastery is gained. The
     * flag, the water use, the rewards and the watering total still apply.
     */
    public boolean waterCell(Cell cell, boolean generateEvent)
    {
        if (!canWaterCell(cell)) {
            return false;
        }
        
        GameContext gameContext = GameContext.instance();
        int timeInSeconds = gameContext.now();
        
        if (generateEvent) {
            ChangeEvent.WaterCell changeEvent = new ChangeEvent.WaterCell();
            changeEvent.time = timeInSeconds;
            changeEvent.x = cell.x;
            changeEvent.z = cell.z;
            changeEvent.itemId = cell.itemId;
            // The event also records whose board was watered, taken from the foreign profile.
            changeEvent.profileId = GameContext.instance().foreignProfileInfo.profileId;
            gameContext.addChangeEvent(changeEvent);
        }
        
        // Bit 1 marks the cell as watered. harvestCell pays the watering bonus when it sees this
        // bit and then clears it.
        cell.flags |= 1;
        
        gameContext.foreignProfileInfo.water--;
        // The out-of-water message appears only at the step that reaches exactly zero, and only
        // for users below level 10.
        if (gameContext.foreignProfileInfo.water == 0) {
            if (gameContext.userInfo.getLevel() < 10) {
                CallCenter.getGameActivity().showInfoMessage(AppBase.instance().getBaseContext().getResources().getString(R.string.error_out_of_water), 0, 5);
            }
        }
        
        InteractiveReward.instance().addReward(RewardType.Karma, gameContext.appConstants.waterActionKarmaBonus, cell);
        // The cash bonus constant is cast to int before it is queued.
        InteractiveReward.instance().addReward(RewardType.Cash, (int)gameContext.appConstants.waterActionCashBonus, cell);
        InteractiveReward.instance().addReward(RewardType.Experience, gameContext.appConstants.waterActionExpBonus, cell);
        
        if (generateEvent)
        {
            GainQuestMasteryResult mastery = gameContext.userInfo.gainQuestMasteryForItemId(0 /*watering has no--physical--item id*/, 2);
            BoardManagerBase.showQuestMasteryRankedUpDialog(mastery);       
        }
        
        // Counts every watering, including those made with generateEvent false.
        gameContext.userInfo.totalWaterings++;
        
        return true;
    }
    
    // Whether generalPurposedRect intersects fenceRect with fenceRect's ends cut off:
    // along its longer side, a square of its thickness is removed at each end.
    protected boolean rectIntersectsRect2Body(RectF generalPurposedRect, RectF fenceRect)  
    {
        // Only one of width and height becomes nonzero: the fence's thickness, taken along its
        // longer side. For example, a fence 360 by 60 at (0,0) gets width 60, so the tested body
        // runs from x 60 to 300 across its full 60 height. A fence with equal sides takes the else
        // branch and is trimmed along z instead.
        int width = 0;
        int height = 0;

        if(fenceRect.width() > fenceRect.height()) {
            width = (int)(fenceRect.height());
        } else {
            height = (int)(fenceRect.width());
        }
        int subLeft = (int)fenceRect.left + width;
        int subTop = (int)fenceRect.top + height;
        
      return generalPurposedRect.intersects(subLeft, subTop, subLeft + fenceRect.width() - width * 2, subTop + fenceRect.height() - height * 2);        
    }    
    
    public boolean hasMaxFactories()
    {
        GameContext gameContext = GameContext.instance();
        
        // A limit of zero or less means no limit, so the result is false.
        int maxFactories = gameContext.userInfo.maxFactories();
        
        if (maxFactories > 0) {
            int currentFactoriesCount = 0;
            for (Cell cell : gameContext.board.cells) {
                Item item = cell.getItem();
                
                if (item == null) {
                    // skip cells without an item
                    continue;
                }
                
                if (item.isFactory()) {
                    // Special factories do not count.
                    if (!item.isSpecialFactory()) {
                        currentFactoriesCount++;
                        // The loop returns as soon as the count of non-special factories reaches
                        // the limit, without scanning the rest of the board.
                        if (currentFactoriesCount >= maxFactories) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Check if we reached the maximum number of items
     */
    public boolean hasMaxItems(ItemBase itemToBuy)
    {
        // A maxAllowed of zero or less means no limit. Copies on the board are counted first, then
        // copies in storage are added, all under the unrotated id so rotations count together. For
        // example, with maxAllowed 3, two on the board and one stored give 3, so the result is
        // true.
        if(itemToBuy.maxAllowed > 0){
            // get the actual no. of items.
            int quantity = 0;
            int itemId = itemToBuy.getUnrotatedItemId();
            
            // first count how many on the board
            GameContext gameContext = GameContext.instance();
            for (Cell cell : gameContext.board.cells) {
                if(cell.getItem().getUnrotatedItemId() == itemId){
                    quantity++;
                }
            }
            // Returns early if the board alone already reaches the limit, without reading storage.
            if(quantity >= itemToBuy.maxAllowed)
                return true;
            
            // next count how many we have in store
            HashMap<String, UserItem> userItems = gameContext.storedItems();
            UserItem uItem = userItems.get(String.valueOf(itemId));
            if(uItem != null) {
                quantity += uItem.count;         
            }
            
            if(quantity >= itemToBuy.maxAllowed)
                return true;
        }
        return false;
    }    
    
    public int numberOfItemsInStorage(int itemId)
    {
        // An unknown id gives 0, as does an item with no entry in storage. The key is the
        // unrotated id, so any rotation of an item reports the same count.
        Item item = Item.loadById(itemId);
        if(item != null){
            // count how many we have in store
            HashMap<String, UserItem> userItems = GameContext.instance().storedItems();
            UserItem uItem = userItems.get(new Integer(item.getUnrotatedItemId()).toString());
            if(uItem != null) {
                return uItem.count;         
            }
        }
        return 0;
    }
    

    
    public boolean canMoveCell(Cell cell, Vertex newPlacement, int newItemId)
    {
        // Refuses a move that changes nothing: the same point with either no new item (0) or the
        // same item id.
        if(cell == null || (cell.getPoint().equals(newPlacement) && (newItemId == 0 || cell.itemId == newItemId)))
        {
            return false;
        }
        
        if(!cell.canMove())
        {
            return false;
        }
        
        //items can be changed only within their own group and sub group
        if(newItemId > 0){
            Item sourceItem = Item.loadById(cell.itemId);
            if(sourceItem.group == 0 || sourceItem.subgroup == 0){
                return false;
            }
            Item destinationItem = Item.loadById(newItemId);
            if(destinationItem == null){
                return false;
            }
            
            if(sourceItem.group != destinationItem.group || sourceItem.subgroup != destinationItem.subgroup){
                return false;
            }
        }
        
        // Occupancy is tested for the item the cell will hold after the move, ignoring the cell
        // itself, so moving a cell slightly onto its own old footprint is allowed. Cost and level
        // are not checked.
        if (!canOccupyCell(newPlacement, ( newItemId > 0 ? newItemId : cell.itemId ), cell))
        {
            return false;
        }
        
        return true;
    }
    
    public boolean moveCell(Cell cell, Vertex newPlacement, int newItemId)
    {
        if(!canMoveCell(cell, newPlacement, newItemId))
        {
            return false;
        }
        
        // The event records the old coordinates and item id before the cell is changed, alongside
        // the new truncated coordinates and newItemId.
        ChangeEvent.MoveCell changeEvent = new ChangeEvent.MoveCell();
        changeEvent.time = GameContext.instance().now();
        changeEvent.x = cell.x;
        changeEvent.z = cell.z;
        changeEvent.itemId = cell.itemId;
        changeEvent.newX = (int)(newPlacement.x * 120.0F);
        changeEvent.newZ = (int)(newPlacement.z * 120.0F);
        changeEvent.newItemId = newItemId;
        GameContext.instance().addChangeEvent(changeEvent);
        
        // Coordinates are truncated the same way as in intersectsAtPoint, so the move lands where
        // it was validated. Nothing is charged or awarded.
        cell.x = (int)(newPlacement.x * 120.0F);
        cell.z = (int)(newPlacement.z * 120.0F);
        
        if(newItemId > 0) {
            cell.setItemId(newItemId);
        }
        
        return true;
    }    
    
    public boolean canUnstore(Vertex placement, int itemId)
    {
        // Uses the same occupancy rules as a fresh placement: with a null ignoredCell, items that
        // have a requirementItemId cannot be unstored.
        if(!canOccupyCell(placement, itemId, null))
        {
            return false;
        }
        
        Item item = Item.loadById(itemId);
        
        if(item == null)
        {
            return false;
        }
        
        return hasStoredItemId(itemId);
    }    

    public boolean hasStoredItemId(int itemId)
    {
        // The lookup uses the unrotated id, so asking for any rotation finds the shared storage
        // entry. An entry with a count of 0 counts as absent.
        Item item = Item.loadById(itemId);
        int unRotatedItemId = item.getUnrotatedItemId();
        
        // count how many we have in store
        HashMap<String, UserItem> userItems = GameContext.instance().storedItems();
        UserItem uItem = userItems.get(String.valueOf(unRotatedItemId));
        if(uItem != null && uItem.count > 0){
            return true;
        }
        return false;
    }    
    
    public boolean canHarvestCell(Cell cell)
    {
        // The cell's own readiness is checked before the tutorial gate.
        if(cell == null || !cell.canHarvest())
        {
            return false;
        }
        
        if (!TutorialParser.instance().harvestAllowedForCell(cell)) {
            return false;
        }
                
        return true;
    }    
    
    public boolean harvestCell(Cell cell)
    {        
        // Only this event-generating path tells the tutorial about the harvest, and only after it
        // succeeds.
        if(!harvestCell(cell, true))
        {
            return false;
        }
        
        TutorialParser.instance().harvestCell(cell);
        return true;
    }
    
    /**
     * A watered cell goes ahead even when it cannot be harvested; for such a cell, for example a
     * dead crop, only the watering bonus is paid. A cell that is neither watered nor harvestable
     * returns false without any change.
     */
    public boolean harvestCell(Cell cell, boolean generateEvent)
    {        
        if(!cell.isWatered() && !canHarvestCell(cell))
        {
            return false;
        }
        
        GameContext gameContext = GameContext.instance();
        int timeInSeconds = gameContext.now();
        
        if (generateEvent) {
            ChangeEvent.HarvestCell changeEvent = new ChangeEvent.HarvestCell();
            changeEvent.time = timeInSeconds;
            changeEvent.x = cell.x;
            changeEvent.z = cell.z;
            changeEvent.itemId = cell.itemId;
            gameContext.addChangeEvent(changeEvent);
        }

        // The original item is captured before a possible transformation, so harvestedItemId and
        // maturity below come from the item that was harvested.
        int originalItemId = cell.itemId;
        
        long cashBonus = 0;
        int experienceBonus = 0;
        Item originalItem = Item.loadById(originalItemId);

        // Karma is added directly, while the watering cash and experience are held and later
        // queued together with the harvest income. Clearing bit 1 means the bonus is paid only
        // once.
        if ((cell.flags & 1) != 0) {
            gameContext.userInfo.karmaAmount += gameContext.appConstants.waterHarvestKarmaBonus;
            cashBonus = gameContext.appConstants.waterHarvestCashBonus;
            experienceBonus = gameContext.appConstants.waterHarvestExperienceBonus;
            cell.flags &= ~1;
        }
        
        //for dead crops, we only award the karma, cash and exp bonuses but don't do the normal harvesting logic.
        UserInfo userInfo = gameContext.userInfo;
        // This check is needed even after the guard above, because the guard skips canHarvestCell
        // for watered cells.
        if(canHarvestCell(cell))
        {
            //user wants money, user gets money
            cashBonus += cell.income();
            
            //user wants experience, user gets experience
            experienceBonus += cell.harvestExperience();
            
            GainMasteryResult mastery = userInfo.gainMastery(cell.itemId, gameContext.appConstants.masteryPointsForHarvestingItem);
            BoardManagerBase.showItemMasteryRankedUpDialog(mastery);

            if (generateEvent) {
                GainQuestMasteryResult questMastery = userInfo.gainQuestMasteryForItemId(cell.itemId, 1/*harvest*/);
                BoardManagerBase.showQuestMasteryRankedUpDialog(questMastery);
            }
                            
            //Transition from unharvested to harvested item (if there is one) aka transform the cell
            if(originalItem.harvestedItemId > 0)
            {
                cell.setItemId(originalItem.harvestedItemId);
            }
            
            // reset the flags, keeping only the 0x400 display bit, and restart the growth time
            int preserveBits = cell.flags & 0x400;
            cell.flags = 0;
            cell.flags |= preserveBits;
            // Whether growth restarts depends on the pre-harvest item's maturity: a positive
            // maturity restarts the timer now, and zero leaves no timer.
            cell.setStartTime(originalItem.maturity > 0 ? timeInSeconds : 0);
        }
        
        // Cash and experience are queued even when the cell was only watered. In that case they
        // hold just the bonus amounts.
        InteractiveReward.instance().addReward(RewardType.Cash, (int)cashBonus, cell);
        InteractiveReward.instance().addReward(RewardType.Experience, experienceBonus, cell);
        
        return true;
    }   
    
    public Cell unstore(Vertex placement, int itemId)
    {
        // The unrotated id is looked up before the check, because storage entries are keyed by it
        // while the new cell keeps the requested rotated id.
        int potentiallyUnrotatedItemId = Item.loadById(itemId).getUnrotatedItemId();
        if(!canUnstore(placement, itemId))
        {
            return null;
        }

        GameContext gameContext = GameContext.instance();
        HashMap<String, UserItem> userItems = gameContext.storedItems();
        UserItem uItem = userItems.get(String.valueOf(potentiallyUnrotatedItemId));
        if(uItem == null || uItem.count <= 0){
            return null;
        }
        // More than then one item we need to just decrement their count
        // Else we remove them from the storage
        if(uItem.count == 1){
            gameContext.storedItems().remove(String.valueOf(potentiallyUnrotatedItemId));
        }else{
            uItem.count--;
        }
        int placementTime = gameContext.now();
        
        ChangeEvent.UnstoreCell changeEvent = new ChangeEvent.UnstoreCell();
        changeEvent.time = placementTime;
        changeEvent.x = (int)(placement.x * 120.0F);
        changeEvent.z = (int)(placement.z * 120.0F);
        changeEvent.itemId = itemId;
        GameContext.instance().addChangeEvent(changeEvent);
        
        Item item = Item.loadById(itemId);
        
        // An unstored cell starts its growth timer at placement if the item matures, and has no
        // flags set. Unlike addCell, it charges nothing and awards no experience.
        Cell cell = new Cell((int)(placement.x * 120.0F), (int)(placement.z * 120.0F), itemId, item.maturity > 0 ? placementTime : 0);
        gameContext.board.addCell(cell);
        
        return cell;
    }
    
    /**
     * Sell the cell and update the values on owns account
     * @param cell
     */
    public boolean sellCell(final Cell cell)
    {
        if(cell == null)
        {
            return false;
        }
        
        Item item = Item.loadById(cell.itemId);
        
        // With walls and ground enabled, the selling price is paid through a reward label;
        // otherwise it is added to cash at once.
        if (AppBase.HAS_WALLS_AND_GROUND()) {
            InteractiveReward.instance().addReward(RewardType.Cash, (int)item.sellingPrice, cell);
        } else {
            GameContext.instance().userInfo.cash += item.sellingPrice;
        }
        
        // Happiness and population from the item are subtracted only for cells that are not under
        // construction.
        if (!cell.isUnderConstruction()) {
            GameContext.instance().userInfo.happiness -= item.happiness;
            GameContext.instance().userInfo.population -= item.population;
        }
        
        int timeInSeconds = GameContext.instance().now();
        
        // The event is recorded while the cell still holds its position and item, before
        // removeCellFromBoard drops it and clears any selection of it.
        ChangeEvent.SellCell changeEvent = new ChangeEvent.SellCell();
        changeEvent.time = timeInSeconds;
        changeEvent.x = cell.x;
        changeEvent.z = cell.z;
        changeEvent.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(changeEvent);
        
        removeCellFromBoard(cell);
        
        return true;
    }  
    
    /**
     * Store the cell and update the dependencies
     * @param cell
     */
    public boolean storeCell(final Cell cell)
    {
        // A null cell or a non-storable item is refused. The cell is removed from the board, which
        // clears cursor and selection references, and is then counted in storage under its
        // unrotated id.
        if(cell == null || !cell.getItem().isStorable())
        {
            return false;
        }

        int timeInSeconds = GameContext.instance().now();
        
        ChangeEvent.StoreCell changeEvent = new ChangeEvent.StoreCell();
        changeEvent.time = timeInSeconds;
        changeEvent.x = cell.x;
        changeEvent.z = cell.z;
        changeEvent.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(changeEvent);                

        removeCellFromBoard(cell);
        
        HashMap<String, UserItem> userItems = GameContext.instance().storedItems();
        int unrotatedItemId = cell.getItem().getUnrotatedItemId();
        
        UserItem uItem = userItems.get(String.valueOf(unrotatedItemId));
        // An existing entry gains one copy and refreshes lastStoredTime. Otherwise a new entry
        // with a count of 1 is created under the same string key that the other methods read.
        if(uItem != null){
            uItem.count++;
            uItem.lastStoredTime = GameContext.instance().now();
        }else{
            uItem = new UserItem();
            uItem.itemId =  unrotatedItemId;
            uItem.count = 1;
            uItem.giftName = "";
            uItem.lastStoredTime = GameContext.instance().now();
            userItems.put(String.valueOf(unrotatedItemId),uItem);
        }
        
        return true;
    }   
    
    public boolean canFertilizeCell(final Cell cell)
    {
        if (cell == null) {
            return false;
        }
        
        UserInfo userInfo = GameContext.instance().userInfo;
        // The user's favor must cover the cell's fertilize cost before the cell's own rules are
        // asked.
        if(userInfo.favorAmount < cell.getFertilizeCost()){
            return false;
        }
        
        return cell.canFertilize();
    }
    
    public boolean fertilizeCell(final Cell cell)
    {
        if(cell == null || !canFertilizeCell(cell))
        {
            return false;
        }
        
        GameContext gameContext = GameContext.instance();
        int timeInSeconds = gameContext.now();
        
        ChangeEvent.FertilizeCell changeEvent = new ChangeEvent.FertilizeCell();
        changeEvent.time = timeInSeconds;
        changeEvent.x = cell.x;
        changeEvent.z = cell.z;
        changeEvent.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(changeEvent);
        
        // The favor cost is read from the cell again here, and the same value is added to the
        // spending total at the end.
        gameContext.userInfo.favorAmount -= cell.getFertilizeCost();
        
        //if the item wasn't dead, this logically means we instantly finished that item
        boolean instantFinish = !(cell.isDead());
        
        // Bit 2 marks the cell as fertilized. canPrepareContractCell treats it as skipping the
        // maturity wait.
        cell.flags |= 2;
        
        //we only got mastery for instant finish actions in case of fertilizing
        if(instantFinish)
        {
            Item item;
            
            // For a factory running a contract, quest mastery goes to the contract's secondary
            // item rather than to the factory.
            if(cell.secondaryItemId > 0) {
                item = Item.loadById(cell.secondaryItemId);
            } else {
                item = Item.loadById(cell.itemId);
            }
            
            GainQuestMasteryResult questMastery = gameContext.userInfo.gainQuestMasteryForItemId(item.getUnrotatedItemId(), 3/*fertilize via*/); 
            BoardManagerBase.showQuestMasteryRankedUpDialog(questMastery);
        }
        
        gameContext.userInfo.totalSpentFavorPoints += cell.getFertilizeCost();

        return true;
    }
    
    public boolean canHarvestContractCell(final Cell cell)
    {
        // The decision rests entirely on the cell's own contract state.
        return cell.canHarvestContract();
    }   
    
    public boolean harvestContractCell(final Cell cell)
    {        
        if(!canHarvestContractCell(cell))
        {
            return false;
        }
        
        GameContext gameContext = GameContext.instance();
        
        ChangeEvent.HarvestContractCell changeEvent = new ChangeEvent.HarvestContractCell();
        changeEvent.time = gameContext.now();
        
        changeEvent.x = cell.x;
        changeEvent.z = cell.z;
        changeEvent.itemId = cell.itemId;
        gameContext.addChangeEvent(changeEvent);                 
        
        int cashBonus = 0;
        int experienceBonus = 0;
        
        UserInfo userInfo = gameContext.userInfo;
        // Every payout below comes from the contract's secondary item, not from the factory item.
        Item secondaryItem = Item.loadById(cell.secondaryItemId);
                            
        // The watering bonus works like in harvestCell: karma is added directly, and cash and
        // experience go into the queued totals.
        if (cell.isWatered()) {
            AppConstants appConstants = gameContext.appConstants;
            
            userInfo.karmaAmount += appConstants.waterHarvestKarmaBonus;
            cashBonus += appConstants.waterHarvestCashBonus;
            experienceBonus += appConstants.waterHarvestExperienceBonus;
        }
        
        //user wants money, user gets money
        cashBonus += (int)(secondaryItem.income * UserItemMastery.incomeMultiplier(secondaryItem.id));
        
        //user wants experience, user gets experience
        experienceBonus += secondaryItem.harvestExperience;
        
        InteractiveReward.instance().addReward(RewardType.Cash, cashBonus, cell);
        InteractiveReward.instance().addReward(RewardType.Experience, experienceBonus, cell);
        
        GainMasteryResult mastery = userInfo.gainMastery(cell.secondaryItemId, gameContext.appConstants.masteryPointsForHarvestingItem);
        BoardManagerBase.showItemMasteryRankedUpDialog(mastery);
        
        TutorialParser.instance().harvestContract(secondaryItem.id);

        GainQuestMasteryResult questMastery = gameContext.userInfo.gainQuestMasteryForItemId(cell.secondaryItemId, 6/*harvest*/);
        showQuestMasteryRankedUpDialog(questMastery);
        
        // Resets the factory to an idle state with no contract, stage or timer. Clearing all flags
        // also drops the watered and fertilized bits.
        cell.secondaryItemId = 0;
        cell.state = 0;
        cell.startTime = 0;
        cell.flags = 0;
        
        return true;
    }

    public boolean existsSomethingToFertilize()
    {
        List<Cell> cells = GameContext.instance().board.getCells();
        // Stops at the first cell that can be fertilized.
        for (Cell cell : cells) {
            if(cell.canFertilize())
            {
                return true;
            }
        }
        return false;
    }
    
    public int fertilizeAll()
    {
        // The cost of fertilizing everything comes from a configured action item, not from the
        // cells. There is no per-cell charge, no quest mastery and no spending total here.
        Item fertilizeAllItem = Item.loadById(GameContext.instance().appConstants.fertilizeAllItemId);
        
        if(GameContext.instance().userInfo.favorAmount < fertilizeAllItem.favorCost)
        {
            return BoardManagerResultInsufficientFavor;
        }
        
        boolean hasFertilizedSomething = false;
        
        List<Cell> cells = GameContext.instance().board.getCells();
        for (Cell cell : cells) {
            if(cell.canFertilize())
            {
                hasFertilizedSomething = true;
                cell.flags |= 2;
            }
        }
        
        // One aggregate event is recorded and favor is charged once, and only if at least one cell
        // was marked.
        if(hasFertilizedSomething)
        {
            ChangeEvent.FertilizeAll changeEvent = new ChangeEvent.FertilizeAll();
            GameContext.instance().addChangeEvent(changeEvent);
            
            GameContext.instance().userInfo.favorAmount -= fertilizeAllItem.favorCost;
        }
        
        return hasFertilizedSomething ? BoardManagerResultSuccess : BoardManagerResultNoTarget;
    }
    
    /**
     * cellSelector must be a public no-argument Cell method returning a boolean. It is called once
     * per cell in each of two passes: the first counts the affected cells to space out the labels,
     * and the second harvests them. A reflection exception for a cell skips that cell and does not
     * stop the loop.
     */
    protected int gather(int actionItemId, ChangeEvent changeEvent, Method cellSelector) 
    {
        // The action item is used to get the favor cost.
        Item actionItem = Item.loadById(actionItemId);
        
        if (GameContext.instance().userInfo.favorAmount < actionItem.favorCost) {
            return BoardManagerResultInsufficientFavor;
        }

        int cellsCountAffected = 0;
        List<Cell> cells = GameContext.instance().board.getCells();
        
        // Count how many items to be affected:
        for (Cell cell : cells) {
            
            boolean isCellAffected;
            try {
                isCellAffected = (Boolean)cellSelector.invoke(cell);
                if (isCellAffected) {
                    cellsCountAffected++;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }            
        }
        
        final int MAX_ANIMATED_LABELS_TO_SHOW = 10;
        // The integer division runs before Math.floor, and the result is raised to at least 1. For
        // example, 25 affected cells give 2, so every second index gets a label, and 9 cells give
        // 0, raised to 1, so every cell gets one.
        int everyNthLabelToShow = (int)Math.max(Math.floor(cellsCountAffected / MAX_ANIMATED_LABELS_TO_SHOW), 1);
        
        // Show / animate them:
        boolean hasAffectedSomething = false;

        int userLevel = GameContext.instance().userInfo.getLevel();
        int oldExperience = GameContext.instance().userInfo.experience;
        
        for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
            Cell cell = cells.get(cellIndex);

            // Cash and experience are snapshotted per cell, so each label shows only what that one
            // cell changed.
            long oldCoins = GameContext.instance().userInfo.cash;
            oldExperience = GameContext.instance().userInfo.experience;
            
            boolean isCellAffected;
               try {
                isCellAffected = (Boolean)cellSelector.invoke(cell);
                
                if (!isCellAffected) {
                    continue;
                }
                
                hasAffectedSomething = true;
                // Harvests without a per-cell event; the whole gather is recorded once at the end
                // with the supplied changeEvent.
                boolean wasAffected = harvestCell(cell, false);
                // A selected cell is expected to be harvestable,
                // so a failed harvest here points to a logic error.
                if (!wasAffected) {                    
                    Log.d("BoardLog", "How can we failed to harvest [" + cell + "] that is ready to be harvested??");
                    continue;
                }
                
                // The spacing is applied to the cell's index in the full board list, not to its
                // position among affected cells.
                if (everyNthLabelToShow != 1 && cellIndex % everyNthLabelToShow != 0) {
                    continue;
                }

                // Animate.
                long coins = GameContext.instance().userInfo.cash - oldCoins;
                long experience = GameContext.instance().userInfo.experience - oldExperience;                                  
                List<Long> rewardData = BoardManager.setupHarvestAnimationData(cell.itemId, coins, experience, userLevel, GameContext.instance().appConstants.masteryPointsForHarvestingItem);
                CallCenter.getGameActivity().addNewAnimatedLabel(rewardData, cell.getPoint());
            } catch (IllegalArgumentException e) {    
            } catch (IllegalAccessException e) { 
            } catch (InvocationTargetException e) {
            }
        }
        
        // Collected labels are shown even when no cell was affected.
        CallCenter.getGameActivity().showDynamicAnimatedLabels();

        if (hasAffectedSomething) {
            changeEvent.time = GameContext.instance().now();                   
            GameContext.instance().addChangeEvent(changeEvent);
            
            // Favor is charged once for the whole gather, and only if something was harvested.
            GameContext.instance().userInfo.favorAmount -= actionItem.favorCost;
            return BoardManagerResultSuccess;
        }
        
        return BoardManagerResultNoTarget;
    }
    
    public int gatherAllAnimalsTrees()
    {
        try {
            // An empty Class array finds the no-argument canGather. If the lookup fails, the
            // result is BoardManagerResultFailed.
            Method cellSelector =  Cell.class.getMethod("canGather", new Class[0]);
            
            return gather(GameContext.instance().appConstants.gatherAllAnimalsTreesItemId, new ChangeEvent.GatherAllAnimalsTrees(), cellSelector);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        
        return BoardManagerResultFailed;
    }

    public int gatherAllWateredBuildings()
    {
        try {
            // Works like gatherAllAnimalsTrees, but selects cells with canGatherWateredBuildings
            // and uses its own action item and event.
            Method cellSelector =  Cell.class.getMethod("canGatherWateredBuildings", new Class[0]);
            
            return gather(GameContext.instance().appConstants.gatherAllWateredBuildingItemId, new ChangeEvent.GatherAllWateredBuildings(), cellSelector);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        
        return BoardManagerResultFailed;
    }    
    
    public boolean finishQuestPartWithFp(QuestPart questPart, Quest quest)
    {
        // A part with no favor price cannot be finished this way.
        if(questPart.totalFpCost <= 0)
            return false;

        GameContext gameContext = GameContext.instance();
        UserInfo userInfo = gameContext.userInfo;
        
        int currentProgress = userInfo.questProgressForQuestId(quest.id, questPart.partId);         // how much need is fulfilled at the moment?
        
        int diff = questPart.threshold - currentProgress;
        
        // The cost depends on current progress. A cost of 0 returns true without recording
        // anything or spending favor.
        int fpCost = questPart.fpCostToFinishAtProgress(currentProgress);
        if(fpCost > 0)
        {
            if(fpCost > userInfo.favorAmount)
            {
                DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
                return false;
            }
                
            ChangeEvent.FinishQuestPartWithFp ce = new ChangeEvent.FinishQuestPartWithFp();
            ce.time = GameContext.instance().now();
            ce.questId = quest.id;
            ce.questPartId = questPart.partId;
            GameContext.instance().addChangeEvent(ce);
            
            userInfo.favorAmount -= fpCost;
            
            // One quest-mastery gain is made for each missing unit of progress. For example,
            // threshold 10 with progress 7 makes three calls, and each may show a rank-up dialog.
            for(int i =0; i < diff; i++) {
                GainQuestMasteryResult mastery = userInfo.gainQuestMasteryForItemId(questPart.itemId, questPart.questType);
                BoardManagerBase.showQuestMasteryRankedUpDialog(mastery);       
            }
            
            userInfo.totalSpentFavorPoints += fpCost;
        }
        
        return true;
    }
    
    
    /**
     * Accepts an untyped result; only a GainMasteryResult shows a dialog.
     */
    public static void showItemMasteryRankedUpDialog(Object result) 
    {
        // Anything other than a GainMasteryResult, including null, is ignored without a dialog.
        if (result instanceof GainMasteryResult) {            
            showItemMasteryRankedUpDialog((GainMasteryResult)result);
        }
    }
    
    /**
     * Shows item mastery ranked up dialog.
     */
    public static void showItemMasteryRankedUpDialog(GainMasteryResult mastery)
    {
        // Only a successful gain that ranked up shows a dialog. The mastery list is looked up by
        // decimal item id and indexed with masteryLevel minus one, so level 3 reads entry 2.
        if(mastery == null || !mastery.success || !mastery.rankedUp)
        {
            return;
        }
        
        String key = String.format("%d", mastery.itemId);
        UserItemMastery userItemMastery = GameContext.instance().userItemMastery.get(key);
        ItemMastery itemMastery = GameContext.instance().itemMastery.get(key).get(userItemMastery.masteryLevel - 1);
        
        ItemMasteryDialogView mastryView = new ItemMasteryDialogView(CallCenter.getGameActivity(), userItemMastery, itemMastery);
        ViewUtil.showOverlay(mastryView);
    }

    public static void showQuestMasteryRankedUpDialog(GainQuestMasteryResult mastery) 
    {
        //If the quest we ranked up is a complete quest, show a dialog.
        if(mastery.questRankedUp) {
            // Quests are looked up by their id as a string.
            Quest quest = GameContext.instance().quests.get(String.valueOf(mastery.questId));
            showQuestMasteryRankedUpDialogForQuest(quest);
        }
    }
    
    
    public static void showQuestMasteryRankedUpDialogForQuest(Quest quest) 
    {    
        if (quest != null) {  
            // Even with a null quest, the quest-button check below still runs.
            boolean ignoreQuest = false;
            
            //Quests with a part of type 14 get no dialog here
            if(quest.parts != null){
                Iterator<QuestPart> it = quest.parts.values().iterator();
                
                while(it.hasNext()){
                    QuestPart part = it.next();
                    if(part.questType == 14){
                        ignoreQuest = true;
                    }
                }
            }
            
            if(!ignoreQuest){
                QuestMasteryDialogView questMastryView = QuestMasteryDialogView.viewWithQuest(CallCenter.getGameActivity(), quest, true);
                ViewUtil.showOverlay(questMastryView);
            }
        }
        
        // Hide the quest button when no quests are left.
        List<Quest> currentQuests = GameContext.instance().userInfo.currentQuests();
        // The quest button is hidden whenever the user has no current quests left.
        if(currentQuests.size() == 0) {
            CallCenter.getGameActivity().showQuestButton(false);
        }
    } 
    

    public void reset() 
    {
        // Only the expansion view is refreshed; no board or user state changes.
        OnBoardExpansion.instance().refreshView();
    }

    public List<Cell> getCells(int category, int subcategory)
    {
        // Returns a new list, so callers may change it without touching the board. Cells under
        // construction are left out.
        List<Cell> cells = new ArrayList<Cell>();
        
        List<Cell> collection = Board.currentBoard().getCells();
        for (Cell cell : collection) {
            if(   cell.getItem().category == category
               && cell.getItem().subcategory == subcategory
               && !cell.isUnderConstruction()
              ) 
            {
                cells.add(cell);
            }
        }
        
        return cells;
    }
    
    /**
     * The list holds pairs of a value followed by an image resource id: cash, then experience,
     * then mastery progress only for users at or above the mastery level and only for items that
     * have mastery. For example, below that level the list is [cash, coin image, exp, experience
     * image].
     */
    public static List<Long> setupHarvestAnimationData(int itemId, long cash, long exp, int level, int masteryProgress)
    {
        Item item = Item.loadById(itemId);
        LinkedList<Long> rewardData = new LinkedList<Long>();
        
        rewardData.add(new Long(cash));
        rewardData.add(new Long(2130837618L)); // Coins image resource id.
        
        rewardData.add(new Long(exp));
        rewardData.add(new Long(2130837756L)); // Experience image resource id.
        
        if ((level >= GameContext.instance().appConstants.minimumLevelForItemMastery) &&
            // Check to make sure that this isn't a plot, rock, etc.
            (item.hasItemMastery())) 
        {
            rewardData.add(new Long(masteryProgress));
            rewardData.add(new Long(2130838360L)); // Item mastery progress image resource id.
        }
        
        return rewardData;
    }


    public int wallTypeForItemRotation(int itemRotation)
    {
        // Inverse of getItemRotationForWallType: rotation r maps to wall type r + 1, so rotation 0
        // gives wall type 1.
        return itemRotation + 1;
    }
    
    public boolean storeItem(Item item)
    {
        return storeItem(item.id, 1);
    }

    public boolean storeItem(int itemId)
    {
        return storeItem(itemId, 1);
    }

    public boolean storeItem(int itemId, int count)
    {
        // Ids of zero or less are refused. Unlike storeCell, no ChangeEvent is recorded and no
        // board cell is removed.
        if(!(itemId > 0))
        {
            return false;
        }
        
        Item item = Item.loadById(itemId);
        
        if(!item.isStorable())
        {
            return false;
        }
                
        HashMap<String, UserItem> userItems = GameContext.instance().storedItems();
        int unrotatedItemId = item.getUnrotatedItemId();
        
        // Adds count copies under the unrotated id and refreshes lastStoredTime. A missing entry
        // is created with that count.
        UserItem uItem = userItems.get(String.valueOf(unrotatedItemId));
        if(uItem != null) {
            uItem.count += count;
            uItem.lastStoredTime = GameContext.instance().now();
        } else {
            uItem = new UserItem();
            uItem.itemId = unrotatedItemId;
            uItem.count = count;
            uItem.giftName = "";
            uItem.lastStoredTime = GameContext.instance().now();
            userItems.put(String.valueOf(unrotatedItemId),uItem);
        }
        
        return true;
    }
    
    public boolean canStartContractCell(Cell cell, int secondaryItemId)
    {
        // The cell's own contract rules run first, then the user's cash, favor, group size and
        // level or unlock. Unlike canAddCell, groupSize is compared without adding one, and
        // storage never waives a shortfall.
        if (!cell.canStartContractWithSecondaryItemId(secondaryItemId)) {
            return false;
        }
        
        UserInfo userInfo = GameContext.instance().userInfo;
        Item secondaryItem = Item.loadById(secondaryItemId);
        
        if(userInfo.cash < secondaryItem.cost) { 
            return false;
        }
        if(userInfo.favorAmount < secondaryItem.favorCost){
            return false;
        }
        if(userInfo.groupSize < secondaryItem.minGroupSize){
            return false;
        }
        if(!(userInfo.getLevel() >= secondaryItem.minLevel || secondaryItem.isUnlocked())){
            return false;
        }
        
        return true;
    }   
    
    public boolean startContractCell(Cell cell, int secondaryItemId)
    {
        if (!canStartContractCell(cell, secondaryItemId)) {
            return false;
        }
        
        // The event is recorded before any charge. It carries the factory's item id and the chosen
        // contract item.
        ChangeEvent.StartContractCell event = new ChangeEvent.StartContractCell();
        event.time = GameContext.instance().now();
        event.x = cell.x;
        event.z = cell.z;
        event.itemId = cell.itemId;
        event.secondaryItemId = secondaryItemId;
        GameContext.instance().addChangeEvent(event);
        
        Item secondaryItem = Item.loadById(secondaryItemId);
        
        UserInfo userInfo = GameContext.instance().userInfo;
        
        userInfo.cash -= secondaryItem.cost;
        userInfo.favorAmount -= secondaryItem.favorCost;
        
        // Planting experience and mastery are granted here only when the contract needs no
        // preparation. With stages they come from prepareContractCell instead, and exp stays 0.
        int exp = 0;     
        if (secondaryItem.preparationStages == null || secondaryItem.preparationStages.size() == 0) {
            exp = secondaryItem.experience;
            GainMasteryResult mastery = userInfo.gainMastery(secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
            BoardManagerBase.showItemMasteryRankedUpDialog(mastery);
        }

        GainQuestMasteryResult mastery = userInfo.gainQuestMasteryForItemId(secondaryItemId, 4/*plant action*/);
        showQuestMasteryRankedUpDialog(mastery);                    
    
        cell.secondaryItemId = secondaryItemId;
        cell.setState(0);
        cell.setStartTime(0);
        
        int preparationStageCount = secondaryItem.preparationStages == null ? 0 : secondaryItem.preparationStages.size();
        
        // An easy factory skips its preparation: the state jumps straight to the stage count, the
        // timer starts, and the planting experience and mastery are granted at once.
        if (cell.getItem().isEasy() && preparationStageCount > 0) {
            cell.setState(preparationStageCount);
            cell.setStartTime(GameContext.instance().now());
            exp = secondaryItem.experience;
            GainMasteryResult mstry = userInfo.gainMastery(secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
            BoardManagerBase.showItemMasteryRankedUpDialog(mstry);
        } else if (secondaryItem.getPreprocessingStageCount() <= 0) {
            cell.setStartTime(GameContext.instance().now());
        }

        Item item = cell.getItem();
        
        if (!item.isVirtual()) {
            InteractiveReward.instance().addReward(RewardType.Experience,
                    exp, cell);
        } else {
            // For a virtual factory under FASHION_STORY, experience is set directly instead of
            // through a reward label.
            if (AppBase.FASHION_STORY()) {
                userInfo.setExperience(userInfo.experience + exp);
            } else {
                InteractiveReward.instance().addReward(RewardType.Experience,
                        exp, cell);
            }
        }
        
        return true;
    }
    
    public void refreshAllCells()
    {
        GameContext.instance().board.refreshAll();
    }

    public boolean canClearContractCell(Cell cell)
    {
        return cell.canClearContract();
    }
    
    public boolean clearContractCell(Cell cell)
    {
        // Unlike cancelContract, clearing gives no refund.
        if (!canClearContractCell(cell)) {
            return false;
        }
        
        ChangeEvent.ClearContractCell event = new ChangeEvent.ClearContractCell();
        event.time = GameContext.instance().now();
        event.x = cell.x;
        event.z = cell.z;
        event.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(event);               
        
        cell.secondaryItemId = 0;
        cell.setState(0);
        cell.setStartTime(0);
        cell.flags = 0;
        
        return true;
    }

    public int getItemRotationForWallType(int wallType)
    {
        // Inverse of wallTypeForItemRotation: wall type 1 gives rotation 0.
        return wallType - 1;
    }
     
    public boolean canCancelContract(Cell cell)
    {
        return cell.canCancelContract();
    }
     
    public boolean cancelContract(Cell cell)
    {
        if(!canCancelContract(cell))
        {
            return false;
        }
        
        ChangeEvent.CancelContractCell event = new ChangeEvent.CancelContractCell();
        event.time = GameContext.instance().now();
        event.x = cell.x;
        event.z = cell.z;
        event.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(event);               
        
        Item secondaryItem = Item.loadById(cell.secondaryItemId);
        
        UserInfo userInfo = GameContext.instance().userInfo;
        
        AppConstants appConstants = GameContext.instance().appConstants;
        
        // The refund is the contract cost times the refund percentage, divided by 100. For
        // example, cost 200 at 50 percent refunds 100.
        userInfo.cash += (int)(secondaryItem.cost * appConstants.cancelFactoryContractRefundPercentage / 100);
        
        cell.secondaryItemId = 0;
        cell.state = 0;
        cell.startTime = 0;
        cell.flags = 0;
        
        return true;
    }
    
    /**
     * Package-private. The state counts completed stages and must be below the stage count, and
     * easy factories are never prepared here because startContractCell skips their stages. While
     * the timer runs, the contract must be mature or fertilized. For example, with start 1000,
     * maturity 60 and multiplier 2, it is ready at 1120.
     */
    boolean canPrepareContractCell(Cell cell)
    {
        if (!TutorialParser.instance().prepareAllowedForCell(cell)) {
            return false;
        }

        if (!cell.isFactoryWithContract()) {
            return false;
        }

        if(cell.isDead()){
            return false;
        }

        List<StormHashMap> preparationStages = cell.getSecondaryItem().preparationStages;
        
        if(cell.state >= preparationStages.size())
        {
            return false;
        }
        
        if(cell.getItem().isEasy())
        {
            return false;
        }

        if(cell.startTime > 0)
        {
            Item secondaryItem = cell.getSecondaryItem();
            
            if(GameContext.instance().now() < cell.startTime + secondaryItem.maturity * cell.getItem().getMaturityMultiplier())
            {
                // not yet mature unless fertilized
                if((cell.flags & 2) == 0)
                {
                    return false;
                }
            }
        }

        return true;
    }
     
    public boolean prepareContractCell(Cell cell)
    {
        if (!canPrepareContractCell(cell)) {
            return false;
        }
        
        ChangeEvent.PrepareContractCell event = new ChangeEvent.PrepareContractCell();
        event.time = GameContext.instance().now();
        event.x = cell.x;
        event.z = cell.z;
        event.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(event);                      
        
        // When the state reaches the preprocessing stage count, the growth timer starts.
        cell.state = cell.state + 1;
        
        if(cell.state == cell.getSecondaryItem().getPreprocessingStageCount())
        {
            cell.startTime = GameContext.instance().now();
        }
        
        // Experience is split evenly across stages using integer division, so 100 experience over
        // 3 stages gives 33 per step.
        InteractiveReward.instance().addReward(RewardType.Experience, 
                cell.getSecondaryItem().experience
                    / cell.getSecondaryItem().preparationStages.size(), cell);
        
        UserInfo userInfo = GameContext.instance().userInfo;
        GainMasteryResult mastery = userInfo.gainMastery(cell.secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
        BoardManagerBase.showItemMasteryRankedUpDialog(mastery);
        
        TutorialParser.instance().advancePreparationOnCell(cell);
        cell.refreshView();

        return true;
    }  
    
    public boolean canBuildConstructable(Cell cell){
        // Building needs both every part in storage and the 0x100 under-construction bit.
        return missingParts(cell.itemId).isEmpty() && cell.isUnderConstruction();
    }
    
    public boolean buildConstructable(Cell cell)
    {
        if(!canBuildConstructable(cell)){
            return false;
        }
        
        ChangeEvent.BuildConstructable event = new ChangeEvent.BuildConstructable();
        event.time = GameContext.instance().now();
        event.x = cell.x;
        event.z = cell.z;
        event.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(event);
        
        // Clearing 0x100 ends construction, and the growth timer starts at the event time.
        cell.flags &= ~0x100;
        cell.startTime = event.time;
        
        UserInfo userInfo = GameContext.instance().userInfo;
        
        GainQuestMasteryResult mastery = userInfo.gainQuestMasteryForItemId(cell.itemId, 15/*Build action*/);
        BoardManagerBase.showQuestMasteryRankedUpDialog(mastery);
        
        Item item = cell.getItem();
        
        //Unstore the items used for building the constructable.
        Iterator<String> iterator = item.parts().keySet().iterator();

        while(iterator.hasNext()){
            String itemId = iterator.next();
            StormHashMap part = item.parts().getDictionary(itemId);
            int quantity = (Integer)part.getInt("quantity");
            userInfo.unstoreItem(Integer.valueOf(itemId.toString()), quantity);
        }
        
        // This pattern is copied from prepareCell.
        List<Integer> experiences = item.netFinishExperience();

        for(Integer exp : experiences)
        {
            InteractiveReward.instance().addReward(RewardType.Experience, exp, cell);
        }
        
        return true;
    }
    
    // Delegate code.
    @Override
    public void rewardCollected(RewardType type, int value)
    {
        
        // InteractiveReward calls this when a queued reward is collected. Cash and karma are added
        // here, which is why the actions queue them instead of adding them. Experience updates
        // only the display value and refreshes the header. Food moves from pending to actual.
        // Other types are ignored.
        GameContext gameContext = GameContext.instance();
        switch (type) {
        case Cash:
            gameContext.userInfo.cash += value;
            break;
        case Experience:
             gameContext.userInfo.setDisplayExperience(gameContext.userInfo.displayExperience+value);
            CallCenter.getGameActivity().refreshHeader();
            break;
        case Karma:
            gameContext.userInfo.karmaAmount += value;
           CallCenter.getGameActivity().updateKarmaBar();
            break;
        case Food:
            gameContext.userInfo.food += value;
            gameContext.userInfo.pendingFood -= value;
            break;
        default:
        }
        
    }

    /**
     * For each part, the stored count is subtracted from the required quantity, and only positive
     * shortfalls are listed with their quantity and item name. For example, needing 3 with 1
     * stored lists 2. An item without parts gives an empty map.
     */
    public StormHashMap missingParts(int itemId) {
        Item item = Item.loadById(itemId);
        
        if (item.parts() != null){        
            StormHashMap parts = item.parts();

            StormHashMap missingParts = new StormHashMap();
            Iterator<String> iterator = parts.keySet().iterator();
            
            while(iterator.hasNext()){
                String id = iterator.next();
                StormHashMap part = parts.getDictionary(id);
                int missing = (Integer)part.getInt("quantity") - numberOfItemsInStorage(Integer.valueOf(id));

                if(missing > 0)
                {
                    StormHashMap missingPart = new StormHashMap();
                    missingPart.put("quantity", missing);
                    missingPart.put("name", Item.loadById(Integer.valueOf(id)).name);
                    missingParts.put(id, missingPart);
                }
            }
            
            return missingParts;
        }else{
            StormHashMap missingParts = new StormHashMap();
            return missingParts;
        }
    }
    
    /**
     * Result codes returned by fertilizeAll, gather and the two gather helpers.
     */
    public final static int BoardManagerResultFailed = 0;
    public final static int BoardManagerResultSuccess = 1;
    public final static int BoardManagerResultInsufficientFavor = 2;
    public final static int BoardManagerResultNoTarget = 3;

    protected final static int MAX_ANIMATED_LABELS_TO_SHOW = 10;    
}
