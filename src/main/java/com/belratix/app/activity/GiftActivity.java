/*
 * A gift picker that shows each gift with FoodGiftItemView. refresh fixes the category at 10 and
 * raises a negative subcategory to 0 before the base refresh runs. populateCurrentItemList orders
 * the gift entries by displayOrder, looks up each key in GameContext items, and keeps the items
 * that match the subcategory. setupCategories fills four tabs from giftCategories and then
 * highlights the tab for the current subcategory.
 */
package com.belratix.app.activity;

import android.view.View;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.activity.GiftActivityBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.FoodGiftItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

public class GiftActivity extends GiftActivityBase
{
	@Override
	public Class< ? extends View> getItemViewClass(Object object)
	{
		return FoodGiftItemView.class;
	}

	@Override
	public float getItemWidth()
	{
		return 130;
	}
	
	@Override
	public float getContentPaddingTop()
	{
		return 2;
	}

	@Override
	public float getContentPaddingLeft()
	{
		return 4;
	}
	
	
	@Override
	public float getHorizontalSpacing()
	{
		return 3;
	}

	@Override
	public void refresh()
	{
		currentCategory = 10;
		if(currentSubcategory < 0)
		{
			currentSubcategory = 0;
		}
		
		super.refresh();
	}

	@Override
	public void populateCurrentItemList(int category, int subcategory)
	{
		Collection<Map.Entry<String, GiftItem>> allItems = giftItems.entrySet();

		// Java cannot create a generic array directly, so a raw array of the right size is created
		// and then filled by toArray.
		Map.Entry<String, GiftItem>[] gifts = new Map.Entry[allItems.size()];
		gifts = allItems.toArray(gifts);

		// Arrays.sort on objects is stable, so gifts with equal displayOrder keep the map's
		// iteration order.
		Arrays.sort(gifts, new Comparator<Map.Entry<String, GiftItem>>()
					{
						@Override
						public int compare(Map.Entry<String, GiftItem> obj1, Map.Entry<String, GiftItem> obj2)
						{
							int a = obj1.getValue().displayOrder;
							int b = obj2.getValue().displayOrder;
							// An explicit three-way comparison is used instead of a - b, which
							// could overflow for extreme values.
							return a == b ? 0 : a < b ? -1 : 1;
						}
			});

		for (Map.Entry<String, GiftItem> giftItem : gifts)
		{
			Item item = GameContext.instance().items.get(giftItem.getKey());

			// Gift keys with no matching entry in items are skipped. Matching uses
			// item.subcategory, and 0 keeps every item.
			if (item != null)
			{
				if ((subcategory == 0) || (item.subcategory == subcategory))
				{
					currentItemList.add(item);
				}
			}
		}

	}

	public void setupCategories(int category)
	{
		// Only the first four entries are used; each one's string form must parse as an int, or
		// NumberFormatException is thrown. Slots past the end of the list get 0.
		ArrayList<Object> subcategories = GameContext.instance().giftCategories;
		
		int i,subcategoryImageNumber;
		for(i=1;i<=4;i++)
		{
			if(i-1<subcategories.size()){
				subcategoryImageNumber = Integer.parseInt(subcategories.get(i-1).toString());
			}
			else{
				subcategoryImageNumber = 0;
			}
			
			S8ImageButton button = null;
			// For example, category 10 with subcategory entry 5 gives "category10-5_button.png".
			String imagePath = String.format("category%d-%d_button.png", category, subcategoryImageNumber);
			if (i ==1)
				button = subcategory1Button;
			else if (i ==2)
				button = subcategory2Button;
			else if (i ==3)
				button = subcategory3Button;
			else if (i ==4)
				button = subcategory4Button;
				
				if(subcategoryImageNumber!=0)
				{
					// The tag is stored as an Integer so the highlight loop below can parse it. A
					// disabled tab keeps whatever tag it had before.
					button.setTag(new Integer(subcategoryImageNumber));
					button.setEnabled(true);
					button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath));
					// mutate() gives this button its own drawable state instead of sharing it with
					// other users of the same drawable.
					if(button.getDrawable()!=null)
						button.getDrawable().mutate();
				}
				else
				{
					button.setEnabled(false);
					button.setImageDrawable(null);
				}
		}
		
			
		//highlight the tab of the current subcategory
		ImageButton[] buttons = {subcategoryAllButton, subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button };
		for (int k = 0; k < buttons.length; k++)
		{
			// Every button, including the "All" button, must carry a tag whose string form parses
			// as an int. A null tag throws NullPointerException.
			if (Integer.parseInt(buttons[k].getTag().toString()) == currentSubcategory)
			{
				buttons[k].setBackgroundResource(R.drawable.selected_subcategory_tab_shape);
				buttons[k].setAlpha(255);
			}
			else
			{
				buttons[k].setBackgroundResource(0);
				buttons[k].setAlpha(127);
			}
		}
	}

}
