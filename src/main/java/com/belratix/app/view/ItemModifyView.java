/*
 * Shows the edit panel for a selected cell, with a sell button and the inherited rotate button,
 * pinned near the bottom-right of the screen. detailsShouldShow limits when it appears during wall
 * or ground-tile placement. refresh enables the sell button and hides rotation for wall
 * decorations, and a tap on sell goes through sellCell.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.view.ConfirmSellDialogView;
import com.belratix.dolphin.view.ItemModifyViewBase;

public class ItemModifyView extends ItemModifyViewBase {
    protected static ItemModifyView instance = null;
    protected static int WIDTH = 50;
    protected static int HEIGHT = 208;

    protected ImageView sellButton;

    public static ItemModifyView instance()
    {
        return CallCenter.getGameActivity().getItemModifyView();
    }

    @Override
    protected int getLayoutWidth()
    {
        return WIDTH;
    }
    @Override
    protected int getLayoutHeight()
    {
        return HEIGHT;
    }   

    
    public ItemModifyView(Context context)
    {
        super(context);

        sellButton = (ImageView) findViewById(R.id.sell_button);

        sellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sellCell();
            }
        });

    }

    @Override
    protected boolean detailsShouldShow()
    {
        if (cell == null)
            return false;
        else {
            GameActivity gc = CallCenter.getGameActivity();
            // A phantom wall decoration always shows the panel while wall placement is off.
            // Otherwise the base rule applies when neither wall nor ground-tile placement is
            // active, or when the cell is phantom, since && binds tighter than ||.
            if(!gc.isPlacingWallItems() && cell != null && cell.getItem() != null && cell.getItem().isWallDecoration() && cell.phantom) {
                return true;

            } else if(!gc.isPlacingWallItems() && !gc.isPlacingGroundTile() || cell.phantom) {
                return super.detailsShouldShow();
            }

            return false;
        }

    }

    protected void sellCell()
    {
        if (cell != null) {
            Item item = cell.getItem();

            // Unsellable items are ignored; stoves and counters carrying an add-on open a
            // confirmation dialog first, and any other sellable item is sold at once through the
            // game activity.
            if (item.isSellable()) {
                if (item.isStove() && cell.secondaryItemId > 0) {
                    // Ask for confirmation before selling an item with an add on
                    ConfirmSellDialogView dialog = new ConfirmSellDialogView(getContext(), cell);
                    dialog.show();
                }
                else if (item.isCounter() && cell.secondaryItemId > 0) {
                    // Ask for confirmation before selling an item with an add on
                    ConfirmSellDialogView dialog = new ConfirmSellDialogView(getContext(), cell);
                    dialog.show();
                }
                else {
                    CallCenter.getGameActivity().sellCell(cell);
                }
            }
        }
    }

    @Override
    protected void updatePosition()
    {
        float scale = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins count back from the oriented screen size, putting the panel 52 dp from the right
        // and 250 dp from the bottom; with width 1280 and density 2 the left margin is 1176.
        params.setMargins(ScreenMetrics.orientedWidth() - (int)(52 * scale), ScreenMetrics.orientedHeight() - (int)(250 * scale), 0, 0);
        setLayoutParams(params);
    }

    @Override
    public void refresh()
    {
        super.refresh();

        if (cell != null) {
            Item item = cell.getItem();

            if (item.isSellable()) {
                sellButton.setEnabled(true);
                // Full alpha for sellable items; half alpha with clicks disabled otherwise, so
                // unsellable items appear dimmed.
                sellButton.setAlpha(255);
            }
            else {
                sellButton.setEnabled(false);
                sellButton.setAlpha(128);
            }

            if (item.isWallDecoration()) {
                rotateButton.setVisibility(View.GONE);
            }
            else {
                rotateButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
