/*
 * Shows the parts that a placed constructable item still lacks and acts on them. The cell comes in
 * through CallCenter under the key "cell", which GameActivityBase sets before jumping here, and
 * refresh does nothing while it is null. Each onResume rebuilds the part rows from
 * BoardManager.missingParts, so coming back from the part request screen shows the current state.
 * buyAllParts is static and works on whichever activity is current: it prices the parts in gems,
 * queues a change event, deducts the gems, stores the parts and refreshes what is on screen.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.MessageDialogView;

/**
 * A placed item that is built from parts: lists the parts still missing (each can be asked from
 * neighbours), buys them all with gems, and builds the item once every part is stored.
 */
public class ConstructableActivity extends S8Activity {
	/**
	 * The board cell being built; build and buyAll use it without a null check, so it must be set
	 * before either button is used.
	 */
	public Cell cell;

	protected TextView nameLabel;
	protected ViewGroup partsView;
	protected View buildButton;
	protected View buyAllButton;

	@Override
	protected void onCreate() {
		setContentView(R.layout.constructable_activity);
		nameLabel = (TextView) findViewById(R.id.name_label);
		partsView = (ViewGroup) findViewById(R.id.items_layout);
		buildButton = findViewById(R.id.build_button);
		buyAllButton = findViewById(R.id.buy_all_button);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume drops parts that were gained while another screen was open.
		refresh();
	}

	@Override
	public void refresh() {
		if (cell == null) {
			return;
		}
		Item item = cell.getItem();
		nameLabel.setText(getString(R.string.constructable_info_message, item.name));

		// Rows are recreated from scratch on every refresh, so the old ones are removed first to
		// avoid duplicates.
		partsView.removeAllViews();
		// Maps each part item id, as a string, to a dictionary read for "quantity" and "name".
		StormHashMap missingParts = BoardManager.instance().missingParts(cell.itemId);
		for (String partId : missingParts.keySet()) {
			// Parsed into a final local so that the ask button's listener sends this row's part
			// id.
			final int id = Integer.parseInt(partId);
			StormHashMap part = missingParts.getDictionary(partId);

			LinearLayout row = new LinearLayout(this);
			TextView label = new TextView(this);
			label.setText(getString(R.string.constructable_missing_part, part.getInt("quantity"), part.getString("name")));
			row.addView(label);
			Button askButton = new Button(this);
			askButton.setText(R.string.constructable_ask_friends);
			askButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					askFriends(id);
				}
			});
			row.addView(askButton);
			partsView.addView(row);
		}
		// Build is enabled only when BoardManager allows it, and Buy all only while at least one
		// part is missing.
		buildButton.setEnabled(BoardManager.instance().canBuildConstructable(cell));
		buyAllButton.setEnabled(!missingParts.isEmpty());
	}

	protected void askFriends(int partItemId) {
		CallCenter.set("PartRequestActivity", "itemId", partItemId);
		// The request screen is told to return here when it closes.
		CallCenter.set("PartRequestActivity", "onClosePageName", "ConstructableActivity");
		Intent intent = CallCenter.getActivityIntent(this, "PartRequestActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	public void build(View sender) {
		// The view refresh and the close happen only when the build succeeds; on failure the
		// screen stays open.
		if (BoardManager.instance().buildConstructable(cell)) {
			cell.refreshView();
			dismissed(sender);
		}
	}

	public void buyAll(View sender) {
		buyAllParts(cell.itemId);
	}

	public void dismissed(View sender) {
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
	}

	/**
	 * Buys every missing part of the item for their gem price and puts them into storage.
	 */
	public static void buyAllParts(int itemId) {
		StormHashMap missingParts = BoardManager.instance().missingParts(itemId);
		int cost = 0;
		for (String partId : missingParts.keySet()) {
			// The cost is each part's favorCost times its missing quantity, summed. Two of a 5-gem
			// part plus one 12-gem part cost 22.
			cost += Item.loadById(Integer.parseInt(partId)).favorCost * missingParts.getDictionary(partId).getInt("quantity");
		}

		S8Activity activity = AppBase.instance().currentActivity();
		UserInfo userInfo = GameContext.instance().userInfo;
		// Only a cost above the balance is refused; with exactly enough gems the purchase goes
		// through and leaves zero.
		if (cost > userInfo.favorAmount) {
			MessageDialogView.getViewWithFailureMessage(activity,
					activity.getString(R.string.constructable_buy_all_not_enough_gems)).show();
			return;
		}

		// The event is queued before the local balance and storage change, and carries only the
		// time and the item id.
		ChangeEvent.BuyAllConstructableParts event = new ChangeEvent.BuyAllConstructableParts();
		event.time = GameContext.instance().now();
		event.itemId = itemId;
		GameContext.instance().addChangeEvent(event);

		// Gems spent are also added to the lifetime total.
		userInfo.favorAmount -= cost;
		userInfo.totalSpentFavorPoints += cost;
		for (String partId : missingParts.keySet()) {
			// Each part is stored in the same quantity that was priced.
			BoardManager.instance().storeItem(Integer.parseInt(partId), missingParts.getDictionary(partId).getInt("quantity"));
		}

		CallCenter.getGameActivity().refreshHeader();
		// The current activity, which may be this screen, is refreshed so its rows and buttons
		// match the new storage.
		if (activity instanceof Refreshable) {
			((Refreshable) activity).refresh();
		}
	}
}
