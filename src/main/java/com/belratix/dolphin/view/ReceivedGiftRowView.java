/*
 * Row that shows one received gift from a ReceivedGiftItem and sends accept or ignore for its id.
 * When the row lives in a ProfileActivity, each action goes to that activity. Otherwise it goes to
 * ProfileActivity's static variants, with the host passed as Refreshable when it is one. After
 * sending, goToPageAfter asks pageSource for a page name and jumps only when it differs from the
 * current screen.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * A gift a neighbor sent, with use (accept) and ignore. When the screen hosting the row gives a
 * pageSource, the row goes to the page it names for the action once the action is sent.
 */
public class ReceivedGiftRowView extends FrameLayout {
	/**
	 * Lets the host pick, per tap, which page follows a use or an ignore; the name is compared
	 * with the simple name of the context's class.
	 */
	public interface PageSource {
		String pageNameToReturn(View sender, ActionType actionType);
	}

	public enum ActionType {
		Use, Ignore
	}

	public PageSource pageSource;

	private S8ImageView itemImageView;
	private TextView nameLabel;
	private TextView messageLabel;
	private View useGiftButton;
	private View ignoreGiftButton;

	/**
	 * Set by setWithReceivedGiftItem; both actions send whatever id the row was last set with.
	 */
	private String giftId;

	public ReceivedGiftRowView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.received_gift_row_view, this, true);

		this.itemImageView = (S8ImageView) findViewById(R.id.item_image_view);
		this.nameLabel = (TextView) findViewById(R.id.name_label);
		this.messageLabel = (TextView) findViewById(R.id.message_label);
		this.useGiftButton = findViewById(R.id.use_gift_button);
		this.useGiftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				useGift(v);
			}
		});
		this.ignoreGiftButton = findViewById(R.id.ignore_gift_button);
		this.ignoreGiftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ignoreGift(v);
			}
		});
	}

	public void setWithReceivedGiftItem(ReceivedGiftItem giftItem) {
		this.giftId = giftItem.id;
		this.nameLabel.setText(giftItem.senderName);
		Item item = Item.loadById(giftItem.itemId);
		// For an unknown item id, the message and picture keep whatever they held before.
		if (item != null) {
			this.messageLabel.setText(String.format("sent you %s", item.name));
			this.itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
		// Once the gift is accepted, both buttons vanish together; an unaccepted gift shows both.
		int buttons = giftItem.hasAcceptedGift ? View.GONE : View.VISIBLE;
		this.useGiftButton.setVisibility(buttons);
		this.ignoreGiftButton.setVisibility(buttons);
	}

	void useGift(View sender) {
		// a gift thanked through the gift screen: its Back leads back to this screen
		CallCenter.set("GiftActivity", "onBackPageName", getContext().getClass().getSimpleName());
		if (getContext() instanceof ProfileActivity) {
			((ProfileActivity) getContext()).acceptGift(this.giftId);
		} else {
			// A host that does not implement Refreshable gets null here.
			ProfileActivity.staticAcceptGift(this.giftId, getContext() instanceof Refreshable ? (Refreshable) getContext() : null);
		}
		goToPageAfter(sender, ActionType.Use);
	}

	void ignoreGift(View sender) {
		if (getContext() instanceof ProfileActivity) {
			((ProfileActivity) getContext()).ignoreGift(this.giftId);
		} else {
			ProfileActivity.staticIgnoreGift(this.giftId, getContext() instanceof Refreshable ? (Refreshable) getContext() : null);
		}
		goToPageAfter(sender, ActionType.Ignore);
	}

	private void goToPageAfter(View sender, ActionType actionType) {
		if (this.pageSource != null) {
			String pageName = this.pageSource.pageNameToReturn(sender, actionType);
			// Inside ProfileActivity, a returned "ProfileActivity" means stay, so there is no jump
			// and no slide sound. Any other name jumps there with menuSlideInSound.
			if (!pageName.equals(getContext().getClass().getSimpleName())) {
				AppBase.jumpToPage(pageName, 0, 0, AppBase.menuSlideInSound);
			}
		}
	}
}
