/*
 * Lets the player browse avatar items and put them on. refresh makes one button per tab and opens
 * the first tab. selectTab fills items with a null first cell followed by that category's items,
 * and this view serves as the adapter the scroll view reads its cells from. Wearing or removing an
 * item edits avatarDisplayView's ProfileAvatar directly, then avatarChanged redraws the doll and
 * the state of every cell. avatarDisplayView must be set before items are worn or checked.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ScrollView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.AvatarMarketTab;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The avatar shop of the avatar editor: one tab per GameContext.avatarMarketTabs entry, each
 * holding the avatar items of its category, worn at its body location. The first cell of a tab
 * takes off what is worn there. Wearing changes the doll in avatarDisplayView.
 */
public class AvatarMarketTabView extends RelativeLayout implements S8ScrollView.Adapter {
	public AvatarDisplayView avatarDisplayView;
	public ChangeAvatarDialogView parentView;

	protected LinearLayout tabButtons;
	protected S8ScrollView scrollView;
	protected AvatarMarketTab currentTab;
	protected List<Item> items = new ArrayList<Item>();

	public AvatarMarketTabView(Context context) {
		this(context, null);
	}

	public AvatarMarketTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.avatar_market_tab_view, this, true);
		tabButtons = (LinearLayout) findViewById(R.id.category_tabs);
		scrollView = (S8ScrollView) findViewById(R.id.items_scrollview);
	}

	/** Builds the tab buttons and shows the first tab. */
	public void refresh() {
		tabButtons.removeAllViews();
		// The loop variable is final, so each button's listener opens its own tab.
		for (final AvatarMarketTab tab : GameContext.instance().avatarMarketTabs) {
			Button button = new Button(getContext());
			button.setText(tab.name);
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AppBase.instance().playTapSound();
					selectTab(tab);
				}
			});
			tabButtons.addView(button);
		}
		// With no tabs, no tab is chosen and currentTab stays as it was.
		if (!GameContext.instance().avatarMarketTabs.isEmpty()) {
			selectTab(GameContext.instance().avatarMarketTabs.get(0));
		}
	}

	public void selectTab(AvatarMarketTab tab) {
		currentTab = tab;
		List<Object> list = new ArrayList<Object>();
		for (Item item : GameContext.instance().items.values()) {
			// Items with flag bit value 4 set are left out of every tab.
			if (item.category == tab.category && (item.flags & 4) == 0) {
				list.add(item);
			}
		}
		ItemBase.sortByDisplayOrder(list);
		items.clear();
		// The null first cell is the take-off cell, so item positions start at 1.
		items.add(null);
		for (Object item : list) {
			items.add((Item) item);
		}
		// Hands the new list to the scroll view, which reads it through the adapter methods below.
		scrollView.setAdapter(this, 0, 0);
	}

	/**
	 * Takes the first tab with the item's category and returns null when none matches.
	 */
	protected String locationOf(Item item) {
		for (AvatarMarketTab tab : GameContext.instance().avatarMarketTabs) {
			if (tab.category == item.category) {
				return tab.location;
			}
		}
		return null;
	}

	public boolean isItemSelected(Item item) {
		Integer worn = avatarDisplayView.getAvatar().items.get(locationOf(item));
		// The worn id is unboxed for the comparison, so the null check must come first.
		return worn != null && worn == item.id;
	}

	public void selectItem(Item item) {
		// put replaces whatever was worn at that location, so only one item is worn per location.
		avatarDisplayView.getAvatar().items.put(locationOf(item), item.id);
		avatarChanged();
	}

	public void deselectItem(Item item) {
		avatarDisplayView.getAvatar().items.remove(locationOf(item));
		avatarChanged();
	}

	/** Takes off what is worn at the current tab's location. */
	public void removeCurrentItem() {
		// A tab must have been chosen first, and currentTab is set only by selectTab.
		avatarDisplayView.getAvatar().items.remove(currentTab.location);
		avatarChanged();
	}

	protected void avatarChanged() {
		avatarDisplayView.refresh();
		// Every cell the scroll view holds is refreshed, since wearing one item can unmark
		// another.
		for (View view : scrollView.getItemViews()) {
			((AvatarItemView) view).refresh();
		}
	}

	public float getItemWidth() {
		return AvatarItemView.ITEM_WIDTH;
	}

	public float getItemHeight() {
		return AvatarItemView.ITEM_HEIGHT;
	}

	public float getHorizontalSpacing() {
		return 4;
	}

	public float getVerticalSpacing() {
		return 4;
	}

	public float getContentPaddingLeft() {
		return 0;
	}

	public float getContentPaddingRight() {
		return 0;
	}

	public float getContentPaddingTop() {
		return 0;
	}

	public float getContentPaddingBottom() {
		return 0;
	}

	/**
	 * With 3 items per row, this shows 6 cells per page.
	 */
	public int rowsPerPage() {
		return 2;
	}

	public int itemsPerRow() {
		return 3;
	}

	public int getNumberOfItems() {
		return items.size();
	}

	public Class<? extends View> getItemViewClass(int position) {
		return AvatarItemView.class;
	}

	/** The cell must know this view before its setup, which asks it what is worn. */
	public void setupView(int position, View view) {
		AvatarItemView itemView = (AvatarItemView) view;
		itemView.avatarMarketTabView = this;
		// setup may be given the null first cell.
		itemView.setup(items.get(position));
		itemView.adaptButtonEnabledState();
	}

	public S8ScrollView.FillingOrder getScrollViewFillingOrder() {
		return S8ScrollView.FillingOrder.RowFirst;
	}
}
