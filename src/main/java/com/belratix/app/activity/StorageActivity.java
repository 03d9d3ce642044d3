/*
 * Storage screen listing the stored items whose definitions are contracts, most recently stored
 * first, with fixed grid metrics. Picking a contract serves it from inventory, and picking any
 * other item hands it to the game activity for placement.
 */
package com.belratix.app.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.StorageActivityBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.MessageDialogView;

public class StorageActivity extends StorageActivityBase {
	
	@Override
	public float getItemWidth() {
		return 134;
	}
	
	@Override
	public float getItemHeight() {
		return 105;
	}
	
	@Override
    public int spacePerIndex() {
        return 2;
    }
	
	@Override
    public int leftMargin() {
    	return 2;
    }
	
	@Override
	public float getHorizontalSpacing() {
		return 3;
	}
	
	@Override
	public float getVerticalSpacing() {
		return 0;
	}
	
	@Override
	public float getContentPaddingLeft() {
		return 2;
	}
	
	@Override
	public float getContentPaddingRight() {
		return 0;
	}
	
	@Override
	public float getContentPaddingTop() {
		return 0;
	}
	
	@Override
	public float getContentPaddingBottom() {
		return 0;
	}
	
	@Override
	public void populateCurrentItemList(int category, int subcategory) {
		// Each stored UserItem is resolved to its Item definition. Entries with no definition or a
		// non-contract definition are skipped.
		for(UserItem userItem : GameContext.instance().storedItems().values()) {
			Item item = Item.loadById(userItem.itemId);
			if(item != null && item.isContract()) {
				currentItemList.add(userItem);
			}
		}
		
		// The list is ordered by when each item was last stored.
		UserItem.sortByLastStoredTime(currentItemList);
	}
	
	@Override
	public void itemSelected(int itemId, boolean fromCustomize) {
		// On another player's board, the game first returns to the user's own farm before acting.
		if(GameContext.instance().isCurrentBoardForeign()) {
			CallCenter.getGameActivity().gotoMyFarm(null);
		}
		
		Item item = Item.loadById(itemId);
		if(item.isContract()) {
			// If serving fails, the screen stays open and shows the no-counter error dialog.
			if(BoardManager.instance().serveItemFromInventory(itemId)) {
				finish(R.anim.slide_in_to_right, AppBase.menuSlideInSound);
			} else {
				MessageDialogView.getView(this, "header_failure.png", getResources().getString(R.string.error_no_counter), null, null, null).show();
			}
		} else {
			// A non-contract item switches the game activity to mode 9 with this item, shows
			// storage mode, then closes the screen.
			GameActivity activity = CallCenter.getGameActivity();
			activity.setCurrentItemId(itemId);
			activity.setMode(9);
			activity.showStorageMode();
			finish(R.anim.slide_down, AppBase.menuSlideInSound);
		}
	}
	
	public void goBack(View v) {
		AppBase.jumpToPage("MainMenuActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
	
	public void dismissed(View v) {
		finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}
	
}
