/*
 * Translates between game modes and actions and decides whether an action may be queued at a
 * point. Cell-level rules are left to the selection handler behind SelectionHelper's
 * managerDelegate. actionAtPoint and isValidAction build or inspect an ActionWrapper against the
 * current board and BoardManager. suggestedModeAtPoint consults ActionQueue, so a point already
 * busy with a non-prepare action gets no mode. playActionSound and performAction forward to the
 * manager delegate, and ActionQueueBase reaches them through ActionTransitions when it starts or
 * completes a wrapper.
 */
package com.belratix.dolphin.controllers.helpers;

import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ActionTransitionsBase {

	/**
	 * Mode and action numbers differ, so this is a lookup, not an identity: GameModePrepare (5)
	 * gives GameActionPrepare (6). Modes with no case, such as move, show actions and order slots,
	 * give 0, GameActionNone.
	 */
	public static int getActionForMode(int mode) {
	    int action = 0;

	    switch (mode) {
	    case GameMode.GameModeShowMarket:
	        action = GameMode.GameActionShowMarket;
	        break;
	    case GameMode.GameModeMarket:
	        action = GameMode.GameActionMarket;
	        break;
	    case GameMode.GameModeHarvest:
	        action = GameMode.GameActionHarvest;
	        break;

	    case GameMode.GameModeStorage:
	        action = GameMode.GameActionStorage;
	        break;

	    case GameMode.GameModeStartContract:
	        action = GameMode.GameActionStartContract;
	        break;
	    case GameMode.GameModePrepare:
	        action = GameMode.GameActionPrepare;
	        break;
	    case GameMode.GameModePutInWorld:
	        action = GameMode.GameActionPutInWorld;
	        break;
	    case GameMode.GameModeClear:
	        action = GameMode.GameActionClear;
	        break;

	    case GameMode.GameModeSell:
	        action = GameMode.GameActionSell;
	        break;

	    case GameMode.GameModeWater:
	        action = GameMode.GameActionWater;
	        break;
	    case GameMode.GameModeFertilize:
	        action = GameMode.GameActionFertilize;
	        break;
        case GameMode.GameModeFeed:
            action = GameMode.GameActionFeed;
            break;

        case GameMode.GameModeDoMission:
	        action = GameMode.GameActionDoMission;
            break;

        case GameMode.GameModeFight:
            action = GameMode.GameActionFight;
            break;

        case GameMode.GameModeUseService:
            action = GameMode.GameActionUseService;
            break;
	    }
	    return action;
	}
	/**
	 * Not the exact inverse of getActionForMode. Prepare and sell actions, among others, have no
	 * case and return GameModeNone.
	 */
	public static int getModeForAction(int action) {
	    int mode = GameMode.GameModeNone;
	    switch (action) {
	    case GameMode.GameActionShowMarket:
	        mode = GameMode.GameModeShowMarket;
	        break;
	    case GameMode.GameActionMarket:
	        mode = GameMode.GameModeMarket;
	        break;
        case GameMode.GameActionHarvest:
            mode = GameMode.GameModeHarvest;
            break;

	    case GameMode.GameActionStorage:
	        mode = GameMode.GameModeStorage;
	        break;

	    case GameMode.GameActionStartContract:
	        mode = GameMode.GameModeStartContract;
	        break;
	    case GameMode.GameActionPutInWorld:
	        mode = GameMode.GameModePutInWorld;
	        break;
        case GameMode.GameActionClear:
	        mode = GameMode.GameModeClear;
	        break;

        case GameMode.GameActionWater:
	        mode = GameMode.GameModeWater;
	        break;
        case GameMode.GameActionFertilize:
	        mode = GameMode.GameModeFertilize;
	        break;

        case GameMode.GameActionFeed:
	        mode = GameMode.GameModeFeed;
	        break;
        case GameMode.GameActionDoMission:
            mode = GameMode.GameModeDoMission;
            break;
        case GameMode.GameActionFight:
            mode = GameMode.GameModeFight;
            break;
        case GameMode.GameActionUseService:
            mode = GameMode.GameModeUseService;
            break;
	    }
	    return mode;
	}
	
	/**
	 * With no active handler, every action counts as invalid.
	 */
	public static boolean isActionValidOnCell(int action, Cell cell) {
		SelectionHandlerDelegate handler = SelectionHelper.instance().managerDelegate.selectionHandler();
	    if (handler != null) {
	        return handler.isActionValidOnCell(action, cell);
	    } else {
	        return false;
	    }
    }
	
	public static int suggestedModeAtPoint(Vertex point, int mode) {
	    int newMode = 0;
	    ActionQueue actionQueue = ActionQueue.instance();
	    // The check reads the action of the queue's head, not of the wrapper at this point. Any
	    // queued point whose head action is not prepare yields 0, GameModeNone.
	    if (actionQueue.isQueued(point) &&
	            actionQueue.getCurrentWrapper().action !=
	            	GameMode.GameActionPrepare) {
	            return 0;
	    }
	
	    // the active delegate decides the mode
	    SelectionHandlerDelegate handler = SelectionHelper.instance().managerDelegate.selectionHandler();
	    if (handler != null) {
	        newMode = handler.suggestedModeAtPoint(point, mode);
	    }
	
	    return newMode;
	}
	
	/**
	 * Maps the mode to its action and tests it with the currently selected item. An action that
	 * fails isValidAction becomes GameActionNone.
	 */
	public static int actionAtPoint(Vertex point, int mode) {
	    int action = getActionForMode(mode);
	    int targetItemId = CallCenter.getGameActivity().getCurrentItemId();
	    ActionWrapper wrapper = ActionWrapper.wrapperWithAction(action, point, targetItemId);
	    if (!ActionTransitions.isValidAction(wrapper)) {
	        action = GameMode.GameActionNone;
	    }

	    return action;
	}
	
	public static Cell getTargetCellForWrapper(ActionWrapper wrapper) {
		Board board = Board.currentBoard();
		Cell cell =
                board.targetCellAtPoint(wrapper.targetPoint, wrapper.itemId);
		return cell;
	}
	
	/**
	 * Clear and put-in-world on an empty point need canAddCell. On an occupied point they fall
	 * through to the handler check like other actions. Storage needs an empty point that
	 * canUnstore accepts. Every other action needs a cell at the point and the handler's approval.
	 */
	public static boolean isValidAction(ActionWrapper wrapper) {
	    Cell cell = getTargetCellForWrapper(wrapper);
	    if (wrapper.action == GameMode.GameActionClear ||
	        wrapper.action == GameMode.GameActionPutInWorld) {
			if(cell == null) {
				return BoardManager.instance().canAddCell(wrapper.targetPoint, wrapper.itemId);
			}
	    } else if (wrapper.action == GameMode.GameActionStorage) {
	        // unstoring needs an empty target point
	        if (cell != null) {
				return false;
			}
	        return BoardManager.instance().canUnstore(wrapper.targetPoint, wrapper.itemId);
	    }
	    if (cell == null) {
	        return false;
	    }
	
	    return isActionValidOnCell(wrapper.action, cell);
	}

	
	public static void playActionSound(ActionWrapper wrapper) {
		SelectionHelper.instance().managerDelegate.playActionSound(wrapper);
	}

	public static void performAction(ActionWrapper wrapper) {
		SelectionHelper.instance().managerDelegate.performAction(wrapper);
	}

}
