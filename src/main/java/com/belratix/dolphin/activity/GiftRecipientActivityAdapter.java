/*
 * Feeds the gift recipient list with one section. It has a header built from the activity's itemId
 * and label image, and one row per entry in the activity's giftableNeighbors. A row shows as
 * selected when its profileId is a key in the activity's selection map.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.view.RecipientsHeaderView;
import com.belratix.dolphin.view.RecipientsRowView;

class GiftRecipientActivityAdapter extends TableViewAdapter {
	private GiftRecipientActivity giftRecipientActivity;
    
    GiftRecipientActivityAdapter(GiftRecipientActivity gpActivity) {
    	this.giftRecipientActivity = gpActivity;
    }

    protected int getSections() {
        return 1;
    }
    
    protected int getRows(int section) {
    	// Row count follows the activity's current list, so reloadData after
    	// setPotentialRecipients is enough to show the change.
    	return this.giftRecipientActivity.giftableNeighbors.size();
    }
    
    protected View getHeader(int section, View view, ViewGroup parent) {
    	RecipientsHeaderView chv = null;
        
        // Only section 0 exists, so any other section gets a null header. A recycled view is
        // reused and refreshed with the current item and label.
        if(section == 0)
        {
        	chv = (RecipientsHeaderView)view;
	        if(chv == null) {
	        	chv = new RecipientsHeaderView(this.giftRecipientActivity);
	        } 
	        
	        chv.setWithItemIdAndLabelImage(this.giftRecipientActivity.itemId, this.giftRecipientActivity.labelImageId());
		}
        
        return chv;
    }
    
    protected boolean showHeaderForEmptySection(int section) {
        return false;
    }
    
    protected View getView(int section, int row, View view, ViewGroup parent) {
    	RecipientsRowView rrw = (RecipientsRowView)view;
        
        if(rrw == null) {
            rrw = new RecipientsRowView(this.giftRecipientActivity);
        }
        
        int nthGiftableNeighbor = row;
    	StormHashMap neighborItem = (StormHashMap) this.giftRecipientActivity.giftableNeighbors.get(nthGiftableNeighbor);

    	String selectedProfileId = neighborItem.getString("profileId");
    	// A non-null value means the id is among the selected recipients; the value itself is
    	// never used.
    	String selectedRecipient = (String)this.giftRecipientActivity.allSelectedRecipientProfileIds.get(selectedProfileId);
    	
    	rrw.setUp(selectedProfileId, 
    			  neighborItem.getInt("level"),
    			  neighborItem.getString("name"),
    			  neighborItem.getString("avatar"),
    			  (selectedRecipient == null) ? false : true);
    	
        return rrw;
    }
}
