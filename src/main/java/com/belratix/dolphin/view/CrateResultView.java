/*
 * Works like CrateInfoView: construction inflates the layout and wires OK to dismiss, and init
 * fills the content. MessageDialogView.showHeaderAndDescription takes the header and description
 * from the dictionary, and the item found by itemId supplies the name and picture. getView builds
 * the view and runs init in one call.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * What an opened crate gave: the item named by the dictionary's itemId (its picture and name),
 * with headerImage and description.
 */
public class CrateResultView extends DialogView {

	public CrateResultView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.crate_result_view, this, true);

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void init(StormHashMap dictionary) {
		// The base init runs first, before the header, description and item parts are filled in.
		super.init(dictionary);
		MessageDialogView.showHeaderAndDescription(this, dictionary);
		Item item = Item.loadById(dictionary.getInt("itemId"));
		// If no item matches the id, the name and picture stay as the layout sets them, while the
		// header and description are still shown.
		if (item != null) {
			((TextView) findViewById(R.id.name_label)).setText(item.name);
			((S8ImageView) findViewById(R.id.crate_image_view))
					.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
	}

	/**
	 * Runs init before returning, so the view is filled before anyone can show it.
	 */
	public static CrateResultView getView(Context context, StormHashMap dictionary) {
		CrateResultView view = new CrateResultView(context);
		view.init(dictionary);
		return view;
	}
}
