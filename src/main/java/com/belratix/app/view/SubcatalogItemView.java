/*
 * Builds one fixed-size catalog tile that shows an item's picture, name, income, experience,
 * quantity and price, plus a mastery bar, and forwards order taps to a delegate. The constructors
 * inflate the layout and cache the child views, and setup then fills them from an Item and enables
 * or disables the order button based on tutorial state. The mastery bar's width depends on the
 * background bar's width, which exists only after layout, so setupMasteryProgress runs from setup
 * and again from onLayout when the bounds change. dealloc releases the image and drops the
 * delegate when the tile is discarded.
 */
package com.belratix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.model.UserItemMastery.MasteryLevelResult;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.ItemSelectedProtocol;

public class SubcatalogItemView extends RelativeLayout implements Setupable {

	/**
	 * Tile width in density-independent units; initialize multiplies it by screen density, so at
	 * density 2.0 the tile is 360 pixels wide.
	 */
	public static final float ITEM_WIDTH = 180;

	/**
	 * Tile height, scaled by density the same way as ITEM_WIDTH.
	 */
	public static final float ITEM_HEIGHT = 100;

	protected S8ImageView itemImageView;

	public TextView masteryBarLabel;

	protected TextView nameLabel;
	protected View costView;
	protected TextView costLabel;
	protected TextView quantityLabel;
	protected ImageView costImage;
	protected TextView incomeLabel;
	protected TextView experienceLabel;
	public View masteryBarView;
	public View masteryBarBackgr;
	public View masteryBarForegr;
	protected ImageButton orderButton;

	/**
	 * Item last passed to setup; orderButtonPressed and setupMasteryProgress read it, and it stays
	 * null until setup is called.
	 */
	private Item item;

	/**
	 * Receives order requests; orderButtonPressed does nothing while this is null.
	 */
	public ItemSelectedProtocol orderItemDelegate;

	public SubcatalogItemView(Context context) {
		super(context);

		initialize();
	}

	public SubcatalogItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	/**
	 * Shared by both constructors; the layout is inflated with this view as parent and attached,
	 * so the findViewById calls below search the inflated children.
	 */
	private void initialize() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.subcatalog_item_view, this, true);

		float density = getResources().getDisplayMetrics().density;

		// Fixed size in pixels, with the int cast truncating, e.g. 100 at density 1.5 gives 150.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (ITEM_WIDTH
				* density), (int) (ITEM_HEIGHT * density));

		setLayoutParams(layoutParams);

		masteryBarView = this.findViewById(R.id.mastery_bar_view);
		masteryBarBackgr = this.findViewById(R.id.mastery_bar_backgr);
		masteryBarForegr = this.findViewById(R.id.mastery_bar_foregr);
		masteryBarLabel = (TextView) this.findViewById(R.id.mastery_bar_label);

		itemImageView = (S8ImageView) this.findViewById(R.id.item_image_view);
		itemImageView.setUsePrivateDrawable(true);

		nameLabel = (TextView) this.findViewById(R.id.name_label);
		costLabel = (TextView) this.findViewById(R.id.cost_label);
		quantityLabel = (TextView) this.findViewById(R.id.quantity_label);
		costImage = (ImageView) this.findViewById(R.id.cost_image);
		costView = this.findViewById(R.id.cost_view);
		incomeLabel = (TextView) this.findViewById(R.id.income_label);
		experienceLabel = (TextView) this.findViewById(R.id.experience_label);
		orderButton = (ImageButton) this.findViewById(R.id.order_button);
		orderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				orderButtonPressed(view);
			}
		});
	}

	@Override
	public void setup(Object object) {
		// Throws ClassCastException if object is not an Item.
		item = (Item) object;
		itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));

		nameLabel.setText(item.name);
		incomeLabel.setText(String.format("+%s", StringUtil.stringWithAmount(item.income)));
		// Shows both experience values summed, e.g. 5 and 3 give "+8XP".
		experienceLabel.setText(String.format("+%dXP", item.experience + item.harvestExperience));
		quantityLabel.setText(String.format("x%s", StringUtil.stringWithAmount(item.quantity)));

		// A positive favorCost means the price is shown in gems with favorCost; zero or less falls
		// back to the coin icon and cost.
		if (item.favorCost > 0) {
			costImage.setImageResource(R.drawable.gem_xsmall);
			costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
		}
		else {
			costImage.setImageResource(R.drawable.coins_xsmall);
			costLabel.setText(StringUtil.stringWithAmount(item.cost));
		}

		// Called here too so a tile given a new item updates its bar; before the first layout the
		// background width can be 0, so onLayout sizes the bar again.
		setupMasteryProgress();

		// During the tutorial only the one catalog item the tutorial names can be ordered; outside
		// it the button is always enabled.
		if (TutorialParser.instance().isUserInTutorial()) {
			boolean isEnabled = TutorialParser.instance().enabledCatalogItemId() == item.id;
			orderButton.setEnabled(isEnabled);
		}
		else {
			orderButton.setEnabled(true);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (changed) {
			// we need to do this at this point because it's the first time we can
			// guarantee the bounds for the forground view are established
			setupMasteryProgress();
		}
	}

	/**
	 * Handles an order tap by asking the delegate whether one unit can be bought, and only if so
	 * notifying the tutorial and passing the item id to the delegate.
	 */
	public void orderButtonPressed(View sender) {
		if ((orderItemDelegate != null) && orderItemDelegate.checkIfUserCanBuyItem(item, 1, true)) {
			TutorialParser.instance().tappedOnCollectionItem();
			orderItemDelegate.itemSelected(item.id, false);
		}
	}

	/**
	 * Shows the bar only when user info and constants are loaded, the user's level reaches the
	 * mastery threshold, an item is set and a mastery result exists for it; if user info or
	 * constants are missing, the visibility is left as it was.
	 */
	private void setupMasteryProgress() {
		boolean hideProgressBarView = true;

		GameContext gc = GameContext.instance();
		if ((gc.userInfo != null) && (gc.appConstants != null)) {
			if (gc.userInfo.getLevel() >= gc.appConstants.minimumLevelForItemMastery) {
				if (item != null) {
					MasteryLevelResult usrLevelRslt = UserItemMastery.readUserMasteryLevel(item.id);
					if (usrLevelRslt != null) {
						hideProgressBarView = false;

						// we always want to align with the right side of the icon, so always include 0.10 (10%)
						float progressRate = 0.10f + (usrLevelRslt.progress * 0.90f);
						int barWidth = (int) (masteryBarBackgr.getWidth() * progressRate);
						LayoutParams params = (LayoutParams) masteryBarForegr.getLayoutParams();
						params.width = barWidth;
						masteryBarForegr.setLayoutParams(params);
						masteryBarLabel.setText(String.valueOf(usrLevelRslt.level));
					}
				}
			}

			// INVISIBLE rather than GONE keeps the bar's space in the layout.
			masteryBarView.setVisibility(hideProgressBarView ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Call when the tile is discarded; after this, setup would fail because itemImageView is null.
	 */
	public void dealloc() {
		ImageUtil.deallocImageView(itemImageView);
		itemImageView = null;
		orderItemDelegate = null;
	}
}
