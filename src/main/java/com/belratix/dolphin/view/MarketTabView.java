/*
 * Drives the market bar. reload sets up the nine tab buttons from GameContext.marketTabs, fills
 * the items list with the selected category's items in display order, and hands this view to the
 * S8ScrollView as its adapter. The scroll view then asks for sizes, counts and cells through the
 * Adapter methods below. selectTab starts on page 0, while refresh keeps the current page. The
 * items list is shared between reload and the adapter callbacks, so it must be rebuilt before
 * setAdapter. TutorialParser is told of tab choices and of leaving, and decides which tabs can be
 * tapped.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ScrollView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.MarketTab;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.List;

/**
 * The market bar of the game screen: one tab per GameContext.marketTabs entry (image
 * "tab<category>.png"), a done button, and the items of the selected tab as MarketTabItemView
 * cells. Hidden items (flag 4) are listed only while some are in storage.
 */
public class MarketTabView extends RelativeLayout implements S8ScrollView.Adapter {
	/** Tab buttons 0 to 8, and the done button at 9. */
	public View[] buttons = new View[10];
	protected S8ScrollView scrollView;
	protected View factoryLimitOverlay;
	protected TextView factoryLimitLabel;
	/**
	 * An index into GameContext.marketTabs, not a category. It may point past the list, in which
	 * case no tab is selected and the item list stays empty.
	 */
	protected int selectedTab;
	/**
	 * Filled only with Item objects by reload, and read by the scroll view through
	 * getNumberOfItems and setupView.
	 */
	protected List<Object> items = new ArrayList<Object>();

	public MarketTabView(Context context) {
		this(context, null);
	}

