/*
 * Shows one avatar item in a market grid, or a "remove item" cell when the item is null. setup
 * stores the item and its thumbnail, and refresh derives the status badge and cost area from lock
 * state, inventory and whether avatarMarketTabView has the item selected. Tapping the thumbnail
 * toggles selection, opens an unlock dialog, or removes the current item; the purchase button
 * records a buy event, adjusts the user's currency and storage locally, and refreshes this cell,
 * the avatar display and the parent's currency counts. avatarMarketTabView must be set before
 * setup, since refresh and taps use it; dealloc clears it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class AvatarItemView extends RelativeLayout implements Setupable, Refreshable, ItemUnlockedProtocol
{
	/**
	 * Null means this cell removes the current item.
	 */
	public Item item;
	public AvatarMarketTabView avatarMarketTabView;
	
	private S8ImageButton itemButton;
	private S8ImageButton selectedItemButton;
	private TextView costLabel;
	private ImageView costImage;
	private View costView;
	private ImageView itemStatusImageView;
	
	public static final float ITEM_WIDTH = 100.0f; 
	public static final float ITEM_HEIGHT = 100.0f;
    
	public int getLayout()
	{
		return R.layout.avatar_item_view;
	}
	
	public AvatarItemView(Context context)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);

		itemButton = (S8ImageButton) findViewById(R.id.item_button);
		selectedItemButton = (S8ImageButton) findViewById(R.id.selected_item_button);
		costLabel = (TextView) findViewById(R.id.cost_label);
		costImage = (ImageView) findViewById(R.id.cost_image);
		ImageButton purchaseButton = (ImageButton) findViewById(R.id.purchase_button);

		purchaseButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View sender)
			{
				buyItem(sender);
			}
		});

		costView = findViewById(R.id.cost_view);
		itemStatusImageView = (ImageView) findViewById(R.id.item_status_image_view);

		OnClickListener l = new OnClickListener()
		{
			public void onClick(View sender)
			{
				tryOnItem(sender);
			}
		};

		itemButton.setOnClickListener(l);
		selectedItemButton.setOnClickListener(l);
	}
	
	/**
	 * Only for a non-null item is selectedItemButton given an image; the null cell sets just
	 * itemButton to the remove drawable.
	 */
	public void setup(Object item_)
	{
		item = (Item)item_;

		// Fill in the image for the item
		if (item_ != null)
		{
			itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
			selectedItemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));			
		}
		else
		{
			// Displays a "no item" image
			itemButton.setImageResource(R.drawable.avatar_button_remove_item);
		}
		
		refresh();
	}
	
    /**
     * A null item is always unlocked; otherwise reaching minLevel or the item's own unlock flag is
     * enough. Example: minLevel 5 at user level 5 unlocks.
     */
    private boolean isUnlocked()
    {
        GameContext gcontext = GameContext.instance();
        return item == null || item.minLevel <= gcontext.userInfo.getLevel() || item.isUnlocked();
    }

    private boolean isUnlockable()
    {
        // Only items with a positive unlockFp can be unlocked.
        return item != null && item.unlockFp() > 0;
    }
    
    /// util: can interact with
    @Override
    public boolean isEnabled()
    {
    	// The null cell is checked under category id 0; adaptButtonEnabledState uses this result.
    	return TutorialParser.instance().categoryAllowed(item != null ? item.id : 0) && (isUnlocked() || isUnlockable());
    }
    
	public void refresh()
	{
		// Free items and the null cell count as owned, so they never show a price.
		boolean isFreeItem = (item == null || (item.cost == 0 && item.favorCost == 0));
		boolean hasItemInInventory = isFreeItem || (item.getNumInStorage() > 0);
		boolean isWearingItem = (item != null) ? avatarMarketTabView.isItemSelected(item) : false;

		// Item status image
		itemStatusImageView.setVisibility(View.VISIBLE);
		// Order matters: the lock wins over prices, a coin price is checked before a gem price,
		// and the checkmark shows only for owned or free items.
		if (!isUnlocked())
		{
			// Show lock for locked items
			itemStatusImageView.setImageResource(R.drawable.thumbnail_lock);

		}
		else if (!hasItemInInventory && (item != null) && (item.cost > 0))
		{
			itemStatusImageView.setImageResource(R.drawable.factory_item_coins);
			costLabel.setText(StringUtil.stringWithAmount(item.cost));
			costImage.setImageResource(R.drawable.coins_xsmall);
		}
		else if (!hasItemInInventory && (item != null) && (item.favorCost > 0))
		{
			itemStatusImageView.setImageResource(R.drawable.factory_item_gems);
			costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
			costImage.setImageResource(R.drawable.gem_xsmall);
		}
		else if (isWearingItem)
		{
			// Show check indicator for current item
			itemStatusImageView.setImageResource(R.drawable.thumbnail_checkmark);
		}
		else
		{
			itemStatusImageView.setVisibility(View.INVISIBLE);
		}
		
		// Cost area
		costView.setVisibility(isWearingItem && !hasItemInInventory ? View.VISIBLE : View.INVISIBLE);
	}

	public void buyItem(View sender)
	{
		 if (MarketActivity.checkIfUserCanBuyItem(item, 1, true, getContext()))
		 {
			 GameContext gc = GameContext.instance();
			 
	         // Cash minus the cached delta is the effective balance; with cash 100, delta 30 and
	         // cost 80, 80 exceeds 70 and pending changes are flushed before the purchase is
	         // recorded.
	         if (item.cost > gc.userInfo.cash - BoardManager.instance().cachedCashDelta())
	         {
	             BoardManager.instance().flushCachedQuantityChanges();
	         }
	         ChangeEvent.BuyItem buy = new ChangeEvent.BuyItem();
	         buy.time = gc.now();
	         buy.itemId = item.id;
	         buy.quantity = 1;
	         gc.addChangeEvent(buy);
	        
	         UserInfo userInfo = gc.userInfo;
	         // Local totals change right after the event is queued, so the UI shows the purchase
	         // immediately.
	         userInfo.favorAmount -= item.favorCost;
	         userInfo.totalSpentFavorPoints += item.favorCost;
	         userInfo.cash -= item.cost;
	         userInfo.totalSpentCash += item.cost;
	         // The refresh below then sees the item through getNumInStorage.
	         BoardManager.instance().storeItem(item.id);
	         
	        // Play a sound effect to indicate the purchase
	         SoundEffect.play("cash");
	         
	        // Update UI

	         refresh();
	         avatarMarketTabView.avatarDisplayView.refresh();
	         avatarMarketTabView.parentView.updateCoinsAndFavorPoints();	         
		 }
	}
    
    public void dealloc()
    {
    	avatarMarketTabView = null;
    }
	
	public void tryOnItem(View sender)
	{
		// The tap sound plays even for a locked, non-unlockable item, where nothing else happens.
		playTapSound();
		
		if (item != null)
		{
			// Non-null item
			if (isUnlocked())
			{
				if (avatarMarketTabView.isItemSelected(item))
				{
					avatarMarketTabView.deselectItem(item);
				}
				else
				{
					avatarMarketTabView.selectItem(item);
				}
			}
			else if (isUnlockable())
			{
				// Passes this cell as the ItemUnlockedProtocol so itemWasUnlocked can update it.
				UnlockDialogView.viewWithItem(AppBase.instance().currentActivity(), item, this).show();
			}		
		}
		else
		{
			avatarMarketTabView.removeCurrentItem();
		}
	}

	private void playTapSound()
	{
		// Play sound effect
		AppBase.instance().playTapSound();
	}

	public void adaptButtonEnabledState()
	{
		// Setup enabled state
		boolean enabled = this.isEnabled();
		itemButton.setEnabled(enabled);
		// 127 draws the disabled button about half transparent.
		itemButton.setAlpha(enabled ? 255 : 127);		
	}

	@Override
	public void itemWasUnlocked(Item _item)
	{
		// Re-derives the badge and enabled state, then updates the parent's currency display.
		refresh();
		adaptButtonEnabledState();
		avatarMarketTabView.parentView.updateCoinsAndFavorPoints();
	}
}
