/*
 * update stores the cell, refreshes and shows the panel. detailsShouldShow decides both whether
 * the panel appears and whether it stays: the cell must hold an item and the board must be the
 * player's own. canSeeMe mirrors the visibility, so show and hide change it only when it actually
 * switches. Rotate swaps the cell for its item's rotated variant at the same point when
 * BoardManager allows the move, and storage passes the cell to the game activity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.model.GameContext;

/**
 * Edit panel for the selected cell on the player's own board: rotate it or put it into storage
 * (subclasses add selling). Shown and hidden like ItemDetailsViewBase.
 */
public class ItemModifyViewBase extends FrameLayout {
	protected Cell cell;
	protected View rotateButton;
	protected View storageButton;
	/**
	 * Starts false and follows only the visibility that show and hide set.
	 */
	protected boolean canSeeMe;

	public ItemModifyViewBase(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_modify_view, this, true);

		rotateButton = findViewById(R.id.rotate_button);
		rotateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rotateCell();
			}
		});
		storageButton = findViewById(R.id.storage_button);
		storageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cell != null) {
					CallCenter.getGameActivity().storeCell(cell);
				}
			}
		});
	}

	protected int getLayoutWidth() {
		return 50;
	}

	protected int getLayoutHeight() {
		return 208;
	}

	/**
	 * Empty here; refresh calls it each time the panel should still be shown.
	 */
	protected void updatePosition() {}

	/** A cell that holds no item (a bare piece of wall or floor under the cursor) has nothing to edit. */
	protected boolean detailsShouldShow() {
		// For example, itemId 0 or a board belonging to someone else both keep the panel hidden.
		return cell != null && cell.itemId > 0 && !GameContext.instance().isCurrentBoardForeign();
	}

	protected void rotateCell() {
		if (cell != null) {
			// A null result means the item has no rotated variant, and nothing changes.
			Item rotated = cell.getItem().getRotatedItem();
			// Checked first, so a blocked rotation leaves the cell untouched; the point stays the
			// same and only the item id changes.
			if (rotated != null && BoardManager.instance().canMoveCell(cell, cell.getPoint(), rotated.id)) {
				BoardManager.instance().moveCell(cell, cell.getPoint(), rotated.id);
			}
		}
	}

	public void update(Cell cell) {
		this.cell = cell;
		refresh();
		// refresh may already have hidden the panel, and show checks detailsShouldShow again, so a
		// cell with nothing to edit stays hidden.
		show();
	}

	public void refresh() {
		if (detailsShouldShow()) {
			updatePosition();
		} else {
			hide();
		}
	}

	public void show() {
		// Skipped when the panel is already shown, so repeated calls change nothing.
		if (!canSeeMe && detailsShouldShow()) {
			setVisibility(View.VISIBLE);
			canSeeMe = true;
		}
	}

	public void hide() {
		if (canSeeMe) {
			setVisibility(View.GONE);
			canSeeMe = false;
		}
	}
}
