/*
 * A market screen that lists Catalog entries in a grid of three per row, each drawn by a
 * CatalogItemView. populateCurrentItemList filters the catalogs in GameContext by subcategory and
 * sorts them by display order, and setupView binds each entry and makes this activity the view's
 * delegate. Choosing an entry passes the item id to itemSelectedDelegate and then asks to close,
 * which dismissed refuses while the tutorial runs. Between onResume and onPause the activity
 * listens for userInfo updates so the cash labels stay current.
 */
package com.belratix.app.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Catalog;
import com.belratix.app.model.Item;
import com.belratix.app.view.CatalogItemView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.ItemSelectedProtocol;

public class CatalogActivity extends MarketActivityBase implements PostGameDataUpdateDelegate
{
	/**
	 * *****************************************************************************************************
	 * State & Data
	 * *****************************************************************************************************
	 */
	public ItemSelectedProtocol itemSelectedDelegate;


	/**
	 * *****************************************************************************************************
	 * Constructors / Initializers
	 * *****************************************************************************************************
	 */


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * *****************************************************************************************************
	 * Custom Setters & Getters
	 * *****************************************************************************************************
	 */

	@Override
	public int getLayout()
	{
		return R.layout.catalog_activity;
	}

	/**
	 * The category argument is not read. A button is highlighted when its tag equals
	 * currentSubcategory as a decimal string: subcategory 2 matches tag "2". Every other button is
	 * dimmed.
	 */
	public void setupCategories(int category)
	{
		S8ImageButton[] buttons = {subcategoryAllButton, subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button};
		String currentSubcategoryStr = String.valueOf(currentSubcategory);

		for (int i = 0; i < buttons.length; i++)
		{
			S8ImageButton button = buttons[i];
			if (currentSubcategoryStr.equals(button.getTag()))
			{
				button.setBackgroundResource(R.drawable.selected_subcategory_tab_shape);
				// Alpha 255 is fully opaque; 127 is about half transparent.
				button.setAlpha(255);
			}
			else
			{
				button.setBackgroundResource(0);
				button.setAlpha(127);
			}
			
			// Index 0 is the "All" tab, so it keeps its image. Tabs 1 to 4 load images by
			// position; for example, i = 3 gives "catalog_category3_button.png".
			if(i > 0) {
				String imagePath = String.format("catalog_category%d_button.png", i);
				button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath));
			}
		}
	}


	/**
	 * Subcategory 0 keeps every catalog. Otherwise the filter compares catalog.category with the
	 * subcategory argument, and the category argument is not read. The method appends without
	 * clearing, so currentItemList must be emptied before each call, or entries repeat.
	 */
	@Override
	public void populateCurrentItemList(int category, int subcategory)
	{
		for (Object catalogObject : GameContext.instance().catalogs.values())
		{
			// The cast throws ClassCastException if the catalogs map holds anything other than a
			// Catalog.
			Catalog catalog = (Catalog) catalogObject;
			if (subcategory == 0 || catalog.category == subcategory)
			{
				currentItemList.add(catalog);
			}
		}

		Catalog.sortByDisplayOrder(currentItemList);

	}

	/**
	 * itemSelectedDelegate must be set before this runs, or the call throws NullPointerException.
	 * The delegate is told first; the screen then closes unless the tutorial is active.
	 */
	public void itemSelected(int itemId, boolean fromGiftOrLocked)
	{
		itemSelectedDelegate.itemSelected(itemId, fromGiftOrLocked);
		dismissed(null);
	}

	/**
	 * *****************************************************************************************************
	 * Abstract Methods: Populate a scroll view
	 * *****************************************************************************************************
	 */

	@Override
	public Class< ? extends View> getItemViewClass(Object model)
	{
		return CatalogItemView.class;
	}

	@Override
	public void setupView(int position, View view)
	{
		// This cast holds because getItemViewClass returns CatalogItemView for every model.
		CatalogItemView itemView = (CatalogItemView) view;
		itemView.setup(currentItemList.get(position));
		// Both delegates point to this activity, so the view can report selection and unlocking
		// back here.
		itemView.itemViewDelegate = this;
		itemView.itemUnlockedDelegate = this;
	}

	public void goToCashStore(View view)
	{
		// The cash store opens only when the level is at least 3, the user is not in the tutorial,
		// and cashStoreCategory is nonzero. In any other case the tap does nothing.
		if ((GameContext.instance().userInfo.getLevel() >= 3) && (!TutorialParser.instance().isUserInTutorial()))
		{
			AppConstants appConstants = GameContext.instance().appConstants;
			if (appConstants.cashStoreCategory != 0)
			{
				CashStoreView csView = new CashStoreView(this);
				csView.refresh();
				csView.show();
			}
		}
	}

	public void itemWasUnlocked(Item item)
	{
		// Each visible item view that implements Refreshable redraws, so lock states reflect the
		// unlock. After that the cash labels update.
		for (View view : scrollView.getItemViews())
		{
			if (view instanceof Refreshable)
			{
				((Refreshable) view).refresh();
			}
		}

		refreshCashAndFpLabel(null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registration here is paired with unregistering in onPause, so no userInfo callbacks
		// arrive while the screen is paused.
		GameController.instance().registerPostGameDataUpdateDelegate("userInfo", this);
	}

	@Override
	protected void onPause()
	{
		GameController.instance().unregisterPostGameDataUpdateDelegate("userInfo", this);
		super.onPause();
	}



	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The adapter is detached and scrollView is set to null after the base teardown. No code
		// may use scrollView once the activity is destroyed.
		scrollView.setAdapter(null, 0, 0);
		scrollView=null;
	}

	@Override
	public void finalize() throws Throwable
	{
		// The CallCenter entry for this class name is cleared only if it still holds this
		// activity's delegate. A delegate stored later by another instance is left in place.
		Object delegate = CallCenter.get(getClass().getSimpleName(), "itemSelectedDelegate");
		if (delegate == itemSelectedDelegate)
		{
			CallCenter.set(getClass().getSimpleName(), "itemSelectedDelegate", null);
		}
		itemSelectedDelegate = null;

		super.finalize();
	}

	/**
	 * *****************************************************************************************************
	 * Refresh
	 * *****************************************************************************************************
	 */
	public void refresh()
	{
		super.refresh();
	}

	@Override
	public float getItemWidth()
	{
		// Grid sizing: with width 130, spacing 4, left padding 8 and 3 per row, a row spans 8 + 3
		// × 130 + 2 × 4 = 406 units.
		return 130;
	}

	@Override
	public float getItemHeight()
	{
		return 175;
	}


	@Override
	public float getHorizontalSpacing()
	{
		return 4;
	}


	@Override
	public float getContentPaddingLeft()
	{
		return 8;
	}
	
	@Override
	public float getContentPaddingTop()
	{
		return 0;
	}

	@Override
	public int itemsPerRow()
	{
		return 3;
	}

	/**
	 * Any update to the registered userInfo field triggers this method; the field name is not
	 * checked.
	 */
	public void gameDataDidUpdate(String gameDataField)
	{
		refreshCashAndFpLabel(null);
	}
	
	@Override
	public void dismissed(View view)
	{
		// While the tutorial is active, closing is suppressed, and that includes goBack and
		// itemSelected.
		if(TutorialParser.instance().isUserInTutorial() == false)
		{
			super.dismissed(view);
		}
	}
	
	public void goBack(View view)
	{
		this.dismissed(view);
	}
}
