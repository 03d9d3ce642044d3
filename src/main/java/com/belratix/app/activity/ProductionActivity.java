/*
 * Sets up the production picker on top of ProductionActivityBase: it picks the view class for each
 * item, fixes the grid metrics, and fills and highlights the four subcategory buttons. refresh()
 * pins the category to 10, restores the scroll page and locks scrolling during the tutorial.
 * populateCurrentItemList trims the base list using the subcategory of factoryCell's item. Both
 * setupCategories and populateCurrentItemList read the button tags that setupCategories writes and
 * compare them with the shared currentSubcategory.
 */
package com.belratix.app.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Item;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProductionActivityBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.FactoryMasteryItemView;
import com.belratix.dolphin.view.MarketLockedItemView;

import java.util.ArrayList;
import java.util.Iterator;

public class ProductionActivity extends ProductionActivityBase {

    /**
     * Override to take the item's minimum level and item mastery into consideration
     */
    public Class<? extends View> getItemViewClass(Object item) {
    	// The cast assumes the base passes only Item objects.
    	Item i = (Item) item;
    	UserInfo userInfo = GameContext.instance().userInfo;
		// Level gating wins over mastery. With minLevel 12 and user level 10 the item shows as
		// locked even if it has mastery.
		if(i.minLevel > userInfo.getLevel()) {
			return MarketLockedItemView.class;
		} else if((userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForItemMastery) && i.hasItemMastery()) {
			return FactoryMasteryItemView.class;
		} else {
			return getDefaultItemViewClass();
		}
    }
    
    //override to not have a Title Image. 
    public void setTitleImage(S8ImageView titleTextView, CategorySlot category) {
    }
    
    @Override
    public float getItemWidth() {
    	return 133;
    }
    
    @Override
    public float getContentPaddingTop() {
    	return 2;
    }

    @Override
    public float getContentPaddingLeft() {
    	return 3;
    }
    
    @Override
    public float getContentPaddingRight() {
    	return 0;
    }

    @Override
    public float getHorizontalSpacing() {
    	return 4.0f;
    }
    
	public void dismissed() {
        // The selected cell is cleared before the base dismissal runs.
        GameController.instance().setSelectedCell(null);
		super.dismissed(null);
    }
	
	@Override
	public void refresh() {
		// The base refresh always sees category 10, whatever was shown before.
		currentCategory = 10;
		
		// The page is captured before super.refresh() so it can be restored afterwards. A negative
		// subcategory marks a first showing, so the view resets to "All" and page 0.
		int lastPage = pageControl.getCurrentPage();
		if (currentSubcategory<0){
			currentSubcategory = 0; //ALL By default
			lastPage = 0;
		}
		super.refresh();
		tutorialView = findViewById(R.id.tutorial_cookbook_overlay);
		if (tutorialView!=null) {
			tutorialView.setVisibility(TutorialParser.instance().shouldShowMarketOverlayForCategoryId(currentCategory)? View.VISIBLE : View.INVISIBLE);
		}
		// Jumps to the page without animation.
		scrollView.scrollToPage(lastPage, false);
		// While the user is in the tutorial, the scroll view and both arrows stay disabled.
		scrollView.setEnabled(!TutorialParser.instance().isUserInTutorial());
		leftScrollArrow.setEnabled(!TutorialParser.instance().isUserInTutorial());
		rightScrollArrow.setEnabled(!TutorialParser.instance().isUserInTutorial());
	}
	
