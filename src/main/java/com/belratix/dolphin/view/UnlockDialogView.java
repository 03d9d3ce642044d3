/*
 * Unlock offer for one item or a list of items. The constructor keeps only items above the
 * player's level that are still locked and have a favor price, and the label shows the sum of
 * their prices; with none left, the label and button are hidden. unlock checks the player's favor
 * points against that sum, then tries each item and tells the delegate about each one that
 * succeeded.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers to unlock items before their level for favor points: the price is the sum of the items
 * above the player's level that have an unlock price, and only those are unlocked. With too few
 * points the insufficient-points dialog shows instead.
 */
public class UnlockDialogView extends DialogView {
	private List<Item> items;
	private ItemUnlockedProtocol unlockDelegate;

	public UnlockDialogView(Context context, Item item, ItemUnlockedProtocol unlockDelegate) {
		// The single-item form wraps the item in a list and uses the item's own name and
		// thumbnail.
		this(context, listWithItem(item), item.name, ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath),
				unlockDelegate);
	}

	public UnlockDialogView(Context context, List<Item> items, String name, String imageUrl, ItemUnlockedProtocol unlockDelegate) {
		super(context);
		this.items = lockedForSale(items);
		this.unlockDelegate = unlockDelegate;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.unlock_dialog_view, this, true);

		((TextView) findViewById(R.id.name_label)).setText(name);
		((S8ImageView) findViewById(R.id.item_image_view)).setImageUrl(imageUrl);
		((TextView) findViewById(R.id.unlock_cost_label)).setText(String.format("Unlock now for %d %s", unlockCost(),
				getResources().getString(R.string.favor_points)));
		// The label text is still set, to a cost of 0, before it is hidden.
		if (this.items.isEmpty()) {
			findViewById(R.id.unlock_cost_label).setVisibility(View.GONE);
			findViewById(R.id.early_unlock_button).setVisibility(View.GONE);
		}
		findViewById(R.id.early_unlock_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unlock();
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private static List<Item> listWithItem(Item item) {
		List<Item> items = new ArrayList<Item>();
		items.add(item);
		return items;
	}

	private static List<Item> lockedForSale(List<Item> items) {
		int level = GameContext.instance().userInfo.getLevel();
		List<Item> locked = new ArrayList<Item>();
		for (Item item : items) {
			// At level 5, an item of minLevel 8 priced 3 stays; one of minLevel 5, one already
			// unlocked, or one priced 0 is dropped.
			if (item.minLevel > level && !item.isUnlocked() && item.unlockFp() > 0) {
				locked.add(item);
			}
		}
		return locked;
	}

	public static UnlockDialogView viewWithItem(Context context, Item item, ItemUnlockedProtocol unlockDelegate) {
		return new UnlockDialogView(context, item, unlockDelegate);
	}

	private int unlockCost() {
		int cost = 0;
		for (Item item : items) {
			if (!item.isUnlocked()) {
				// Checks isUnlocked again, so an item unlocked since construction no longer
				// counts.
				cost += item.unlockFp();
			}
		}
		return cost;
	}

	public void unlock() {
		dismiss();
		// The dialog closes in both outcomes; when points are short, nothing is unlocked and the
		// insufficient-FP dialog opens instead.
		if (GameContext.instance().userInfo.favorAmount < unlockCost()) {
			DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
			return;
		}
		for (Item item : items) {
			// tryUnlock runs for every item even without a delegate, and only successes are
			// reported.
			if (item.tryUnlock() && unlockDelegate != null) {
				unlockDelegate.itemWasUnlocked(item);
			}
		}
		// The header is refreshed once, after all items, so it reflects every unlock.
		CallCenter.getGameActivity().refreshHeader();
	}
}
