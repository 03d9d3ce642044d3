/*
 * Construction only inflates the layout and wires the close button; the content comes from init,
 * which looks the crate up by the dictionary's crateId and fills in its name, description and
 * picture. getView_2 does both steps in that order, and CrateItemView opens the dialog through it.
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
 * Tells what the crate named by the dictionary's crateId is: its picture, name and what opening
 * it does.
 */
public class CrateInfoView extends DialogView {

	public CrateInfoView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.crate_info_view, this, true);

		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void init(StormHashMap dictionary) {
		super.init(dictionary);
		// The dictionary must hold crateId, read as an int through getInt.
		Item crate = Item.loadById(dictionary.getInt("crateId"));
		// If no item matches the id, the layout's own texts and image stay as they are, and the
		// dialog can still be shown and closed.
		if (crate != null) {
			((TextView) findViewById(R.id.name_label)).setText(crate.name);
			((TextView) findViewById(R.id.description_label))
					.setText(getResources().getString(R.string.crate_info_view_message, crate.name));
			((S8ImageView) findViewById(R.id.crate_info_image))
					.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(crate.imagePath));
		}
	}

	public static CrateInfoView getView_2(Context context, StormHashMap dictionary) {
		CrateInfoView view = new CrateInfoView(context);
		view.init(dictionary);
		return view;
	}
}
