/*
 * Lets the player pick neighbours to receive a gift of itemId, send it, and then return to the
 * page named by onClosePageName or finish. reset() builds the list of giftable neighbours, either
 * from the cached group members or after fetching group data, and GiftRecipientActivityAdapter
 * draws rows from that list and the selection map. The row views call selectRecipient and
 * deselectRecipient to change the selection. The send button posts the selected profile ids, and
 * didReceiveSendGiftsResponse applies the result through the static didSendGifts, shows any
 * dialog, and closes the view. The quest snapshot taken in performSend must exist before the
 * response arrives so that quests completed by the send can be found.
 */
package com.belratix.dolphin.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DialogView.Delegate so that closing the result dialog shown after a send also closes
 * this screen.
 */
public class GiftRecipientActivity extends S8Activity implements DialogView.Delegate {

    protected ListView tableView;
    protected GiftRecipientActivityAdapter tableViewAdapter;
    protected ImageView sendButton;

	public int itemId;
	public int accountId; // account id of the neighbor to pre-select as recipient
    private List<Quest> currentQuestsBeforeSendingGift;
    	
	/**
	 * Only the keys matter, as the set of selected profile ids. The value "1" is just a marker the
	 * adapter checks for non-null, and putting a duplicate id leaves a single entry.
	 */
	protected Map<String,Object> allSelectedRecipientProfileIds = new HashMap<String,Object>(); 
	protected List<Object> giftableNeighbors = new ArrayList<Object>();	

	public String onClosePageName = "";
	public int onCloseEnterAnimation = 0;
	public int onCloseExitAnimation = R.anim.slide_down;
	
	protected void reset() {
        
		this.allSelectedRecipientProfileIds.clear();
        this.giftableNeighbors.clear();
        // Alpha 128 shows the send button dimmed while nothing is selected; selectRecipient raises
        // it to 255 and deselectRecipient lowers it again when the map empties.
        this.sendButton.setAlpha(128);
        currentQuestsBeforeSendingGift = null;
		
		// When the group data under "groupMarker" is not valid for the limit 30, fresh group data
		// is fetched and the list is built in the callback. Otherwise it is built at once from the
		// cached group members.
		if (!GameContext.instance().isKeyValid("groupMarker", 30)) {			
			StormApi.instance().getGroupData(new StormApiRequestDelegate(){
				public void apiCalledWithResult(StormHashMap callResult) {
					didReceiveNeighborInfo(callResult);
				}
			});

		} else {
			this.setPotentialRecipients();
		}	

        // In the fetch branch the list is still the empty one cleared above, so
        // didReceiveNeighborInfo reloads a second time once the answer arrives.
        this.tableViewAdapter.reloadData(); 
	}
    
	protected int getContentViewId() {
		return R.layout.gift_recipient_activity;
	}
    
    public int labelImageId() {
		return R.drawable.label_send_to_neighbors;
	}
	