	public MarketTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.market_tab_view, this, true);

		int[] ids = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7,
				R.id.button8, R.id.button9, R.id.button10 };
		// The loop index is copied into a final local so that each anonymous listener captures its
		// own button number.
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			buttons[i] = findViewById(ids[i]);
			buttons[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Index 9 is the done button, which plays its own tap sound inside
					// doneButtonPressed. Every other index is a tab.
					if (index == 9) {
						doneButtonPressed();
					} else {
						AppBase.instance().playTapSound();
						selectTab(index);
					}
				}
			});
		}
		scrollView = (S8ScrollView) findViewById(R.id.items_scrollview);
		scrollView.setHorizontalScrollBarEnabled(false);
		factoryLimitOverlay = findViewById(R.id.factory_limit_reached_overlay);
		factoryLimitLabel = (TextView) findViewById(R.id.factory_limit_reached_label);
	}

	protected MarketTab selectedMarketTab() {
		List<MarketTab> tabs = GameContext.instance().marketTabs;
		// Guards against both a missing tab list and an index beyond it. It returns null so
		// callers skip the category work.
		return (tabs != null && selectedTab < tabs.size()) ? tabs.get(selectedTab) : null;
	}

	/** Shows the items of the tab at this index of GameContext.marketTabs. */
	public void selectTab(int index) {
		selectedTab = index;
		MarketTab tab = selectedMarketTab();
		if (tab != null) {
			TutorialParser.instance().marketCategorySelected(tab.category);
		}
		// A newly chosen tab always opens on its first page.
		reload(0);
	}

	/** Leaves the market bar; the tutorial may hold it back (buttons[9] is disabled then). */
	protected void doneButtonPressed() {
		AppBase.instance().playTapSound();
		CallCenter.getGameActivity().hideMarketTabMode();
		TutorialParser.instance().marketModeExited();
	}

	/** Rebuilds the tabs and the selected tab's item list, staying on the current page. */
	public void refresh() {
		// The current page is clamped at zero, so reload is never given a negative page.
		reload(Math.max(scrollView.getCurrentPage(), 0));
	}

	protected void reload(int page) {
		List<MarketTab> tabs = GameContext.instance().marketTabs;
		int tabCount = (tabs == null) ? 0 : tabs.size();
		// Only the nine tab buttons are handled here, and buttons[9], the done button, is left
		// untouched. Tabs beyond the ninth get no button.
		for (int i = 0; i < 9; i++) {
			S8ImageButton button = (S8ImageButton) buttons[i];
			if (i < tabCount) {
				int category = tabs.get(i).category;
				button.setVisibility(View.VISIBLE);
				button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName("tab" + category + ".png"));
				// A tab the tutorial disallows stays visible but is disabled.
				button.setEnabled(TutorialParser.instance().categoryAllowed(category));
				button.setSelected(i == selectedTab);
				// The selected tab gets alpha 255, and the other tabs get 160.
				button.setAlpha(i == selectedTab ? 255 : 160);
			} else {
				button.setVisibility(View.GONE);
			}
		}

		// Cleared even when no tab is selected, so a stale category's items never remain listed.
		items.clear();
		MarketTab tab = selectedMarketTab();
		if (tab != null) {
			for (Item item : GameContext.instance().items.values()) {
				// An item is kept only if it has this tab's category, passes the market's
				// visibility test, and either lacks flag 4 or has some in storage. For example, a
				// flag-4 item with 0 in storage is left out, and with 2 in storage it is listed.
				if (item.category == tab.category && MarketActivityBase.staticIsItemVisible(item)
						&& ((item.flags & 4) == 0 || item.getNumInStorage() > 0)) {
					items.add(item);
				}
			}
			ItemBase.sortByDisplayOrder(items);
		}
		// The items list must be complete before this call, because the scroll view reads counts
		// and cells from this adapter.
		scrollView.setAdapter(this, page, 0);
		// Runs after the item list is rebuilt, because the overlay test reads that list.
		updateFactoryOverlay();
	}

	/** Refreshes the shown cells (storage counts, locks, prices). */
	public void updateItemViews() {
		// Updates the existing cells in place without a reload, so the page and scroll position
		// are kept.
		for (View view : scrollView.getItemViews()) {
			((MarketTabItemView) view).refresh();
		}
	}

	/** Runs four times a second while the bar is open, so the cells follow the player's balances. */
	public void updateInfoView() {
		updateItemViews();
	}

	/**
	 * Covers a tab of factories once the player has as many as the level allows, saying at which
	 * level the next one unlocks.
	 */
	public void updateFactoryOverlay() {
		boolean hasFactories = false;
		for (Object item : items) {
			// The |= keeps the flag set once any item qualifies, meaning a factory with favorCost
			// 0. The cast holds because reload only adds Item objects.
			hasFactories |= ((Item) item).isFactory() && ((Item) item).favorCost == 0;
		}
		if (hasFactories && BoardManager.instance().hasMaxFactories()) {
			int nextLevel = GameContext.instance().userInfo.nextFactoryIncreaseLevel();
			// A negative next level picks the "no more slots" string. Otherwise the
			// unlock-at-level string is formatted with the level, for example 12.
			String text = getResources().getString(nextLevel < 0 ? R.string.factory_limit_no_more_slots : R.string.factory_limit_unlocks_at_level);
			factoryLimitLabel.setText(String.format(text, nextLevel));
			factoryLimitOverlay.setVisibility(View.VISIBLE);
		} else {
			factoryLimitOverlay.setVisibility(View.INVISIBLE);
		}
	}

	public float getItemWidth() {
		return MarketTabItemView.ITEM_WIDTH;
	}

	public float getItemHeight() {
		return MarketTabItemView.ITEM_HEIGHT;
	}

	public float getHorizontalSpacing() {
		return 2;
	}

	public float getVerticalSpacing() {
		return 0;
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

	public int rowsPerPage() {
		return 1;
	}

	public int itemsPerRow() {
		// Six cells per row and one row per page give six cells on each page.
		return 6;
	}

	public int getNumberOfItems() {
		return items.size();
	}

	public Class<? extends View> getItemViewClass(int position) {
		return MarketTabItemView.class;
	}

	/**
	 * position indexes the items list that reload built. The cast matches getItemViewClass, which
	 * returns MarketTabItemView for every position.
	 */
	public void setupView(int position, View view) {
		((MarketTabItemView) view).setup(items.get(position));
	}

	public S8ScrollView.FillingOrder getScrollViewFillingOrder() {
		return S8ScrollView.FillingOrder.ColumnFirst;
	}
}
