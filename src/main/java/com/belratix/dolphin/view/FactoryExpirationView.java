/*
 * Shows a dialog for a board cell's expired contract, letting the player either pay to recover it
 * or clear it. The constructor inflates the layout, wires the recover, trash and close buttons,
 * and shows the cell's fertilize cost. recoverContract needs a positive cost and enough favor,
 * asks BoardManager to fertilize the cell, then plays a sound. clearContract asks BoardManager to
 * clear the cell, then switches game mode or plays a sound. caller is null unless assigned from
 * outside; when set, it is refreshed after a successful recover or clear so the board view can
 * update.
 */
package com.belratix.dolphin.view;

import android.content.Context;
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

public class FactoryExpirationView extends DialogView {
	
	public Cell						factoryCell;
	public TextView					fertilizeCostLabel;
	public Refreshable				caller;

	public FactoryExpirationView(Context context, Cell cell) {
		super(context);
		
		factoryCell = cell;
		
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(getLayout(), this, true);
		
		fertilizeCostLabel = (TextView) findViewById(R.id.fertilize_cost_label);
		
		findViewById(R.id.recover_dish_button).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				recoverContract();
			}
		});
		
		findViewById(R.id.trash_dish_button).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				clearContract();			
			}
		});
		
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();			
			}
		});
		
		// The label is only written when the cost is positive; otherwise whatever text the layout
		// defines stays visible.
		int fertilizeCost = cell.getFertilizeCost();
		if (fertilizeCost > 0) {
			fertilizeCostLabel.setText(String.format("%d", fertilizeCost));
		}
	}
	
	/**
	 * Called during construction before the id lookups, so any layout returned instead must
	 * contain the same view ids.
	 */
	protected int getLayout() {
		return R.layout.factory_expiration_view;
	}
	
	public void recoverContract() {
		// The cost is read again here rather than reused from the constructor, so it reflects the
		// cell's value at the moment of the tap.
		int fertilizeCost = factoryCell.getFertilizeCost();
		if (fertilizeCost <= 0) {
			// invalid recover cost - should not get here.
			StormHashMap dict = new StormHashMap();
			dict.put("headerImage", "header_failure.png");
			dict.put("description", "Invalid contract.");					
			MessageDialogView.getView(getContext(), dict).show();
			return;
		}
		
		// Equal amounts are enough: with favor 5 and cost 5 the recovery proceeds, while favor 4
		// shows the insufficient-points dialog and leaves this dialog open.
		if (GameContext.instance().userInfo.favorAmount >= fertilizeCost) {
			if (!BoardManager.instance().fertilizeCell(factoryCell)) {
				StormHashMap dict = new StormHashMap();
				dict.put("headerImage", "header_failure.png");
				dict.put("description", "Cannot recover contract.");
				MessageDialogView.getView(getContext(), dict).show();
			}
			else {
				AppBase.instance().playSound("fertilize_all");
				
				AppBase.ZOO_STORY();
				if (caller != null) {
					caller.refresh();
				}	
			}
			// Reached after both a failed and a successful fertilize, but not when favor is short.
			dismiss();
		}
		else {
			DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
		}		
	}
	
	public void clearContract() {
		// When contracts are not enabled the trash button does nothing and the dialog stays open.
		if (!AppBase.HAS_CONTRACTS()) {
			return;
		}
		// The dialog is dismissed before the clear is attempted, so a failure message appears with
		// this dialog already gone.
		dismiss();
		
		if (!BoardManager.instance().clearContractCell(factoryCell)) {
			StormHashMap dict = new StormHashMap();
			dict.put("headerImage", "header_failure.png");
			dict.put("description", "Can't clear contract");					
			MessageDialogView.getView(getContext(), dict).show();
		}
		else {
			// In the zoo story a successful clear switches the game activity to mode 7 instead of
			// playing the cleaning sound.
			if (AppBase.ZOO_STORY()) {
				CallCenter.getGameActivity().setMode(7);
			}
			else {
				AppBase.instance().playSound("stove_clean");
			}
			if (caller != null) {
				caller.refresh();
			}	
		}
	}
}
