/*
 * Shows a floating label above the selected cell with the item's or add-on's name and a status
 * line such as ready, spoiled, time left, units or stage. detailsShouldShow decides visibility,
 * updatePosition projects the cell onto the screen to set the view's margins, and refreshData
 * fills the labels; all three read the inherited cell. The label's fixed 146 by 46 size is scaled
 * by screen density.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.ItemDetailsViewBase;

public class ItemDetailsView extends ItemDetailsViewBase
{
    protected static ItemDetailsView instance = null;
    protected static int WIDTH = 146;
    protected static int HEIGHT = 46;
    
    /**
     * Returns the view owned by the game activity.
     */
    public static ItemDetailsView instance()
    {
        return CallCenter.getGameActivity().getItemDetailsView();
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

    
    public ItemDetailsView(Context context)
    {
        super(context);
    }

    @Override
    protected boolean detailsShouldShow()
    {
		// Order matters: the market tab always shows details. Then, on the player's own board, a
		// stove without an add-on is hidden, a stove whose add-on finished preprocessing but is
		// not complete is shown, and a counter with an add-on is shown. Everything else uses the
		// base rule.
		if(CallCenter.getGameActivity().isMarketTabMode()) {
			return true;
		}
        
        if(!GameContext.instance().isCurrentBoardForeign() && cell != null && cell.getItem().isStove() && cell.secondaryItemId == 0) {
            return false;
        }

        if(!GameContext.instance().isCurrentBoardForeign() && cell != null && cell.getItem().isStove() && cell.secondaryItemId != 0 && cell.isPreprocessingCompleted() && cell.percentCompleted() != 1.0f){
            return true;
        }

        if(!GameContext.instance().isCurrentBoardForeign() && cell != null && cell.getItem().isCounter() && cell.secondaryItemId != 0) {
            return true;
        }
        
        return super.detailsShouldShow();
    }
    
    @Override
    protected void updatePosition()
    {
        Vertex offset = Vertex.make(0, cell.getItem().getOffsetDetail(), 0);
        float scale = getResources().getDisplayMetrics().density;
        // Projects the cell's point, raised by the detail height and moved by the item's offset,
        // then shifts left by half the scaled width to centre the label; at density 2 that is 146
        // pixels.
        CGPoint screenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getPoint().add(offset).add(cell.getItem().getOffset()));
        screenPoint.x = screenPoint.x - getLayoutWidth() * scale / 2;
        if (cell.getItem().isStove() || cell.getItem().isCounter()) {
            // When the confirm billboard sits on this stove or counter, the label goes 6 dp above
            // that billboard's first quad vertex; at density 2 the top is bottomPoint.y minus 12
            // minus 92.
            if (ConfirmModel.instance().getAttachedCell() == cell) {
                ConfirmDriveStar confirmDriveStar = (ConfirmDriveStar)ConfirmModel.instance().associatedView();

                Quad quad = confirmDriveStar.billboard().getQuad();
                CGPoint bottomPoint = DriveEngine.currentScene.screenCoordinatesForVertex(quad.vertex[0]);

                screenPoint.y = bottomPoint.y - 6 * scale - getLayoutHeight() * scale;
            } else {
                // Otherwise the label rises one and a half heights above the projected point, 138
                // pixels at density 2.
                screenPoint.y = (float) (screenPoint.y - getLayoutHeight() * scale * 1.5);
            }
        } else {
            screenPoint.y = (float) (screenPoint.y - getLayoutHeight() * scale * 1.5);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)screenPoint.x, (int)screenPoint.y, 0, 0);
        
        setLayoutParams(params);
    }
    
    @Override
    protected void refreshData()
    {
        String name = cell.getItem().name;
        String pct = "";
        if(!CallCenter.getGameActivity().isMarketTabMode()) {
            // The first matching test picks the status: completed, then dead, then time to
            // maturity, then a counter add-on's unit count, then a factory add-on's stage or time
            // left; in market tab mode it stays empty.
            if (cell.percentCompleted() == 1.0f) {
                pct = "Ready to Serve";
            }
            else
            if(cell.isDead()) {
                pct = "Spoiled";
            }
            else
            if(cell.getItem().maturity > 0) {
                pct = StringUtil.shortTimeRemainingString(cell.secondsToMaturity());
            }

            else
            if (cell.getItem().isCounter() && cell.secondaryItemId > 0) {
                name = cell.getSecondaryItem().name;
                pct = String.format("%d units", cell.getState());
            }
            else
            if (cell.getItem().isFactory() && cell.secondaryItemId > 0) {
                name = cell.getSecondaryItem().name;
                if(cell.isPreprocessingCompleted()) {
                    pct = StringUtil.shortTimeRemainingString(cell.secondsToMaturity());
                } else {
                    pct = String.format("Stage %d", cell.getState());                   
                }

            }
        }

        // In onlyDetails mode only the visitor label shows, but both name labels still get the
        // same text.
        if (onlyDetails) {
            visitorNameLabel.setVisibility(View.VISIBLE);
            nameLabel.setVisibility(View.INVISIBLE);
            percentLabel.setVisibility(View.INVISIBLE);
        } else {
            visitorNameLabel.setVisibility(View.INVISIBLE);
            nameLabel.setVisibility(View.VISIBLE);
            percentLabel.setVisibility(View.VISIBLE);
        }

        nameLabel.setText(name);
        visitorNameLabel.setText(name);
        percentLabel.setText(pct);
    }

}
