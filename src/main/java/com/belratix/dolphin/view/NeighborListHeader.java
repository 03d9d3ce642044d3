/*
 * Inflates the header above the neighbor rows and keeps its edit button in step with the list's
 * editing flag. Each tap flips the flag on the NeighborListView, swaps the button between the edit
 * and done images, and reloads the list. The image is also set once at construction, so the header
 * matches a list that is already in editing mode.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.belratix.app.R;

/** Header of the neighbor rows; its edit button switches the list between visit and remove. */
public class NeighborListHeader extends FrameLayout {
	private NeighborListView neighborListView;
	private ImageButton editButton;

	public NeighborListHeader(Context context, NeighborListView neighborListView) {
		super(context);
		this.neighborListView = neighborListView;
		LayoutInflater.from(context).inflate(R.layout.neighbor_list_header, this, true);

		this.editButton = (ImageButton) findViewById(R.id.edit_button);
		this.editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleEditing();
			}
		});
		showEditing();
	}

	void toggleEditing() {
		this.neighborListView.setEditing(!this.neighborListView.getEditing());
		showEditing();
		// setEditing only tells the adapter; the rows show it once the list reloads.
		this.neighborListView.reloadData();
	}

	private void showEditing() {
		this.editButton.setImageResource(this.neighborListView.getEditing() ? R.drawable.neighbor_done_button : R.drawable.neighbor_edit_button);
	}
}
