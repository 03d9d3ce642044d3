/*
 * Carries out board actions chosen through an ActionWrapper and shows their gains or losses as
 * floating labels. performAction first records the user's cash, display experience, favors and
 * karma. If ActionTransitions accepts the wrapper, it switches on the numeric action code and
 * calls the matching BoardManager operation. Most branches then build label data from the
 * before/after differences. Finally it refreshes the view of the target cell and of any cell the
 * action produced. selectionHandler picks which handler singleton receives taps, and
 * playActionSound adds sounds for the two planting codes.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionManagerDelegate;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class FashionSelectionManager implements SelectionManagerDelegate
{
  private static FashionSelectionManager instance = null;
  
  /**
   * The shared instance is created lazily on the first call and reused afterwards; there is no
   * locking around the null check.
   */
  public static FashionSelectionManager instance()
  {
    if(instance == null)
      instance = new FashionSelectionManager();
    
    return instance;
  }
  
  /**
   * Plays a sound only for codes 2 and 7, and only when the wrapper's item id loads to a non-null
   * Item; every other code stays silent.
   */
  public void playActionSound(ActionWrapper wrapper)
  {
    Item item = Item.loadById(wrapper.itemId);
    
    if(item != null) {

    switch(wrapper.action)
    {
      case 2: // plant crop
        AppBase.instance().playSound("plant_crop");
        break;
      case 7: // plant decoration
        AppBase.instance().playSound("plant_decoration");
        break;
    }
    }
  }
  
  /**
   * The checks run in order, so the screenshot activity always gets no handler, and a foreign
   * board gets the foreign handler even when a fade flag is set. The order handler is used only on
   * the player's own board when either fade flag is on.
   */
  public SelectionHandlerDelegate selectionHandler()
  {
    if(AppBase.instance().currentActivity() instanceof ScreenShotActivity)
      return null;  
    else if(GameContext.instance().isCurrentBoardForeign()) {
      return FashionForeignSelectionHandler.instance();
    }
    else if(!CallCenter.getGameActivity().fadeAllButDisplays && !CallCenter.getGameActivity().fadeAllButRacks)
      return FashionSelectionHandler.instance();
    else
      return FashionOrderSelectionHandler.instance();
  }
  
  public void performAction(ActionWrapper wrapper)
  {    
    int action = wrapper.action;
    
    GameContext context = GameContext.instance();
    Vertex point = wrapper.getTargetPoint();
    
    // This is null when nothing occupies the target point, which the planting branch treats as
    // placing a new item.
    Cell cell = ActionTransitions.getTargetCellForWrapper(wrapper);
    Cell  newCell = null;
    
    UserInfo info = GameContext.instance().userInfo;
    // These snapshots must be taken before any BoardManager call, because the labels below show
    // the change each action made; for example, cash going from 500 to 450 is shown as -50.
    long oldCoins                   = info.cash;
    int oldExperience               = info.displayExperience;
    long oldFavors                  = info.favorAmount;
    long oldKarmaAmount             = info.karmaAmount;
    
    //Perform the action based on the transition that was decided.
    if (ActionTransitions.isValidAction(wrapper)) {
    
    AppConstants appConstants = context.appConstants;
    Item item = Item.loadById(wrapper.itemId);
    UserInfo user = context.userInfo;

    switch(action) {
      case 2: // plant crop
      case 7: // plant decoration
      {       
        // Placement goes to a new spot when the target is empty or when ground-tile or wall-item
        // placement mode is active, even if a cell is present; otherwise the existing cell is
        // updated in place.
        if ((cell == null)||CallCenter.getGameActivity().isPlacingGroundTile()||CallCenter.getGameActivity().isPlacingWallItems()) {
          if (item.isGroundTile()) {
            BoardManager.instance().replaceGround(wrapper.itemId, point);         
            CallCenter.getGameActivity().marketTabView.updateItemViews();
          } else if (item.isWallTile() || item.isWallDecoration()){
            // A positive x selects the X wall and a positive z selects the Z wall. When both are 0
            // or less, the item's rotation decides, with 0 meaning X. For example, point (3, 0, 0)
            // calls replaceWallX(itemId, 3).
            if(point.x > 0)
              BoardManager.instance().replaceWallX(wrapper.itemId, (int)point.x);
            else if(point.z > 0)
              BoardManager.instance().replaceWallZ(wrapper.itemId, (int)point.z);
            else if(wrapper.itemRotation == 0)
              BoardManager.instance().replaceWallX(wrapper.itemId, (int)point.x);
            else
              BoardManager.instance().replaceWallZ(wrapper.itemId, (int)point.z);
            
            CallCenter.getGameActivity().marketTabView.updateItemViews();
          } else {
            newCell = BoardManager.instance().addCell(point, wrapper.itemId);
          }
        } else {
          // newCell is set only if the update succeeds; the existing cell is refreshed at the end
          // either way.
          if (BoardManager.instance().updateCell(cell, wrapper.itemId)) {
            newCell = cell;
          }
        }    
        
        // The label list holds pairs of (amount, drawable id), so its size is always even. For
        // example, a cash drop of 20 adds -20 followed by label_cash.
        List<Long> array = new ArrayList<Long>();
        array.add(new Long(info.cash-oldCoins));
        array.add(new Long(com.belratix.fashion.R.drawable.label_cash));
        array.add(new Long(info.favorAmount-oldFavors));
        array.add(new Long(com.belratix.fashion.R.drawable.label_snobiness));
        array.add(new Long(info.displayExperience-oldExperience));
        array.add(new Long(com.belratix.fashion.R.drawable.label_experience));
        
        // The mastery pair is added only for code 2, not code 7, and only at or above the mastery
        // level when the item has mastery.
        if((action == 2) && (user.getLevel() >= appConstants.minimumLevelForItemMastery) && item.hasItemMastery()) {
          array.add(new Long(appConstants.masteryPointsForPlantingItem));
          array.add(new Long(com.belratix.fashion.R.drawable.label_mastery));
        }
        
        CallCenter.getGameActivity().showAnimatedLabel(array, point);

        if(CallCenter.getGameActivity().marketTabVisible()){
          CallCenter.getGameActivity().showAllMarketTabs();
        }

        break;
      }
      
      case 3: // harvest
      {
        int itemId;
        boolean success;
        
        // For factory cells the reward comes from the contract (secondary) item. Its id is read
        // before harvesting so the label uses the item that was harvested.
        if(cell.getItem().isFactory()) {
          itemId = cell.secondaryItemId;
          success = BoardManager.instance().harvestContractCell(cell);
        } else {
          itemId = cell.itemId;
          success = BoardManager.instance().harvestCell(cell);
        }
        
        if(success) {
          GameController.instance().setSelectedCell(null);
          
          List<Long> array = BoardManager.setupHarvestAnimationData(itemId, context.userInfo.cash-oldCoins, 
                                            context.userInfo.displayExperience-oldExperience, user.getLevel(), context.appConstants.masteryPointsForHarvestingItem);
          CallCenter.getGameActivity().showAnimatedLabel(array, point);
          
          // The target cell is looked up again after a successful harvest, so whatever now sits at
          // the point is refreshed as well as the old cell.
          newCell = ActionTransitions.getTargetCellForWrapper(wrapper);
          
          // Only non-factory harvests play the cash sound.
          if(!cell.getItem().isFactory())
            AppBase.instance().playSound("cash");
        } 
    
        break;
      }
      
      case 5: // start contract
      {
        if (cell != null) {
          item = Item.loadById(wrapper.itemId);
          
          if(BoardManager.instance().startContractCell(cell, item.id)) {
            newCell = cell;
            
            // If the contract has pre-preparation stages, the cell stays selected and confirm mode
            // 5 is suggested, so the next tap continues with it; otherwise the cell is deselected.
            if(cell.numberOfPrePrepStages() > 0) {
              GameController.instance().setSelectedCell(cell);
              ConfirmModel.instance().setAttachedCell(cell);
              ConfirmModel.instance().setSuggestedMode(5);
            } else
              GameController.instance().setSelectedCell(null);
            
            List<Long>array = new ArrayList<Long>();
            // The cash change here comes from the item's cost, negated, rather than from the
            // snapshot difference.
            array.add(-1L*item.cost);
            array.add(new Long(com.belratix.fashion.R.drawable.label_cash));
            
            if((user.getLevel() >= appConstants.minimumLevelForItemMastery) && item.hasItemMastery()) {
              array.add(new Long(appConstants.masteryPointsForPlantingItem));
              array.add(new Long(com.belratix.fashion.R.drawable.label_mastery));
            }
            
            CallCenter.getGameActivity().showAnimatedLabel(array, point);
          } 
        }
        break;
      }
      
      case 6: // prepare contract stage
      {
        // Preparation is attempted only when the cell holds a contract, shown by a non-zero
        // secondary item id.
        if (cell != null && cell.getSecondaryItem().id != 0) {
          
          List<StormHashMap> stages = cell.getSecondaryItem().preparationStages;
          UserInfo userInfo = context.userInfo;
          // The level is read before preparing, so the mastery choice below uses the level from
          // before any level-up the preparation causes.
          int oldLevel = userInfo.getLevel();
          
          if(BoardManager.instance().prepareContractCell(cell)) {
            
            // When the last stage is reached and fully complete, mode 3 (the harvest code) is
            // suggested. If instead the state has just reached the pre-preparation count, the
            // suggestion is cleared and the activity returns to mode 0.
            if(cell.getState() == stages.size() && cell.percentCompleted() == 1.0f){
              ConfirmModel.instance().setSuggestedMode(3);
            }
            else if(cell.numberOfPrePrepStages() == cell.getState()) {
              ConfirmModel.instance().removeSuggestion();
              CallCenter.getGameActivity().setMode(0);
            }
            
            // This uses integer division; for example, 10 experience over 3 stages gives 3 per
            // stage.
            int experienceGain = cell.getSecondaryItem().experience / cell.getSecondaryItem().preparationStages.size();      
            AppConstants c = context.appConstants;
            
            List<Long> array = new ArrayList<Long>();
            
            if(oldLevel < c.minimumLevelForItemMastery) {
              array.add(new Long(experienceGain));
              array.add(new Long(com.belratix.fashion.R.drawable.label_experience));
            } else {
              array.add(new Long(c.masteryPointsForPlantingItem));
              array.add(new Long(com.belratix.fashion.R.drawable.label_mastery));
              array.add(new Long(experienceGain));
              array.add(new Long(com.belratix.fashion.R.drawable.label_experience));
            }
            
            CallCenter.getGameActivity().showAnimatedLabel(array, point);
          }
          
        }
        break;
      }
      
      case 8: // clear contract
      {
        boolean success = false;
        if (cell != null) {
          success = BoardManager.instance().clearContractCell(cell);
        } else {
          // With no cell at the target, success depends on addCell at the point with item id 2
          // returning a cell.
          if(BoardManager.instance().addCell(point, 2) != null) {
            success = true;
          }
        }
        
        if(success) {
          GameController.instance().setSelectedCell(null);
          newCell = ActionTransitions.getTargetCellForWrapper(wrapper);
          CallCenter.getGameActivity().showAnimatedLabel(context.userInfo.cash-oldCoins, 0, 
            context.userInfo.displayExperience-oldExperience, 0, point);
        }
        break;
      }
      
      // Success is judged by unstore returning a non-null result.
      case 10: // unstore
        if (BoardManager.instance().unstore(point, wrapper.itemId) != null) {
          newCell =  ActionTransitions.getTargetCellForWrapper(wrapper);
          AppBase.instance().playSound("plant_decoration");
        }
        break;
      
      case 11: // fertilize
      {
        if (cell != null) {
          // The cost is read before fertilizing and shown negated in the second label slot.
          int cost = cell.getFertilizeCost();
          if (BoardManager.instance().fertilizeCell(cell)) {
            CallCenter.getGameActivity().showAnimatedLabel(0, -cost, 0, 0, point);
          }
        }
        break;
      }
      
      case 12: // water
        if(cell != null) {
          if(BoardManager.instance().waterCell(cell)) {
              // Cash and experience come from the fixed watering bonuses, not from the snapshots,
              // while karma is shown as the change since the snapshot.
              CallCenter.getGameActivity().showAnimatedLabel(context.appConstants.waterActionCashBonus, 0, 
                                                             context.appConstants.waterActionExpBonus, user.karmaAmount - oldKarmaAmount, -1, point);
              CallCenter.getGameActivity().updateWateringLabel();
              CallCenter.getGameActivity().updateKarmaBar();
              GameController.instance().setSelectedCell(null);
            
          }
        }
        break;
      }
    
      // Runs after any accepted action, whether or not the branch succeeded.
      if(TutorialParser.instance().isUserInTutorial()){
        TutorialParser.instance().updateTutorialUI();
      }
    }
    
    // These refreshes run even when the action was rejected, so the target cell is redrawn in
    // every case.
    if(newCell != null) {
      newCell.refreshView();
    }
    
    if(cell != null) {
      cell.refreshView();
    }
  }
}
