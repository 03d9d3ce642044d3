/*
 * Base for market tiles: it inflates the subclass layout into a fixed-size RelativeLayout,
 * forwards the item button's clicks to itemButtonPressed, and in setup stores the Item, sets the
 * thumbnail URL and shrinks the name font to fit. Subclasses call super.setup first and then read
 * the item field.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public abstract class MarketItemViewBase extends RelativeLayout implements Setupable {
	public static final float ITEM_WIDTH = 150f;
	public static final float ITEM_HEIGHT = 170f;
	
	protected S8ImageButton itemButton;
	protected TextView itemNameLabel;
	/**
	 * Null after setup receives a non-Item; subclasses test it before use.
	 */
	protected Item item;
	
	/// View layout id - abstract
	abstract protected int getLayout();
	/// Item button pressed
	abstract protected void itemButtonPressed(View sender);

	/// Normal constructor for UI elements - inflates correct view for layout
	public MarketItemViewBase(Context context) {
		super(context);
        
        // getLayout is called here, before subclass field initializers run, so overrides must not
        // rely on subclass instance fields.
        LayoutInflater linf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        linf.inflate(getLayout(), this, true);
        float density = getResources().getDisplayMetrics().density;
        // The tile is 150 by 170 density-independent units; at density 2.0 that is 300 by 340
        // pixels.
        LayoutParams params = new LayoutParams((int) (ITEM_WIDTH * density), (int) (ITEM_HEIGHT * density));
        setLayoutParams(params);
        
        itemButton = (S8ImageButton)findViewById(R.id.item_button);
        itemButton.setOnClickListener(new OnClickListener() {
  			public void onClick(View sender) {
  				itemButtonPressed(sender);
  			}
  		});
        itemNameLabel = (TextView)findViewById(R.id.name_label);
	}
	
	public void setup(Object view) {
		if (view instanceof Item) {
			item = (Item)view;
	        itemButton.setTag(new Integer(item.id));
	        
	        // Clears the old bitmap before setting the new URL so the previous item's image is not
	        // left in place.
	        itemButton.setImageBitmap(null);
	        itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
	        itemNameLabel.setText(item.name);
	        
	        float density = getResources().getDisplayMetrics().density;
	        Paint paint = new Paint();
	        // The name may use the tile width minus 30 units, e.g. 240 pixels at density 2.
	        float maxWidth = (ITEM_WIDTH - 30f) * density;
	        int fontSize = 13;
	        float textWidth = 0;
	        
	        // Shrink the font until the name fits, but not below size 4
	        do {
	        	paint.setTextSize(fontSize);
	            textWidth = paint.measureText(item.name) * density;
	            // The decrement follows the measurement, so the last measured size is fontSize +
	            // 1: a name that fits at 13 leaves fontSize at 12 and the label at 13.
	            fontSize--;
	        } while (textWidth > maxWidth && fontSize >= 4);
	        
	        itemNameLabel.setTextSize(fontSize + 1);
		} else {
			item = null;
		}
	}

	/// Custom tap handling
    public void playTapSound() {
    	AppBase.instance().playTapSound();
    }
}
