/*
 * Header for a recipient list: the label image comes straight from a drawable id, while the item's
 * name and thumbnail are looked up from its id.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/** Top of a recipient list: what is asked ("send to" or "request from") and the item it is about. */
public class RecipientsHeaderView extends FrameLayout {
	private ImageView labelImageView;
	private S8ImageView itemImageView;
	private TextView nameLabel;

	public RecipientsHeaderView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.recipients_header_view, this, true);

		this.labelImageView = (ImageView) findViewById(R.id.label_image_view);
		this.itemImageView = (S8ImageView) findViewById(R.id.item_image_view);
		this.nameLabel = (TextView) findViewById(R.id.name_label);
	}

	/**
	 * Needs calling after construction, because the constructor only finds the child views.
	 */
	public void setWithItemIdAndLabelImage(int itemId, int labelImageId) {
		this.labelImageView.setImageResource(labelImageId);
		Item item = Item.loadById(itemId);
		// An unknown item id leaves the name and thumbnail as they were, while the label image
		// above is still set.
		if (item != null) {
			this.nameLabel.setText(item.name);
			this.itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
	}
}