    @Override
    protected void onCreate() {
    	super.onCreate();
    	
    	this.setContentView(this.getContentViewId());

        this.tableView = (ListView)this.findViewById(R.id.table_view);
        this.tableViewAdapter = new GiftRecipientActivityAdapter(this);
        this.tableView.setAdapter(this.tableViewAdapter);
        
        this.sendButton = (ImageView)this.findViewById(R.id.send_button);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
	            sendButtonClicked();
			} });
        
        // mutate() gives this button its own drawable state, so the setAlpha calls do not change
        // other views that share the same drawable.
        if(this.sendButton != null && this.sendButton.getDrawable() != null) 
    	{
   			this.sendButton.getDrawable().mutate(); 
    	}
        
        this.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goBack();				
			}
		});           
        
        this.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closeView();				
			}
		});            	
        
        this.reset();
    }   

    protected void goBack() {
    	Intent i = CallCenter.getActivityIntent(this, "GiftActivity");

		this.transitToActivity(i, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);		
    }
    
    /**
     * Before leaving, it stores which section the target page should open on. An empty name just
     * finishes with the slide-out animation, and a name that resolves to no activity falls back to
     * the same finish.
     */
    public void closeView() {
    	// set correct page to return to when GiftRecipientActivity closes
    	if (onClosePageName.equals("ProfileActivity")) {
			CallCenter.set("ProfileActivity", "currentSection", "newsfeed");
		} else if (onClosePageName.equals("SocialActivity")) {
			CallCenter.set("SocialActivity", "currentSection", "neighborList");
		}
    	
    	if(onClosePageName.length() == 0) {
			this.finish(onCloseExitAnimation, AppBase.menuSlideOutSound);
		}
		else {
			try {
				Intent i = CallCenter.getActivityIntent(this, onClosePageName);
				transitToActivity(i, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
			}catch(ActivityNotFoundException ex) {
				this.finish(onCloseExitAnimation, AppBase.menuSlideOutSound);
			}
		}
    }
    
    public void dialogDidClose(View sender) {
    	closeView();
	}
    
    protected void didReceiveSendGiftsResponse(StormHashMap callResult) {
        GameContext gc = GameContext.instance();
        // Dropping the timestamp makes the group data invalid, so the next reset fetches it again
        // and picks up the changed canSendGift flags.
        gc.removeTimestampForKey("groupMarker");
 
        ViewUtil.setProcessing(false);
        didSendGifts(callResult, currentQuestsBeforeSendingGift, this.itemId);
        
        DialogManager.instance().showDialog(this, callResult, this);
        
        // if the response doesn't include a dialog, then dialogDidClose will never be called
        if(callResult == null || callResult.get("dialogMessageDictionary") == null)
        		this.closeView();
    }
    
    /**
     * The quests that a send of itemId completed (a part sent from the messages too) and the sent
     * gifts' count, from the answer.
     */
    public static void didSendGifts(StormHashMap callResult, List<Quest> questsBeforeSending, int itemId) {
        GameContext gc = GameContext.instance();
        if(callResult == null) {
        	return;
        }
        // When the response carries user info, quests completed by this send are found by
        // comparing against the list saved before the send. Otherwise mastery is granted locally
        // for the item.
        if(callResult.getBoolean("success")) {
        	if (callResult.getBoolean("userInfoIncluded")) {
			    for (Quest quest : gc.userInfo.findCompletedQuestsIn(questsBeforeSending)) {
	
					BoardManagerBase.showQuestMasteryRankedUpDialogForQuest(quest);
			    }
				
				CallCenter.getGameActivity().refreshQuestButton();
			} else {
				UserInfo.GainQuestMasteryResult result = gc.userInfo.gainQuestMasteryForItemId(itemId, 11);
				BoardManagerBase.showQuestMasteryRankedUpDialog(result);
			}
        }
        
        // This runs whether or not the send succeeded; the count comes from sentGiftCount in the
        // answer.
        gc.userInfo.totalSentGifts += callResult.getInt("sentGiftCount");
    }
    
    protected void didReceiveNeighborInfo(StormHashMap callResult) {
    	this.setPotentialRecipients();
    	this.tableViewAdapter.reloadData();
    }
  
    protected void setPotentialRecipients() {
    	List<Object> neighbors = GameContext.instance().groupMembers;
		
    	// A fresh list replaces the old one. The adapter reads the field on every call, so it sees
    	// the new list after the next reloadData.
    	this.giftableNeighbors = new ArrayList<Object>();
		if(neighbors != null) {
			for(Object object : neighbors) {
				StormHashMap neighbor = (StormHashMap)object;
				
				if(neighbor.getBoolean("canSendGift")) {
					this.giftableNeighbors.add(neighbor);
					// The neighbour whose accountId equals the accountId field is selected up
					// front, but only when the giftRecipientPreSelect constant is on. With
					// accountId 0 this matches only a neighbour whose id is also 0.
					if(neighbor.getInt("accountId") == this.accountId
							&& GameContext.instance().appConstants.giftRecipientPreSelect) {
						this.selectRecipient(neighbor.getString("profileId"));
					}
				}
			}
		}		
	}
    
    void sendButtonClicked() {
        // With no selection, a failure message appears and nothing is sent.
        if(this.allSelectedRecipientProfileIds.size() <= 0) {
           	MessageDialogView.getView(this, "header_failure.png", "You must select a friend first.", "", "", "").show();
        } else {
            this.performSend();
            ViewUtil.setProcessing(true);
        }
    }
    
    protected void performSend() {
        // The copy fixes the quest list as it was before the send; didSendGifts later compares the
        // updated user info against it to find quests the gift completed.
        currentQuestsBeforeSendingGift = new ArrayList<Quest>(GameContext.instance().userInfo.currentQuests());

        StormApi.instance().sendGifts(this.itemId, this.allSelectedRecipientProfileIds.keySet(), new StormApiRequestDelegate(){
			public void apiCalledWithResult(StormHashMap callResult) {
				didReceiveSendGiftsResponse(callResult);
			}});
    }
    
    public void selectRecipient(String profileId) {
        // Mark the profile id as selected.
        this.allSelectedRecipientProfileIds.put(profileId, "1");
        
        if(this.allSelectedRecipientProfileIds.size() > 0) {
            this.sendButton.setAlpha(255);
        }
    }
    
    public void deselectRecipient(String profileId) {
        this.allSelectedRecipientProfileIds.remove(profileId);
    	
        if(this.allSelectedRecipientProfileIds.size() < 1) {
            this.sendButton.setAlpha(128);
        }
    }
}
