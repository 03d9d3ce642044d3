/*
 * Shows a dialog for a factory cell with finish, cancel and close buttons. Finish spends favor
 * points equal to the cell's fertilize cost through BoardManager, and reports failure, too few
 * points or an invalid cost with a message or a named dialog. Cancel passes the cell or the caller
 * to another page through CallCenter keys and opens it. Which page, and some follow-up steps,
 * depend on the AppBase FASHION_STORY and ZOO_STORY flags. caller must be set before use in the
 * fashion build, where it is cast to Refreshable and ItemSelectedProtocol.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;

public class FactoryActionsView extends DialogView {

	public Object caller;
	public Cell factoryCell;
	public TextView fertilizeCostLabel;
	
	public FactoryActionsView(Context context, Cell factoryCell_) {
		super(context);
		factoryCell = factoryCell_;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout has to be inflated into this view before findViewById can find the label and
		// buttons below.
		inflater.inflate(getLayout(), this, true);
		
		fertilizeCostLabel = (TextView)findViewById(R.id.fertilize_cost_label);
		this.findViewById(R.id.finish_dish_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				completeContract();
			}
		});
		
		this.findViewById(R.id.cancel_dish_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelContract();
			}
		});
		
		this.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		int fproatorCost = factoryCell_.getFertilizeCost();
		// With a cost of zero or less, the label keeps whatever text the layout gave it.
		if (fproatorCost > 0) {
			fertilizeCostLabel.setText(String.format("%d", fproatorCost));
		}
	}
	
	protected int getLayout() {
		return R.layout.factory_actions_view;
	}
	
	protected void completeContract() {
		
		int fproatorCost = factoryCell.getFertilizeCost();
		// A non-positive cost is treated as an invalid contract; for example, cost 0 shows the
		// "Invalid contract." message and leaves the dialog open.
		if (fproatorCost > 0) {
			// Having exactly the cost in favor points is enough, since the check is >=.
			if (GameContext.instance().userInfo.favorAmount >= fproatorCost ) {
				if ( ! BoardManager.instance().fertilizeCell(factoryCell) ) {
					StormHashMap dict = new StormHashMap();
					dict.put("headerImage", "header_failure.png");
					dict.put("description", "Cannot complete contract.");
					MessageDialogView.getView( getContext(), dict).show();
				}
				else {
					AppBase.instance().playSound("fertilize_all");
					// In the zoo build, fertilize mode is entered only when something else is
					// still left to fertilize.
					if (AppBase.ZOO_STORY() && BoardManager.instance().existsSomethingToFertilize())
					{
						CallCenter.getGameActivity().setFertilizeMode();
					}
				}
				if ( AppBase.FASHION_STORY() && caller != null) {
					Refreshable x = (Refreshable) caller;
					x.refresh();
				}
				// The dialog closes whether or not fertilizing succeeded, but it stays open when
				// the player has too few points.
				dismiss();
			}
			else {
				DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
			}
		}
		else {
			StormHashMap dict = new StormHashMap();
			dict.put("headerImage", "header_failure.png");
			dict.put("description", "Invalid contract.");
			MessageDialogView.getView( getContext(), dict).show();
			
		}

		
	}
	
	public void cancelContract() {
		
		if ( ! AppBase.FASHION_STORY() ) {
			// The factory cell is stored for ProductionActivity before the dialog is dismissed and
			// the activity is started.
			CallCenter.set("ProductionActivity", "factoryCell", factoryCell);
			dismiss();
			CallCenter.set("ProductionActivity", "onClosePageName", "GameActivity");
			Intent myIntent = CallCenter.getActivityIntent(CallCenter.getGameActivity(), "ProductionActivity");
			CallCenter.getGameActivity().startActivity(myIntent, R.anim.slide_up, AppBase.menuSlideOutSound);
		}
		else {
			dismiss();
			// In the fashion build, the caller becomes the catalog's selection delegate, and both
			// close and back return to OrderSlotActivity.
			CallCenter.set("CatalogActivity", "itemSelectedDelegate", (ItemSelectedProtocol) caller);
			CallCenter.set("CatalogActivity", "onClosePageName", "OrderSlotActivity");
			CallCenter.set("CatalogActivity", "onBackPageName", "OrderSlotActivity");
			AppBase.jumpToPage("CatalogActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
		} 
	
	}
	
}
