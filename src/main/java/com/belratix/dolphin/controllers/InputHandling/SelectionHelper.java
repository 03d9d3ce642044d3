/*
 * Routes board taps and queued actions for the game's selection layer. tappedCell turns a tap into
 * a world click point and a grid point. It lets the tutorial, the confirm popup, and off-board
 * expansion or wall placement intercept the tap, then hands it to the selection handler that
 * managerDelegate supplies. The market cache fields keep a cell and a point so marketReplayTouch
 * can send a stored tap through the same handler later. addToQueueAction builds an ActionWrapper
 * and checks placement, cash and favor points, then either enqueues it on ActionQueue or shows an
 * insufficient-funds dialog.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;

import java.lang.reflect.Method;

// Turns taps on the board into selection handler calls and queued actions.
public class SelectionHelper {
	/**
	 * Shared instance, created lazily by instance() on its first call.
	 */
	private static SelectionHelper instance = null;
	
	/**
	 * Supplies the selection handler, action sounds and action execution. tappedCell,
	 * marketReplayTouch and the transitions helpers dereference it without a null check, so it
	 * must be set before any tap or queued action arrives.
	 */
	public SelectionManagerDelegate managerDelegate = null;
	
    /**
     * Cell kept for a later replayed tap. cancelMarketReplay clears it, and marketReplayTouch uses
     * it once.
     */
    public Cell cachedCellForMarket = null;
    protected Vertex cachedPointForMarket = null;
	
	public static SelectionHelper instance() {
		if (instance == null) {
			instance = new SelectionHelper();
		}
		return instance;
	}

	/**
	 * Off-board taps arrive with a null cell. The handler still receives both the raw click point
	 * and a grid point, snapped either to the selected item's grid or to a ground point beside a
	 * wall.
	 */
	public void tappedCell(Cell cell, CGPoint screenPoint) {
        SelectionHandlerDelegate handler = managerDelegate.selectionHandler();
        if (handler == null) {
            return;
        }
        boolean confirmingTap = false;
        GameActivity gvc = CallCenter.getGameActivity();

        Vertex clickPoint;

        // A tapped cell supplies its own point. Otherwise the screen point is converted to world
        // space and snapped to the unit grid.
        if (cell != null) {
            clickPoint = cell.getPoint();
        } else {
            clickPoint = DriveEngine.currentScene.worldPointFromScreenPoint(screenPoint);
            clickPoint.snapToGrid();
        }

        // The tutorial check runs before the tap sound, so a blocked tap plays nothing.
        if (!TutorialParser.instance().clickAllowedForPoint(clickPoint)) {
            return;
        }

        if (cell != null) {
            // play sound
            GameController.instance().playTapSoundIfNeeded(cell);
        }

        // in market mode a tap off the board may land on the ground next to a wall
        boolean tappedWall = false;
        Vertex wallPoint = null;

        // Off-board means x or z is below zero, x is at least the board width divided by 120, or z
        // is at least the height divided by 120. Such taps first drop any confirm suggestion.
        if (cell == null) {
            if (clickPoint.x < 0 || clickPoint.z < 0 ||
                clickPoint.x >= Board.currentBoard().width /
                 120 ||
                clickPoint.z >= Board.currentBoard().height /
                 120) {
                ConfirmModel.instance().removeSuggestion();
                // Outside market tab mode, an off-board tap only tries to expand the board and
                // then stops.
                if (!gvc.isMarketTabMode()) {
                    OnBoardExpansion.instance().expandIfNeeded(screenPoint);
                    return;
                } else {
                    CGPoint oldPoint = new CGPoint(screenPoint);
                    CGPoint newPoint =
                            GameInputHandler.pointForGroundNextToWallAt(oldPoint);
                    // no close ground point => tap rejected
                    if (newPoint.x == oldPoint.x && newPoint.y == oldPoint.y) {
                        return;
                    }
                    tappedWall = true;
                    wallPoint = DriveEngine.currentScene.worldPointFromScreenPoint(newPoint);
                    // truncate
                    wallPoint.x = (int)wallPoint.x;
                    wallPoint.z = (int)wallPoint.z;
                }
            }
        }

        // select what point will be used for the tapped cell
        // gridPoint is the same object as clickPoint, so snapping it also changes clickPoint
        Vertex gridPoint = clickPoint;
        if (tappedWall) {
            gridPoint = wallPoint;
        } else if (cell == null) {
            // snap to the grid of the item currently selected
            Item currentItem = Item.loadById(gvc.getCurrentItemId());
            if (currentItem != null) {
                int itemXDenominator = currentItem.getXWorldPointDenominator();
                int itemZDenominator = currentItem.getZWorldPointDenominator();
                gridPoint.snapToGrid(itemXDenominator, itemZDenominator);
            }
        }
        
        // let a popup view intercept the tap first
        if (cell != null && cell == ConfirmModel.instance().getAttachedCell()) {
            if (!handler.confirmTappedCell(cell, clickPoint, gridPoint)) {
                // tap was consumed by the popup
                return;
            }
            // tap confirms the attached cell; still want to do tutorial stuff though
            confirmingTap = true;
        }
        // Every tap that reaches this point drops the suggestion, whether or not it confirmed the
        // attached cell.
        ConfirmModel.instance().removeSuggestion();

        // let tutorial parser know the user clicked somewhere
        if (TutorialParser.instance().isUserInTutorial()) {
            TutorialParser.instance().tapThatDidNotConfirm();
            // allow the tutorial to inspect the item the user just tapped on
            if (cell != null && ConfirmModel.instance().suggestedMode != GameMode.GameModePrepare) {
                TutorialParser.instance().tappedOnItemId(cell.itemId);
            }
        }
        handler.tappedCell(cell, clickPoint, gridPoint, confirmingTap);

        // After each handled tap, the market tabs are minimized only if the tutorial permits it.
        if (CallCenter.getGameActivity().marketTabVisible()) {
            if (TutorialParser.instance().canMinimizeMarket()) {
                CallCenter.getGameActivity().minimizeMarketTabs();
            }
        }
	}
	
    public void cancelMarketReplay() {
        cachedCellForMarket = null;
    }

    /**
     * Replays the cached tap once. A phantom cached cell is sent as a null cell, like an off-board
     * tap, and both the click point and the grid point come from the cached point. The cache is
     * cleared before the handler call, so a second call does nothing.
     */
    public  void marketReplayTouch() {
        if (cachedCellForMarket != null) {
            Cell cell = cachedCellForMarket.phantom ? null : cachedCellForMarket;
            cachedCellForMarket = null;
            SelectionHandlerDelegate handler = managerDelegate.selectionHandler();
            if (handler != null) {
                handler.tappedCell(cell, getCachedPointForMarket(), getCachedPointForMarket(), false);
            }
        }
    }

    /**
     * Returns 2 except in put-in-world or storage mode, where the cursor follows the currently
     * selected item id.
     */
    public int getSuggestedCursorId() {
        GameActivity gvc = CallCenter.getGameActivity();
        if (gvc.mode != GameMode.GameModePutInWorld &&
                gvc.mode != GameMode.GameModeStorage) {
            return 2;
        } else {
            return gvc.getCurrentItemId();
        }
    }

    /**
     * Nothing is enqueued when the target fails the placement checks or the user lacks funds. When
     * funds are short, a dialog is shown instead.
     */
    public void addToQueueAction(int action, Vertex point, int queueItemId, String info) {
        ActionQueue queue = ActionQueue.instance();
        ActionWrapper wrapper = new ActionWrapper(action, point, queueItemId, info);

        // take over the rotation of the item attached to the confirm popup, if its view supports it
        Cell confirmCell = ConfirmModel.instance().getAttachedCell();
        // Any exception here, including one from a null attached cell, is swallowed, and the
        // wrapper keeps whatever rotation its constructor set.
        try {
            Class<?> groundAndWallDriveStarClass = Class.forName("com.belratix.dolphin.view.GroundAndWallDriveStar");
            if (groundAndWallDriveStarClass.isInstance(confirmCell.associatedView())) {
                Method getItemOrientationMethod = groundAndWallDriveStarClass.getMethod("getItemOrientation");
                wrapper.itemRotation = (Integer) getItemOrientationMethod.invoke(confirmCell.associatedView());
            }
        } catch (Exception ex) {
        }

        // first check the target point can take the item
        Board board = Board.currentBoard();
        boolean valid = false;
        int itemId = queue.getPotentialItemId(wrapper);

        Item queueItem = Item.loadById(queueItemId);
        // A potential item id of -1 means the action places no item, so no occupancy check is
        // needed. Otherwise the point must accept the item. With walls and ground enabled, a
        // ground tile may instead fit on the board, or a wall piece may land on a valid wall
        // point.
        if (itemId == -1) {
            valid = true;
        } else if (BoardManager.instance().canOccupyCell(wrapper.getTargetPoint(), itemId, null)) {
            valid = true;
        } else if (AppBase.HAS_WALLS_AND_GROUND()) {
            if (queueItem.isGroundTile() && board.isOnBoard(wrapper.getTargetPoint(), queueItem)) {
                valid = true;
            } else if (queueItem.isWallTile() || queueItem.isWallDecoration()) {
                if (board.isValidWallPoint(wrapper.getTargetPoint())) {
                    valid = true;
                }
            }
        }

        if (valid) {
            //  items still in storage need no cash or favor points
            UserInfo userInfo = GameContext.instance().userInfo;
            int numberInStorage = BoardManager.instance().numberOfItemsInStorage(queueItemId);
            // Cash is checked before favor, so a user short of both sees only the cash dialog.
            // Having at least one of the item in storage skips both checks.
            if (queueItem != null &&
                    userInfo.cash < queueItem.getCostForAction(action) && numberInStorage == 0) {
                DialogManager.instance().showDialog(CallCenter.getGameActivity(), "dialogInsufficientCash");
            } else if (queueItem != null &&
                    userInfo.favorAmount < queueItem.getFavorCostForAction(action) && numberInStorage == 0) {
                DialogManager.instance().showDialog(CallCenter.getGameActivity(), "dialogInsufficientFP");
            } else {
                queue.enqueueWrapper(wrapper);
            }
        }
    }
	
    /**
     * Same as the four-argument form, with an empty info string.
     */
    public void addToQueueAction(int action, Vertex point, int queueItemId) {
        addToQueueAction(action, point, queueItemId, "");
    }

    public void setCachedPointForMarket(Vertex point)
    {
        cachedPointForMarket = Vertex.make(point);
    }

    /**
     * Setter and getter both pass the point through Vertex.make. marketReplayTouch calls this
     * getter once for each of its two point arguments.
     */
    public Vertex getCachedPointForMarket() {
        return Vertex.make(cachedPointForMarket);
    }
}
