/*
 * Offers a board expansion for purchase with cash or with favor points. The constructor inflates
 * the layout, wires both buy buttons to buyExpansion and the close button to dismiss. init then
 * tags each buy button with its item id and fills the labels. buyExpansion reads the item id from
 * the tapped button's tag and checks the player's balance for that item. It then either shows an
 * insufficient-funds dialog or buys the item and closes.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;

public class OnBoardExpansionDialogView extends DialogView {

  private ImageButton buyButton;
  private ImageButton buyWithGemsButton;
  private TextView coinsLabel; 
  private TextView description;
  private TextView gemsLabel;
  private TextView neighborsLabel;
  
  /**
   * expansions holds the cash item id at index 0 and the gems item id at index 1.
   */
  public OnBoardExpansionDialogView(Context context, int[] expansions) {
	  super(context);
	  LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  inflater.inflate(R.layout.on_board_expansion_dialog_view, this, true);

	  buyButton = (ImageButton)findViewById(R.id.buy_button);
	  buyButton.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
	    	  buyExpansion(v);
	      }
	    });
	  buyWithGemsButton = (ImageButton)findViewById(R.id.buy_with_gems_button);
	  buyWithGemsButton.setOnClickListener(new OnClickListener() {
		  public void onClick(View v) {
			  buyExpansion(v);
		  }
	  });
	  
	  coinsLabel = (TextView)findViewById(R.id.coins_label);
	  
	  description = (TextView)findViewById(R.id.description_label);
	  
	  gemsLabel = (TextView)findViewById(R.id.gems_label);
	  
	  neighborsLabel = (TextView)findViewById(R.id.neighbors_label);
	  
	  ImageButton closeButton = (ImageButton)findViewById(R.id.close_button);
	  closeButton.setOnClickListener(new OnClickListener() {
	    public void onClick(View v) {
	      dismiss();
	    }
	  });
	  
	  // Called last, after every label and button has been found.
	  init(expansions);
  }
  
  private void init(int expansions[]) {
	  // Any other array shape leaves the labels as inflated.
	  if (expansions != null && expansions.length == 2) {
		  int expansionId = expansions[0];
		  int gemsExpansionId = expansions[1];
		  buyButton.setTag(expansionId);
		  buyWithGemsButton.setTag(gemsExpansionId);
	  
		  Item item = Item.loadById(expansionId);
		  Item gemsItem = Item.loadById(gemsExpansionId);
		  // Each side is the reward value divided by 120: rewardValue 1440 and rewardValue2 1800
		  // show "Expand to 12x15!".
		  description.setText( String.format("Expand to %dx%d!", item.rewardValue/120, item.rewardValue2/120));
	
		  // Only the cash button is gated by level and neighbor count; the gems button stays
		  // enabled.
		  if (item.minLevel <= GameContext.instance().userInfo.getLevel()) {
			  coinsLabel.setVisibility(View.VISIBLE);
			  buyButton.setVisibility(View.VISIBLE);
			  int groupMembersCount = 0;
			  if (GameContext.instance().groupMembers != null) {
				  groupMembersCount = GameContext.instance().groupMembers.size();
			  }
			  // the group size counts the player as well as the neighbors
			  if (item.minGroupSize > groupMembersCount+1) {
				  // With minGroupSize 5 and 2 neighbors, 5 > 3, so needed is 2 and the label reads
				  // "(2 more neighbors needed)".
				  int needed = item.minGroupSize-groupMembersCount-1;
				  neighborsLabel.setText(String.format("(%d more neighbor%s needed)", needed, (needed == 1) ? "" : "s"));
				  neighborsLabel.setVisibility(View.VISIBLE);
				  buyButton.setEnabled(false);
				  // A disabled button is drawn at about half opacity, 127 of 255.
				  buyButton.setAlpha(127);
			  } else {
				  neighborsLabel.setVisibility(View.INVISIBLE);
				  buyButton.setEnabled(true);
				  buyButton.setAlpha(255);
			  }
		  } else {
			  neighborsLabel.setText(String.format("(Level %d Required)", item.minLevel));
			  neighborsLabel.setVisibility(View.VISIBLE);
			  buyButton.setEnabled(false);
			  buyButton.setAlpha(127);
		  }
		  coinsLabel.setText(String.format("Expand for %s Cash", StringUtil.stringWithAmount(item.cost)));
		  gemsLabel.setText(String.format("Expand for %d %s", gemsItem.favorCost, getContext().getResources().getString(R.string.favor_points)));
	  }
  }
   
  public void buyExpansion(View sender) {
	  if (sender instanceof ImageButton) {
		  ImageButton button = (ImageButton)sender;
		  // The tag set by init is the Integer item id of the chosen option.
		  Item item = Item.loadById( (Integer)button.getTag() );
		  
		  // Cash is checked before favor points, and a cost of 0 skips its check, so a gems item
		  // passes the cash check.
		  if (item.cost > 0 && item.cost > GameContext.instance().userInfo.cash) {
			  DialogManager.instance().showInsufficientCashDialog( getContext(), item.id );
		  } else if (item.favorCost > 0 && item.favorCost > GameContext.instance().userInfo.favorAmount) {
			  DialogManager.instance().showDialog( getContext(), "dialogInsufficientFP" );
		  } else {
			  // Marks processing before the purchase, and the dialog closes without waiting for a
			  // result.
			  ViewUtil.setProcessing( true );
			  MarketActivity.buyItem( item.id );
			  dismiss();
		  }
	  }
  }
}
