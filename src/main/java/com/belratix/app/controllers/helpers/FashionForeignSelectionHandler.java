/*
 * Handles board taps while another player's profile is loaded into the game context, where
 * watering (code 12) is the only supported action. tappedCell queues any valid action at once.
 * When no action is valid, it either records a 12 suggestion and the cell in the shared
 * ConfirmModel, or explains below level 10 why nothing happened. confirmTappedCell then acts on
 * that stored suggestion during the next tap and always clears it. Both paths require the foreign
 * profile to have water left.
 */
package com.belratix.app.controllers.helpers;

import android.content.res.Resources;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;

public class FashionForeignSelectionHandler implements SelectionHandlerDelegate {
    private static FashionForeignSelectionHandler instance = null;

    public static FashionForeignSelectionHandler instance() {
        if (null == instance) {
            instance = new FashionForeignSelectionHandler();
        }
        return instance;
    }

    /**
     * Only a pending suggestion of 12 does anything here. It queues action 12 at the tapped point
     * when the cell can be watered and the foreign profile still has water. The mode switches to
     * the suggestion even if nothing was queued. The result is always false.
     */
    public boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint) {
        GameActivity gvc = CallCenter.getGameActivity();

        if (ConfirmModel.instance().suggestedMode == 12) {
            if (cell.canWater()) {
                GameContext gcontext = GameContext.instance();
                if (gcontext.foreignProfileInfo != null) {
                    if (gcontext.foreignProfileInfo.water > 0) {
                        SelectionHelper.instance().addToQueueAction(12, point, gvc.getCurrentItemId());
                    }
                }
            }

            if (gvc.mode != ConfirmModel.instance().suggestedMode)
                gvc.setMode(ConfirmModel.instance().getSuggestedMode());
        }
        ConfirmModel.instance().removeSuggestion();

        return false;
    }

    public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap) {
        GameActivity gvc = CallCenter.getGameActivity();
        GameContext gcontext = GameContext.instance();

        // The action comes from ActionTransitions for the activity's current mode, and 0 means
        // nothing is valid at this point.
        final int action = ActionTransitions.actionAtPoint(point, gvc.mode);

        if (action == 0) {
            final int suggestedMode = ActionTransitions.suggestedModeAtPoint(point, gvc.mode);
            if (suggestedMode == 12) {
                if (gcontext.foreignProfileInfo != null) {
                    // With no water left, a 12 suggestion is dropped and the tap has no visible
                    // effect.
                    if (gcontext.foreignProfileInfo.water > 0) {
                        ConfirmModel.instance().setSuggestedMode(suggestedMode);
                        ConfirmModel.instance().setAttachedCell(cell);
                    }
                }

            }
            else if (gcontext.userInfo.getLevel() < 10) {
                // This branch reads foreignProfileInfo with the same null check used above.
                if (gcontext.foreignProfileInfo != null && gcontext.foreignProfileInfo.water > 0 && cell != null) {
                    // A cell that reports isWaterable gets the already-watered text. Otherwise the
                    // cannot-be-watered text appears only when the item itself canWater, so every
                    // other item gets no message.
                    if (cell.isWaterable()) {
                        //Show already watered notification
                        Resources res = AppBase.instance().getResources();
                        String already_watered_string_format = res.getString(R.string.error_already_watered);
                        // The resource is a format string that takes the item's name.
                        String alreadyWateredString = String.format(already_watered_string_format, cell.getItem().name);

                        CallCenter.getGameActivity().showInfoMessage(alreadyWateredString, 1, 2);
                    }
                    else {
                        if (cell.getItem().canWater()) {
                            //This item cannot be watered
                            Resources res = AppBase.instance().getResources();
                            String cannot_be_watered_format = res.getString(R.string.error_withered_item_cannot_be_watered);
                            String cannotBeWateredString = String.format(cannot_be_watered_format, cell.getItem().name);
                            
                            CallCenter.getGameActivity().showInfoMessage(cannotBeWateredString, 1, 2);
                        }
                    }
                }
            }
        }
        else {
            // A valid action skips the confirmation step and is queued with the current item id.
            SelectionHelper.instance().addToQueueAction(action, point, gvc.getCurrentItemId());
        }
    }

    public boolean isActionValidOnCell(final int action, final Cell cell) {
        // Every other action is rejected, so only watering can ever pass.
        if (action == 12)
            return BoardManager.instance().canWaterCell(cell);
        return false;
    }

    @Override
    public int suggestedModeAtPoint(Vertex coords, int mode) {
        // Suggests 12 only for an existing cell that can be watered, and 0 for empty points or any
        // other cell.
        Cell cell = Board.currentBoard().getCell(coords);

        if (cell != null) {
            if (cell.canWater())
                return 12;
        }
        return 0;
    }
}