	@Override
	public void setupCategories(int catId) {
		if (AppBase.BAKERY_STORY()){
			ArrayList<Object> unlockedCategories = GameContext.instance().contractCategories;
			String imagePath;
			// Slots 1 to 4 take the first four contract category ids in order. A missing entry
			// leaves subcatId at 0, which disables the button and clears its image.
			for (int i = 1; i<= 4; i++) {
				int subcatId = 0;
				if (i-1< unlockedCategories.size()){
					subcatId = Integer.parseInt(unlockedCategories.get(i-1).toString());		
				}
				Item factoryItem = factoryCell.getItem();
				if(factoryItem.isFactory()){
					// For a factory, the image number joins the factory subcategory and the slot
					// id. With catId 10, subcategory 3 and subcatId 2 this gives
					// "category10-32_button.png".
					imagePath = String.format("category%d-%d_button.png",catId,factoryItem.subcategory*10 + subcatId);
				}else{
					imagePath = String.format("category%d-%d_button.png",catId,subcatId);
				}
				S8ImageButton btn = null;
				if (i == 1){
					btn = subcategory1Button;
				}else if (i == 2){
					btn = subcategory2Button;
				}else if (i == 3){
					btn = subcategory3Button;
				}else if (i == 4){
					btn = subcategory4Button;
				}
				if (subcatId != 0){
					// The tag carries the subcategory id that the highlight loops compare with
					// currentSubcategory.
					btn.setTag(new Integer(subcatId));
					btn.setEnabled(true);
					btn.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath));
					if (btn.getDrawable() != null){
						// mutate() stops later drawable changes from reaching other users of the
						// same drawable state.
						btn.getDrawable().mutate();
					}
				}else{
					btn.setEnabled(false);
					btn.setImageDrawable(null);
				}
			}			
		}else{
			super.setupCategories(catId);
		}
		
		// Highlighting requires every one of these buttons to carry a tag that parses as an int.
		// The match with currentSubcategory is fully opaque, and every other button is transparent
		// at alpha 128.
		ImageButton subcategoryButtons[] = new ImageButton[] { 
				subcategoryAllButton, 
				subcategory1Button, 
				subcategory2Button,
				subcategory3Button, 
				subcategory4Button 
		};
		if (AppBase.BAKERY_STORY()){
			for(int i=0; i<5; i++) {
				if(Integer.parseInt(subcategoryButtons[i].getTag().toString())==currentSubcategory){
					// Under BAKERY_STORY() the highlight colour is a light pink; otherwise it is
					// white.
					subcategoryButtons[i].setBackgroundColor(Color.argb(255, 255, 186, 176));
					subcategoryButtons[i].setAlpha(255);
				}
				else {
					subcategoryButtons[i].setBackgroundColor(Color.TRANSPARENT);
					subcategoryButtons[i].setAlpha(128);
				}
			}
		}else{
			for(int i=0; i<5; i++) {
				if(Integer.parseInt(subcategoryButtons[i].getTag().toString())==currentSubcategory){
					subcategoryButtons[i].setBackgroundColor(Color.WHITE);
					subcategoryButtons[i].setAlpha(255);
				}
				else {
					subcategoryButtons[i].setBackgroundColor(Color.TRANSPARENT);
					subcategoryButtons[i].setAlpha(128);
				}
			}			
		}
	}
	
	@Override
	public void populateCurrentItemList(int category, int subcategory) {
		super.populateCurrentItemList(category, subcategory);
		Item factoryItem = factoryCell.getItem();
		Iterator<Object> it = currentItemList.iterator();
		while(it.hasNext()) {
			Item item = (Item) it.next();
			// Items with no requirement (0) are kept. Items tied to another factory are dropped:
			// with factory subcategory 3, requirement 3 stays and requirement 5 is removed.
			if(item.requirementItemId != 0 && 
			   item.requirementItemId != factoryItem.subcategory) {
				// Removing through the iterator avoids a ConcurrentModificationException during
				// the loop.
				it.remove();
			}
		}
		
		// The highlight is reapplied here so that a subcategory change updates the buttons even
		// without setupCategories.
		ImageButton subcategoryButtons[] = new ImageButton[] { 
				subcategoryAllButton, 
				subcategory1Button, 
				subcategory2Button,
				subcategory3Button, 
				subcategory4Button 
		};
		if (AppBase.BAKERY_STORY()){
			for(int i=0; i<5; i++) {
				if(Integer.parseInt(subcategoryButtons[i].getTag().toString())==currentSubcategory){
					subcategoryButtons[i].setBackgroundColor(Color.argb(255, 255, 186, 176));
					subcategoryButtons[i].setAlpha(255);
				}
				else {
					subcategoryButtons[i].setBackgroundColor(Color.TRANSPARENT);
					subcategoryButtons[i].setAlpha(128);
				}
			}
		}else{
			for(int i=0; i<5; i++) {
				if(Integer.parseInt(subcategoryButtons[i].getTag().toString())==currentSubcategory){
					subcategoryButtons[i].setBackgroundColor(Color.WHITE);
					subcategoryButtons[i].setAlpha(255);
				}
				else {
					subcategoryButtons[i].setBackgroundColor(Color.TRANSPARENT);
					subcategoryButtons[i].setAlpha(128);
				}
			}			
		}

	}
	
	public void goToCashStore(View v) {
		// The cash store opens only at level 3 or above, outside the tutorial, and when a cash
		// store category is configured; otherwise the tap does nothing.
		if(GameContext.instance().userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial()) {
			AppConstants appConstants = GameContext.instance().appConstants;
			if (appConstants.cashStoreCategory != 0){
				CashStoreView csv = new CashStoreView(this);
				csv.refresh();
				csv.show();
			}
		}
	}

	@Override
    public void onBackPressed(){
        // ViewUtil gets the first chance to consume the back press; only when it doesn't does the
        // screen dismiss.
        if(!ViewUtil.handleBackPressed()){
            dismissed(null);
        }        
    }
}
