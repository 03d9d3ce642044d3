/*
 * Handles board taps while an order slot view is selected, placing the slot's item onto a matching
 * display or rack. The selected view sits in the public currentOrderSlotView field. The caller
 * must set that field before a tap has any effect, and it is cleared after a successful harvest,
 * so each selection places at most once. Placement calls the board manager directly instead of the
 * action queue, so the confirm, validity and suggestion methods always return false or 0.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.R;
import com.belratix.app.activity.OrderSlotActivity;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.model.OrderSlot;
import com.belratix.app.view.OrderSlotView;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;
import java.util.List;

public class FashionOrderSelectionHandler implements SelectionHandlerDelegate {
    public OrderSlotView currentOrderSlotView;
    
    private static FashionOrderSelectionHandler instance = null;
    
    public static FashionOrderSelectionHandler instance() {
        if (null == instance) {
            instance = new FashionOrderSelectionHandler();
        }
        return instance;
    }
    
    public boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint) {
        return false;
    }

    public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap) {
        // A null cell, view or slot makes the tap a no-op.
        if (cell != null && currentOrderSlotView != null && currentOrderSlotView.orderSlot != null) {
            OrderSlot slot = currentOrderSlotView.orderSlot;
            
            Item item = slot.getItem();
            // Items that target displays only go on display cells, and items that target racks
            // only go on racks. Any other pairing is ignored without a message.
            if ((item.isTargetDisplay() && cell.getItem().isDisplay()) || (item.isTargetRack() && cell.getItem().isRack())) {
                S8Activity activity = AppBase.instance().currentActivity();
                
                // On success the view is rebuilt from the updated slot before being deselected.
                // Counters then refresh, and a sound matching the cell kind plays.
                if (BoardManager.instance().harvestOrderSlot(slot, cell)) {
                    currentOrderSlotView.setup(slot);
                    currentOrderSlotView = null;

                    activity.hideInfoMessage();
                    CallCenter.getGameActivity().refreshCounters();
                    if (cell.getItem().isDisplay()) {
                        AppBase.instance().playSound("put_on_display");
                    }
                    else {
                        AppBase.instance().playSound("put_on_rack");
                    }
                    
                    // Gift slots refresh the whole current activity, while other slots may show a
                    // mastery points label instead.
                    if (slot.isGiftOrderSlot()) {
                        activity.refresh();
                    }
                    else {
                        GameContext gc = GameContext.instance();
                        AppConstants appConstants = gc.appConstants;
                        // The label needs all three conditions: the user's level is at least the
                        // mastery minimum, the item has mastery, and the current activity is an
                        // OrderSlotActivity.
                        if ((gc.userInfo.getLevel() >= appConstants.minimumLevelForItemMastery) && (item.hasItemMastery())) {
                            if (activity instanceof OrderSlotActivity) {
                                List<Long> data = new ArrayList<Long>();
                                data.add(Long.valueOf(gc.appConstants.masteryPointsForHarvestingItem)); // mastery points
                                data.add(Long.valueOf(2130838360L));     // icon drawable id
                                ((OrderSlotActivity)activity).showAnimatedLabel(data, cell.getPoint());
                            } 
                        }
                    }
                }
                else if (cell.secondaryItemId == slot.itemId()) {
                    // A failed harvest shows the expired notice only when the cell's secondary
                    // item is this slot's item. Otherwise the tap has no effect.
                    activity.showInfoMessage(R.string.orderslot_detailed_notification_expired, 1, 3);
                }
            }
        }
    }
    
    /**
     * Always false, because this handler never routes placement through the action queue.
     */
    public boolean isActionValidOnCell(final int action, final Cell cell) {
        return false;
    }

    public int suggestedModeAtPoint(Vertex coords, int mode) {
        return 0;
    }

}
