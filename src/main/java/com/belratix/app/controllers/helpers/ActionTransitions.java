/*
 * Decides whether a wrapped action can be applied at its target point, and which action a tap in a
 * given mode produces. actionAtPoint builds a wrapper from the mode's action, the tapped point and
 * the game activity's current item, orients wall decorations from the point's coordinates, and
 * then returns the action only if isValidAction accepts it, with 0 meaning no action.
 * isValidAction splits on the action code: codes 8 and 7 are judged by the kind of item, code 10
 * needs an empty target, and every other code needs an existing cell.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.helpers.ActionTransitionsBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ActionTransitions extends ActionTransitionsBase {
    
    /**
     * Check if the wrapped action is valid at its target point.
     * @param awa the action, item and target point to check
     * @return 'true' if the action can be applied, else 'false'
     */
    public static boolean isValidAction(ActionWrapper awa) {
        Cell targetCell = getTargetCellForWrapper(awa);

        if (awa.action == 8 || awa.action == 7) {
            Item item = Item.loadById(awa.itemId);
            // A non-null target cell gets the per-cell check only for items that are not ground
            // tiles, wall tiles or wall decorations. Those three kinds are always judged by
            // position below, even when the target is occupied.
            if (targetCell != null && (!item.isGroundTile()) && (!item.isWallTile()) && (!item.isWallDecoration()))
                return isActionValidOnCell(awa.action, targetCell);

            Board board = Board.currentBoard();
            Vertex coords = awa.getTargetPoint();
            if (item.isGroundTile()) {
                return board.isOnBoard(coords, item);
            }
            if (item.isWallTile() || item.isWallDecoration()) {
                // Wall items need a point on a wall and room on the wall type that the wrapper's
                // rotation maps to.
                int wallType = BoardManager.instance().wallTypeForItemRotation(awa.itemRotation);
                return board.isValidWallPoint(coords) && BoardManager.instance().canPlaceOnWall(coords, awa.itemId, wallType);
            }
            
            // Any other item reaches this only with no target cell, and is checked for room at the
            // target point.
            return BoardManager.instance().canAddCell(awa.getTargetPoint(), awa.itemId);
        }
        else if ((awa.action == 10)) {
            // Code 10 is rejected whenever the target is occupied. On an empty target the board
            // manager decides whether this item can be unstored there.
            return (targetCell != null) ? false : BoardManager.instance().canUnstore(awa.getTargetPoint(), awa.itemId);    
        }
        else if (targetCell == null)    // for all other actions
            return false;

        boolean valid = isActionValidOnCell(awa.action, targetCell);
        return valid;
    }
    
    static public int actionAtPoint(Vertex point, int mode) {
        final int action = getActionForMode(mode);

        // The wrapper and the item both come from the activity's current item id, so validity is
        // judged for the item the player has selected.
        ActionWrapper wrapper = ActionWrapper.wrapperWithAction(action, point, CallCenter.getGameActivity().getCurrentItemId());
        Item item = Item.loadById(CallCenter.getGameActivity().getCurrentItemId());
        if (item != null && item.isWallDecoration()) {
            // The intersection test must come first, because a point with both x and z at 0 would
            // otherwise take the z-only branch. For example, a point with x 3 and z 0 gets
            // rotation 0, and one with x 0 and z 5 gets rotation 1.
            if (point.x == 0 && point.z == 0) { 
                /* Wall Intersection */
                GameInputHandler fih = GameInputHandler.instance();
                CGPoint screenPoint = fih.currentlyProcessingScreenTouchPoint;
                wrapper.itemRotation = BoardManager.instance().getItemRotationForWallType(GameInputHandler.wallTypeForWallIntersectionAt(screenPoint));
            }
            else if (point.z == 0){
                /* Zero 'z' implies wall is along x axis. */
                wrapper.itemRotation = 0;
            }
            else if (point.x == 0) {
                /* Zero 'x' implies wall is along z axis. */
                wrapper.itemRotation = 1;
            }
        }
        return (!isValidAction(wrapper)) ? 0 : action;
    }
}
