/*
 * A market screen for placing items on the board. refreshForCategoryHelper switches category,
 * reloads the list and tabs, and for category 7 rebinds the grid only when the factory limit is
 * not reached. refresh hides the tutorial overlays, updates the cash labels, re-enables scrolling
 * outside single-item mode, and reloads the current category. itemSelected hands the item id to
 * the game activity, picks market or plant mode, tells the tutorial, and closes the screen.
 */
package com.belratix.app.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

import java.util.List;

public class MarketActivity extends MarketActivityBase
{

	@Override
	public float getContentPaddingLeft()
	{
		return 2;
	}
	
	@Override
	public float getContentPaddingTop()
	{
		return 1;
	}
	
	@Override
	public void refreshForCategoryHelper(int newCategory, int newSubcategory)
	{
		// The old subcategory is saved before being overwritten, because the slide direction below
		// is chosen from it.
		int previousSubcategory = currentSubcategory;
		currentCategory = newCategory;
		currentSubcategory = newSubcategory;

		CategorySlot categorySlot = CategorySlot.loadById(newCategory);
		setTitleImage(titleImageView, categorySlot);

		// The list is cleared because populateCurrentItemList appends.
		currentItemList.clear();

		populateCurrentItemList(newCategory, newSubcategory);
		setupCategories(newCategory);

		if (limitExceededOverlay != null)
		{
			limitExceededOverlay.setVisibility(View.INVISIBLE);
		}

		// Categories other than 7 skip the factory check because of short-circuit evaluation. In
		// category 7, when the limit is reached, the grid is not rebound and the overlay shown by
		// factoryLimitExceeded stays visible.
		if ((newCategory != 7) || (factoryLimitExceeded() == false))
		{
			int animation = 0;
			// A higher subcategory slides up, a lower one slides down, and an unchanged one uses
			// 0, which means no animation.
			if ( newSubcategory > previousSubcategory )
			{
				animation = R.anim.slide_up;
			}
			else if (newSubcategory < previousSubcategory)
			{
				animation = R.anim.slide_down_in;
			}
			scrollView.setAdapter(this, currentPage,animation);
		}
	}

	@Override
	public void setToCropCategory() {
		// Only the fields change here; nothing is redrawn until the next refresh.
		currentCategory = 3;
		currentSubcategory = 0;
		
		return;
	}
	
	@Override
	public void refresh()
	{
		// Nothing happens until viewIsReady is set.
		if(viewIsReady)
		{
			if (tutorialSlot1Unlocked != null)
			{
				tutorialSlot1Unlocked.setVisibility(View.INVISIBLE);
			}
	
			if (tutorialSlot3Unlocked != null)
			{
				tutorialSlot3Unlocked.setVisibility(View.INVISIBLE);
			}
	
			if (tutorialSlotContractUnlocked != null)
			{
				tutorialSlotContractUnlocked.setVisibility(View.INVISIBLE);
			}
	
			if (tutorialOverlay != null)
			{
				tutorialOverlay.setVisibility(View.INVISIBLE);
			}
	
			if (tutorialTopLevelView != null)
			{
				tutorialTopLevelView.setVisibility(View.INVISIBLE);
			}
	
			// update cash and favor labels
			UserInfo userInfo = GameContext.instance().userInfo;
	
			if (cashLabel != null)
				cashLabel.setText(String.valueOf(userInfo.cash));
			if (favorCashLabel != null)
				favorCashLabel.setText(String.valueOf(userInfo.favorAmount));
	
			// In single-item mode the tutorial arrow and view stay as they are, and scrolling is
			// not re-enabled.
			if (!TutorialParser.instance().isMarketInSingleItemMode())
			{
				if (tutorialArrow != null)
				{
					tutorialArrow.setVisibility(View.INVISIBLE);
				}
	
				if (tutorialView != null)
				{
					tutorialView.setVisibility(View.INVISIBLE);
				}
	
				scrollView.setEnabled(true);
			}
	
			refreshForCategory(currentCategory, currentSubcategory);
		}
	}

