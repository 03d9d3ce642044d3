/*
 * Unlock dialog for a whole catalog, passing its items, name and catalog image URL plus the unlock
 * delegate to the shared unlock dialog.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.app.model.Catalog;
import com.belratix.dolphin.view.ItemUnlockedProtocol;
import com.belratix.dolphin.view.UnlockDialogView;

public class UnlockCatalogDialogView extends UnlockDialogView {
	public UnlockCatalogDialogView(Context context, Catalog catalog, ItemUnlockedProtocol unlockDelegate) {
		super(context, catalog.items(), catalog.name, CatalogItemView.catalogImageUrlWithFileName(catalog.imageName),
				unlockDelegate);
	}
}
