package com.belratix.app.controllers.helpers;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.GroundAndWallDriveStar;

/**
 * Main selection handler for the player's own board. It turns taps into queued actions, phantom
 * cursor cells, or suggestions that need a second tap.
 */
public class FashionSelectionHandler implements SelectionHandlerDelegate {
    private static FashionSelectionHandler instance = null;

    public static FashionSelectionHandler instance() {
        if (instance == null) {
            instance = new FashionSelectionHandler();
        }
        return instance;
    }

    /**
     * When the confirm extra tap menu is up and any action / cell is tapped, whether to proceed
     * with the action or not.
     * 
     * @return true if the suggestion was not consumed here
     */
    public boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint) {
        GameActivity gvc = CallCenter.getGameActivity();
        ConfirmModel confirm = ConfirmModel.instance();
        int suggestedMode = confirm.getSuggestedMode();

        if (confirm.getAttachedCell() != null) {
            // This return value is discarded.
            confirm.getAttachedCell().getPoint();
        }

        boolean suggestedOut = false;

        // Modes 7 and 6 queue their action and then return to mode 10 if the market tab is
        // showing. Otherwise they switch to the suggested mode.
        if (suggestedMode == 7 || suggestedMode == 6) {
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point,
                    gvc.getCurrentItemId());
            if (gvc.marketTabVisible())
                gvc.setMode(10);
            else {
                if (gvc.mode != suggestedMode)
                    gvc.setMode(suggestedMode);
            }

            confirm.removeSuggestion();
            Cursor.instance().setAttachedCell(null);
        }
        else if (suggestedMode == 9) {
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point,
                    gvc.getCurrentItemId());
            confirm.removeSuggestion();
            Cursor.instance().setAttachedCell(null);
            // Leave this mode once the stored item has run out.
            UserItem userItem = GameContext.instance().storedItems().get(String.valueOf(gvc.getCurrentItemId()));
            // When the stored item has run out, the game drops back to mode 10 and the player is
            // told.
            if (userItem == null || userItem.count == 0) {
                gvc.setMode(10);
                gvc.showInfoMessage("You have no more in your inventory.", 0, 2);
            }
        }
        else if (suggestedMode == 1) {
            SelectionHelper.instance().cachedCellForMarket = cell;
            SelectionHelper.instance().setCachedPointForMarket(point);

            gvc.showMarketFromPlowed();
            ConfirmModel.instance().removeSuggestion();
        }
        else if (suggestedMode == 13) {
            gvc.showOrderSlots(null);
            ConfirmModel.instance().removeSuggestion();
        }
        else if (suggestedMode == 8) {
            // Passes -1 as the item id when no cell was tapped.
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point,
                    (cell == null) ? -1 : cell.itemId);
            ConfirmModel.instance().removeSuggestion();
        }
        else if (suggestedMode == 3) {
            // Uses the item id already queued at this point, if there is one.
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point,
                    ActionQueue.instance().getQueuedItemId(point));
            if (gvc.mode != suggestedMode)
                gvc.setMode(suggestedMode);
            ConfirmModel.instance().removeSuggestion();
        }
        else if (suggestedMode == 4) {
            gvc.showContractActions(cell);
            ConfirmModel.instance().removeSuggestion();
        }
        else {
            // Mode 5 queues its action using cell.itemId, so cell must not be null here. Any other
            // non-zero mode just becomes the current mode.
            if (suggestedMode == 5) {
                SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, cell.itemId);
            }
            else if (suggestedMode != 0) {
                gvc.setMode(suggestedMode);
            }
            // Only this fall-through path reports the suggestion as not consumed.
            suggestedOut = true;
        }
        
        return suggestedOut;
    }

    /**
     * Handles a tap when no confirmation is pending. Depending on the action for the
     * current mode this queues the action, attaches a phantom cursor cell, or sets up
     * a suggestion that has to be confirmed with another tap.
     */
    public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap) {
        GameActivity gvc = CallCenter.getGameActivity();
        int action;
        // Grid Point corresponds to the exact coordinates in game where an item
        // should be added.
        // Unprocessed point is the actual coordinate at which the user performed the touch.
        if (gvc.isPlacingWallItems() || gvc.isPlacingGroundTile()) {
            // Wall items and ground tiles snap to the grid point. Everything else uses the raw
            // touch point.
            action = ActionTransitions.actionAtPoint(gridPoint, gvc.mode);
        }
        else {
            action = ActionTransitions.actionAtPoint(point, gvc.mode);
        }

        // These actions target the grid point itself; when valid there, a phantom cell is
        // attached and the action waits for confirmation.
        if ((action == 8 && (cell == null || cell.equals(Cursor.instance().getAttachedCell())))
            || (action == 7) || (action == 10)) {
            ActionWrapper wrapper = ActionWrapper.wrapperWithAction(action, gridPoint, gvc.getCurrentItemId());

            // Rotation is set the same way as in ActionTransitions.actionAtPoint, so validation
            // sees the same wall.
            if (point.x == 0 && point.z == 0) { /* Wall Intersection */
                GameInputHandler fih = GameInputHandler.instance();
                CGPoint screenPoint = fih.currentlyProcessingScreenTouchPoint;
                wrapper.itemRotation = BoardManager.instance().getItemRotationForWallType(GameInputHandler.wallTypeForWallIntersectionAt(screenPoint));
            }
            else if (point.z == 0) {
                /* Zero 'z' implies wall is along x axis. */
                wrapper.itemRotation = 0;
            }
            else if (point.x == 0) {
                /* Zero 'x' implies wall is along z axis. */
                wrapper.itemRotation = 1;
            }

            if (ActionTransitions.isValidAction(wrapper)) {
                // If the item is a chair than align it with the table.
                Item item = Item.loadById(gvc.getCurrentItemId());
                if (item.isChair()) {
                    // Chairs may change item id to face a nearby table, so the current item is
                    // replaced before the ghost cell is built.
                    int itemId = BoardManager.instance().alignChairWithTable(gridPoint, gvc.getCurrentItemId());
                    gvc.setCurrentItemId(itemId); // Set the current item to chair's new type.
                    
                }
                // A ghost cell is a phantom cell which exists on the board till one confirms it.
                Cell ghostCell = new Cell(gridPoint, gvc.getCurrentItemId());
                // The phantom flag marks this cell as unconfirmed; a later tap on it can suggest
                // mode 6.
                ghostCell.phantom = true;

                Cursor.instance().setAttachedCell(ghostCell);
                ConfirmModel.instance().setSuggestedMode(ActionTransitions.getModeForAction(action));
                ConfirmModel.instance().setAttachedCell(ghostCell);

            }
            else {
                // For an invalid spot on empty ground, a non-phantom cursor is still shown, but no
                // suggestion is set.
                if (cell == null) {
                    Cell ghostCell = new Cell(gridPoint, gvc.getCurrentItemId());
                    Cursor.instance().setAttachedCell(ghostCell);
                }
            }
        }

        else if (action == 0) {
            int suggestedMode;

            if (cell != null) {
                // If the tapped cell is the cursor, check whether it can still be dropped here.
                if (cell.equals(Cursor.instance().getAttachedCell()) && !Cursor.instance().cursorValidAtCurrentPoint()) {
                    // If this ephemeral cursor does not have a valid target cell then nothing continues on.
                    suggestedMode = 0;
                }
                else if (cell.equals(Cursor.instance().getAttachedCell()) &&
                         Cursor.instance().getAttachedCell().phantom &&
                         (!cell.getItem().isWallDecoration() || BoardManager.instance().canPlaceOnWall(point, 
                                                                                                cell.itemId, 
                                                                                                BoardManager.instance().wallTypeForItemRotation(((GroundAndWallDriveStar)(cell.associatedView())).getItemOrientation()))
                         )) {
                    // Tapping your own phantom cursor suggests mode 6. Wall decorations must also
                    // pass the wall check for the cursor view's orientation.
                    suggestedMode = 6;
                }
                else {
                    suggestedMode = ActionTransitions.suggestedModeAtPoint(point, gvc.mode);
                }
            }
            else {
                suggestedMode = ActionTransitions.suggestedModeAtPoint(gridPoint, gvc.mode);
            }
            boolean tappedWall = false;
            // Negative coordinates mean the touch landed on a wall.
            if (point.x < 0 || point.z < 0)
                tappedWall = true;

            // Tapping a wall in market-tab mode sets up a ghost cell even when no mode is
            // suggested.
            if (suggestedMode != 0 || (tappedWall && gvc.isMarketTabMode())) {
                if (cell != null) {
                    ConfirmModel.instance().setAttachedCell(cell);
                    boolean nilSelected = false;
                    // The flag value 0x200 is also checked in isActionValidOnCell for action 6.
                    if (cell.getItem().isStove() && (cell.lastPrePrepStage() || cell.lastPostPrepStage() || (cell.getItem().flags & 0x200) != 0) && confirmingTap) {
                        if (cell.lastPrePrepStage()) {
                            // A confirming tap on a stove at its last pre-prep stage clears the
                            // suggestion and the cursor, and deselects the cell.
                            ConfirmModel.instance().setSuggestedMode(0);
                            Cursor.instance().setAttachedCell(null);
                            nilSelected = true;
                        }
                        else if (cell.getSecondaryItem().preparationStages != null && (cell.getSecondaryItem().preparationStages.size() - cell.numberOfPrePrepStages() > 1)) {
                            // More preparation stages remain, so suggest harvesting.
                            ConfirmModel.instance().setSuggestedMode(3);
                        }
                        else {
                            ConfirmModel.instance().setSuggestedMode(suggestedMode);
                        }
                    }
                    else {
                        ConfirmModel.instance().setSuggestedMode(suggestedMode);
                    }
                    if (nilSelected) {
                        GameController.instance().setSelectedCell(null);
                    }
                    else {
                        GameController.instance().setSelectedCell(cell);
                    }
                }
                else {// cell == null
                    int suggestedItemId = SelectionHelper.instance().getSuggestedCursorId();
                    if (tappedWall) {
                        // The wall under the touch picks which wall's decoration to suggest: wall
                        // type 1 uses x along the wall, and any other type uses z.
                        int wallType = GameInputHandler.wallTypeForWallIntersectionAt(DriveEngine.currentScene.screenCoordinatesForVertex(point));
                        if (wallType == 1)
                            suggestedItemId = Board.currentBoard().getWallx().getDecorationItemId((int)gridPoint.x);
                        else
                            suggestedItemId = Board.currentBoard().getWallz().getDecorationItemId((int)gridPoint.z);
                    }
                    Item suggestedItem = Item.loadById(suggestedItemId);
                    if (suggestedItem != null && suggestedItem.isChair()) {
                        suggestedItemId = BoardManager.instance().alignChairWithTable(gridPoint, suggestedItemId);
                    }

                    Cell ghostCell = new Cell(gridPoint, suggestedItemId);
                    ghostCell.phantom = true;
                    Cursor.instance().setAttachedCell(ghostCell);
                    ConfirmModel.instance().setSuggestedMode(suggestedMode);
                    ConfirmModel.instance().setAttachedCell(ghostCell);
                }
            }
        }
        else {
            // Any other valid action is queued at once with the item queued at the point, and the
            // cursor is dropped.
            SelectionHelper.instance().addToQueueAction(action, point, ActionQueue.instance().getQueuedItemId(point));
            Cursor.instance().setAttachedCell(null);
        }
    }

    /**
     * Actions 7 and 10 need an empty target. Every other action assumes a non-null cell.
     */
    public boolean isActionValidOnCell(final int action, final Cell cell) {
        if (action == 0)
            return false;

        if (action == 7)
            return cell == null;

        if (action == 10)
            return cell == null;
        
        if (CallCenter.getGameActivity().isMarketTabMode()) {
            // No cell actions while the market tab is open.
            return false;
        }

        if (action == 3) {
            // Harvest is allowed only when the tutorial permits it. Factory cells use the contract
            // harvest check.
            if (TutorialParser.instance().harvestAllowedForCell(cell)) {
                return (cell.getItem().isFactory()) ? BoardManager.instance().canHarvestContractCell(cell) : BoardManager.instance().canHarvestCell(cell);
            }
            return false;
        }

        if (action == 11) {
            return BoardManager.instance().canFertilizeCell(cell);
        }

        if (action == 5)
            return cell.getItem().isFactory();

        if (action == 6) {
            // Only while the current stage has not started or has finished.
            return ((cell.isFactoryWithContract() && (!cell.isPreprocessingCompleted() || cell.percentCompleted() == 1) &&
                    !cell.readyToServe() && (cell.percentCompleted() == 0 || cell.percentCompleted() == 1) &&
                    (cell.getItem().flags & 0x200) == 0));

        }

        if (action == 8)
            return cell.canClean();
        if (action == 2 || action == 1)
            return cell.canShowMarket();
        if (action == 14 || action == 13)
            return cell.canShowOrderSlots();
        if (action == 4)
            return cell.canShowActions();
        return false;
    }

    /**
     * What is the suggested mode for the point touched when the tap is done and
     * extra menu is not present. For some of the cases the view needs to
     * reflect the confirm selection, i.e. the attached cell highlighted. In
     * other cases it gets the ephemeral cursor selection.
     */
    public int suggestedModeAtPoint(Vertex coords, int mode) {
        // Suggestions are tried in priority order: harvest, actions, clean, market, order slots,
        // then contract.
        Cell cell = Board.currentBoard().getCell(coords);

        switch (mode) {
            // No suggestion in these modes.
            case 8:
            case 10:
                return 0;
        }
        if (cell != null) {
            if (mode == 9)
                return 0;

            if (isActionValidOnCell(3, cell) && TutorialParser.instance().harvestAllowedForCell(cell)) {
                return 3;
            }

            if (isActionValidOnCell(4, cell)) {
                return 4;
            }

            if (isActionValidOnCell(8, cell) && TutorialParser.instance().patchAllowed(cell)) {
                // A cleanable cell suggests mode 7, not 8.
                return 7;
            }

            if ((isActionValidOnCell(2, cell) || isActionValidOnCell(1, cell))
                    && TutorialParser.instance().marketAllowed()) {

                // Gives the paired mode: 2 when already in mode 1, otherwise 1. Modes 14 and 13
                // below follow the same pattern.
                return mode == 1 ? 2 : 1;
            }

            if ((isActionValidOnCell(14, cell) || isActionValidOnCell(13, cell))
                    && TutorialParser.instance().marketAllowed()) {

                return mode == 13 ? 14 : 13;
            }

            // No contract suggestion while the current queued action is on this cell at its last pre-prep stage.
            boolean cellBusyAtLastPrePrepStage = false;
            if (isActionValidOnCell(6, cell)) {
                ActionWrapper cwa = ActionQueue.instance().getCurrentWrapper();
                // Compared by reference against the cell of the currently running queued action.
                cellBusyAtLastPrePrepStage = (cwa != null && cwa.cell == cell && cell.lastPrePrepStage());

                if (!cellBusyAtLastPrePrepStage) {
                    return 5;
                }
            }
        }
        else {
            // On empty ground, placement modes 6 and 9 keep their own mode when the current item
            // fits.
            if ((mode == 6 || mode == 9)
                    && BoardManager.instance().canOccupyCell(coords, CallCenter.getGameActivity().getCurrentItemId(), null)) {
                return mode;
            }
        }
        return 0;
    }
}