	//shows the limit overlay and returns true when the user has as many factories as allowed at their level
	protected boolean factoryLimitExceeded()
	{
		// Returns true, and shows the overlay if it exists, once the board holds as many factories
		// as allowed; the return value does not depend on whether the overlay exists.
		boolean shouldSwitchTab = false;

		StormHashMap factorySchedule = GameContext.instance().factorySchedule;
		int userLevel = GameContext.instance().userInfo.getLevel();

		int prevLevelStrive = 0;
		int nextLevelStrive = 999999;
		// Finds the largest schedule level not above the user's level and the smallest level above
		// it. For keys 1, 5 and 10 at user level 7, this gives prev 5 and next 10, and the limit
		// is read from key "5".
		for (String level : factorySchedule.keySet())
		{
			int levelStrive = Integer.parseInt(level);
			if ((levelStrive > prevLevelStrive) && (levelStrive <= userLevel))
			{
				prevLevelStrive = levelStrive;
			}
			else if ((levelStrive > userLevel) && (levelStrive < nextLevelStrive))
			{
				nextLevelStrive = levelStrive;
			}
		}

		int factoryCount = 0;
		int factoryLimit = factorySchedule.getInt(String.valueOf(prevLevelStrive));

		List<Cell> cells = GameContext.instance().board.getCells();
		// Counting stops once the limit is reached, since only that matters. A limit of 0 counts
		// as exceeded even with no factories.
		for (Cell c : cells)
		{
			if (c.getItem().isFactory())
			{
				factoryCount++;
				if (factoryCount >= factoryLimit)
				{
					break;
				}
			}
		}

		if (factoryCount >= factoryLimit)
		{
			if (limitExceededOverlay != null)
			{
				// 999999 means no higher level exists, so the no-more-slots text is used.
				// Otherwise the text is formatted with the next level, for example 10.
				String text = (nextLevelStrive == 999999) ? getResources().getString(R.string.factory_limit_no_more_slots)
						: getResources().getString(R.string.factory_limit_unlocks_at_level);
				limitExceededLabel.setText(String.format(text, nextLevelStrive));
				limitExceededOverlay.setVisibility(View.VISIBLE);
			}
			shouldSwitchTab = true;
		}
		else
		{
			if (limitExceededOverlay != null)
			{
				limitExceededOverlay.setVisibility(View.INVISIBLE);
			}
			shouldSwitchTab = false;
		}

		return shouldSwitchTab;
	}


	@Override
	public void itemSelected(int itemId, boolean lockedUnlockedBarn)
	{
		Item item = Item.loadById(itemId);

		// The purchase check runs before the selection is handed to the game activity.
		checkIfUserCanBuyItem(item, 1, true);

		//send onto controller, set mode
		CallCenter.getGameActivity().setCurrentItemId(itemId);

		// Opening from the action menu enters market mode and, outside the tutorial, shows a
		// placement hint. Any other entry point enters plant mode.
		if (fromActionMenu)
		{
			CallCenter.getGameActivity().setMarketMode();
			if (!TutorialParser.instance().isUserInTutorial())
			{
				CallCenter.getGameActivity().showInfoMessage("Tap on empty land to place", 0, 3);
			}
		}
		else
		{
			CallCenter.getGameActivity().setPlantMode();
		}

		// The tutorial is told about the pick after the mode has been set.
		if (TutorialParser.instance().isUserInTutorial())
		{

			TutorialParser.instance().marketSelectedItem(itemId);
			
		}

		// The game activity learns that the market closed before the screen is force-closed.
		CallCenter.getGameActivity().marketViewDidClose();
		forceClose();
		// The flag is reset to true, so the next selection defaults to market mode unless it is
		// set otherwise.
		fromActionMenu=true;
	}
}
