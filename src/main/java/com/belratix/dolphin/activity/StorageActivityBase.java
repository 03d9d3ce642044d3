/*
 * Lists the player's stored items in a two-row grid, read from GameContext's storedItems map and
 * ordered by lastStoredTime. refresh() checks whether the "storedItems" key is still within
 * storedItemTimeout. If it is not, hardRefresh clears the cached map, shows the processing
 * indicator and asks StormApi for a new copy; the reply runs super.refresh() again and hides the
 * indicator. Picking an item either shows an info dialog (category 22) or hands the item to the
 * game activity's storage mode and closes this screen.
 */
package com.belratix.dolphin.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.StorageItemView;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class StorageActivityBase extends MarketActivity {

	/****************************************************************/
	/** GridView Delegate **************************************************/
	/****************************************************************/

	public float getItemWidth() {
		return 140;
	}

	public float getItemHeight() {
		return 120;
	}

	/**
	 * The item is not inspected, so every cell uses the same view class; a subclass changes it by
	 * overriding getDefaultItemViewClass.
	 */
	public Class<? extends View> getItemViewClass(Object item) {

		return getDefaultItemViewClass();
	}

	protected Class<? extends View> getDefaultItemViewClass() {
		return StorageItemView.class;
	}

	/****************************************************************/
	/** View Refreshing **************************************************/
	/****************************************************************/

	@Override
	public int getLayout() {
		return R.layout.storage_activity;
	}

	@Override
	public void dismissed(final View sender) {

		finish(R.anim.slide_in_to_right, AppBase.menuSlideInSound);
	}

	/**
	 * Left empty, so this screen sets no category title image.
	 */
	@Override
	public void setTitleImage(S8ImageView titleImage, CategorySlot category) {
		return;

	}

	@Override
	public void populateCurrentItemList(int start, int end) {
		// start and end are ignored: every stored item is appended, and the list is not cleared
		// here.
		Collection<UserItem> userItems = GameContext.instance().storedItems()
				.values();

		for (UserItem item : userItems) {
			this.currentItemList.add(item);
		}

		// Sorts ascending by lastStoredTime, oldest first: times 100 and 250 give 100 - 250 =
		// -150, so 100 comes first. Non-UserItem entries compare equal, so the stable sort keeps
		// their relative order.
		Collections.sort(this.currentItemList, new Comparator<Object>() {

			public int compare(Object object1, Object obect2) {
				if (object1 instanceof UserItem && obect2 instanceof UserItem) {
					int result = ((UserItem) object1).lastStoredTime
							- ((UserItem) obect2).lastStoredTime;
					return result;

				} else {
					return 0;
				}
			}

		});

	}

	@Override
	public void refreshForCategory(int itemCategoryType,
			int itemCategoryFilter) {
		this.refreshForCategoryHelper(itemCategoryType, itemCategoryFilter);
	}

	@Override
	public int rowsPerPage() {
		return 2;

	}

	public int spacePerIndex() {
		return 0;
	}

	public int leftMargin() {
		return 9;
	}

	/****************************************************************/
	/** Item Selection Handling **************************************/
	/****************************************************************/

	/**
	 * user pushes an item of this menu.
	 */
	@Override
	public void itemSelected(int item, boolean touchUpInside) {
		GameActivity activity = CallCenter.getGameActivity();
		Item itemInfo = Item.loadById(item);

		// Category 22 items are not sent to the board; the player only gets the constructable part
		// message.
		if (itemInfo.category == 22) {

			MessageDialogView
					.getViewWithSuccessMessage(
							this,
							this.getResources().getString(
									R.string.constructable_part_info)).show();
		} else {
			// Switches to the player's own farm first when a foreign board is showing.
			if (GameContext.instance().isCurrentBoardForeign()) {
				activity.gotoMyFarm(null);
			}
			// The item id is set before the activity enters mode 9 and storage mode, and only then
			// does this screen close.
			activity.setCurrentItemId(item);
			activity.setMode(9);
			activity.showStorageMode();
			this.dismissed(null);
		}
	}

	/**
	 * The cached map is cleared before the request goes out; the processing indicator stays on
	 * until refreshFromServerCallResult runs.
	 */
	void hardRefresh() {

		// force refresh of storedItems
		GameContext.instance().setStoredItems(null);
		ViewUtil.setProcessing(true);

		StormApi.instance().storedItems(new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				StorageActivityBase.this
						.refreshFromServerCallResult(callResult);
			}
		});
	}

	@Override
	public void refresh() {
		// A refetch happens only when the key is older than storedItemTimeout. super.refresh()
		// still runs at once with whatever is cached, and again when the server replies.
		if (!GameContext.instance().isKeyValid("storedItems",
				GameContext.instance().appConstants.storedItemTimeout)) {
			this.hardRefresh();
		}
		super.refresh();
	}

	void refreshFromServerCallResult(StormHashMap result) {
		super.refresh();
		ViewUtil.setProcessing(false);
	}

	/**
	 * Drops the timestamp of the "storedItems" key that refresh() passes to isKeyValid, so the
	 * freshness check no longer rests on the earlier fetch time.
	 */
	void dirtyStorage() {
		GameContext.instance().removeTimestampForKey("storedItems");
	}

}
