/*
 * Shows one catalog as a tappable button. setup must run first, since refresh and the tap handler
 * read the stored catalog. refresh sets the lock badge and, during the tutorial, disables every
 * catalog except the one the tutorial allows. A tap either opens the unlock dialog or passes the
 * catalog, the selection delegate and the back page to the subcatalog screen through CallCenter
 * before jumping there.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Catalog;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.ItemSelectedProtocol;
import com.belratix.dolphin.view.ItemUnlockedProtocol;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Catalog cell. A catalog is locked while one of its items is above the player's level and not
 * unlocked; a tap on a locked catalog offers to unlock it, on an open one it shows the catalog's
 * items (SubcatalogActivity), which report the chosen item to itemViewDelegate.
 */
public class CatalogItemView extends RelativeLayout implements Setupable, Refreshable {
	public ItemSelectedProtocol itemViewDelegate;
	public ItemUnlockedProtocol itemUnlockedDelegate;
	protected Catalog catalog;

	protected S8ImageButton itemButton;
	protected TextView nameLabel;
	protected View lockedView;

	public CatalogItemView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated into this view itself, so the child lookups below find the layout's views.
		inflater.inflate(R.layout.catalog_item_view, this, true);

		itemButton = (S8ImageButton) findViewById(R.id.item_button);
		nameLabel = (TextView) findViewById(R.id.name_label);
		lockedView = findViewById(R.id.locked_view);
		itemButton.setOnClickListener(new OnClickListener() {
			public void onClick(View sender) {
				itemButtonPressed();
			}
		});
	}

	/**
	 * The catalog images sit with the category images, e.g. "catalog_3.png".
	 */
	public static String catalogImageUrlWithFileName(String fileName) {
		return ImageUtilExtensions.itemCategoryImageUrlWithFileName(fileName);
	}

	public void setup(Object catalogObject) {
		catalog = (Catalog) catalogObject;
		itemButton.setImageUrl(catalogImageUrlWithFileName(catalog.imageName));
		nameLabel.setText(catalog.name);
		// Runs after catalog is assigned, because refresh reads catalog.id and its items.
		refresh();
	}

	public void refresh() {
		lockedView.setVisibility(isLocked() ? View.VISIBLE : View.INVISIBLE);
		// during the tutorial only the catalog it names can be opened
		boolean enabled = !TutorialParser.instance().isUserInTutorial() || TutorialParser.instance().enabledCatalogId() == catalog.id;
		itemButton.setEnabled(enabled);
		// Disabled buttons are drawn at half opacity (128 of 255).
		itemButton.setAlpha(enabled ? 255 : 128);
	}

	protected boolean isLocked() {
		int level = GameContext.instance().userInfo.getLevel();
		// Loads the items again on every call; a catalog with no loadable items is never locked.
		for (Item item : catalog.items()) {
			if (item.minLevel > level && !item.isUnlocked()) {
				return true;
			}
		}
		return false;
	}

	protected void itemButtonPressed() {
		AppBase.instance().playTapSound();
		if (isLocked()) {
			new UnlockCatalogDialogView(getContext(), catalog, itemUnlockedDelegate).show();
		} else {
			TutorialParser.instance().tappedOnCollection();
			// The values are set before the jump so the subcatalog screen can read them when it
			// opens; the back page returns to the catalog screen.
			CallCenter.set("SubcatalogActivity", "catalog", catalog);
			CallCenter.set("SubcatalogActivity", "orderItemDelegate", itemViewDelegate);
			CallCenter.set("SubcatalogActivity", "onBackPageName", "CatalogActivity");
			AppBase.jumpToPage("SubcatalogActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
		}
	}
}
