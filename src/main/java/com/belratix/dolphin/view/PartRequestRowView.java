/*
 * Fills a part request row from a map of the sender's id and name and the requested item id. The
 * row shows the item's name and thumbnail, and send gives that item to the sender as a gift
 * through StormApi. While the call runs, a processing overlay blocks input. The answer clears the
 * overlay, passes the result to GiftRecipientActivity with the quests from before the send, shows
 * the server's dialog, and refreshes the screen when it can.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.GiftRecipientActivity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A neighbor asking for a part; send gives them the part as a gift. */
public class PartRequestRowView extends FrameLayout {
	private S8ImageView partImageView;
	private TextView nameLabel;
	private TextView requestedItemLabel;

	private String fromId;
	/**
	 * Both fields are set by setWithRequestItem and read by sendPart: itemId is the gift, and
	 * fromId is its only recipient.
	 */
	private int itemId;

	public PartRequestRowView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.part_request_row_view, this, true);

		this.partImageView = (S8ImageView) findViewById(R.id.part_image_view);
		this.nameLabel = (TextView) findViewById(R.id.name_label);
		this.requestedItemLabel = (TextView) findViewById(R.id.requested_item_label);
		findViewById(R.id.send_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendPart();
			}
		});
	}

	public void setWithRequestItem(StormHashMap requestItem) {
		this.fromId = requestItem.getString("fromId");
		this.itemId = requestItem.getInt("itemId");
		this.nameLabel.setText(requestItem.getName("fromName"));
		Item item = Item.loadById(this.itemId);
		// When no item loads for the id, the labels and image are left as they were, but send
		// still uses the id.
		if (item != null) {
			this.requestedItemLabel.setText(String.format("needs %s", item.name));
			this.partImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
	}

	void sendPart() {
		// Turned on before the request and turned off first thing in the callback.
		ViewUtil.setProcessing(true);
		// The context is captured now for use inside the server callback.
		final Context context = getContext();
		// the quests before the send, to tell those that it completes, as the gift screens do
		final List<Quest> questsBeforeSending = new ArrayList<Quest>(GameContext.instance().userInfo.currentQuests());
		// The requester is the only recipient, so the set has one element.
		StormApi.instance().sendGifts(this.itemId, Collections.singleton(this.fromId), new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				ViewUtil.setProcessing(false);
				GiftRecipientActivity.didSendGifts(result, questsBeforeSending, itemId);
				DialogManager.instance().showDialog(context, result);
				// Only screens that implement Refreshable are reloaded after the send.
				if (context instanceof Refreshable) {
					((Refreshable) context).refresh();
				}
			}
		});
	}
}
