/*
 * Message center screen. It lists messages from one MessageSources instance shared through a
 * static field, so the static counters can be read without opening this screen. The list is
 * refetched on create, on resume and whenever game data reports an update. pageNameToReturn tells
 * a received-gift row where to come back after an action.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.view.ReceivedGiftRowView;

public class MessageCenterActivity extends S8Activity implements ReceivedGiftRowView.PageSource, PostGameDataUpdateDelegate, Refreshable {	
	/**
	 * This is shared by every instance and by the static helpers. It stays null until
	 * messageSources() first creates it.
	 */
	private static MessageSources messageSources;
	
	/**
	 * On first use it creates the instance and fetches right away, so later calls to the counters
	 * already have data.
	 */
	static MessageSources messageSources() {
		if (messageSources == null) {
			messageSources = new MessageSources();
			messageSources.fetchAll();
		}
		
		return messageSources;
	}
	
	private ListView	mainView;
	private MessageCenterActivityAdapter mainViewAdapter;

	private ImageButton closeButton;
	private ImageButton backButton;
	
	private int	onBackEnterAnimation;
	private int	onBackExitAnimation;
	
	private void reset() {
		this.refresh(); 
	}
	
	public static void fetchAll() {
		messageSources().fetchAll();
	}
	
	public void goBack(@SuppressWarnings("unused") View sender) {
		AppBase.jumpToPage("MainMenuActivity", onBackEnterAnimation, onBackExitAnimation, 0);
	}	
	
	public static boolean hasNewMessages() {
		return messageSources().hasNewMessages();
	}
		
	public static int  unreadNewsCount() {
		return messageSources().unreadNewsCount();
	}
	
	public static int  unreadGiftNewsCount() {
		return messageSources().unreadGiftNewsCount();
	}

	public int  newMessagesCount() {
		return messageSources().newMessagesCount();
	}
	
	public void refresh() {
		messageSources().fetchAll();
		
		if (backButton != null) {			
			// The back button is shown only when a back enter animation is set; with the value 0
			// it is hidden.
			backButton.setVisibility(onBackEnterAnimation == 0 ? View.INVISIBLE : View.VISIBLE);			
		}
		
     	this.mainViewAdapter.reloadData();
	}    
	
    public void playTabSound() {
       AppBase.instance().playTapSound(); 
    }
    
	public void dismissed(@SuppressWarnings("unused") View sender) {
		this.finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}
	
	@Override
	public String pageNameToReturn(View sender, ReceivedGiftRowView.ActionType actionType) {
		String returnPageName = "MessageCenterActivity";
		
		if (actionType == ReceivedGiftRowView.ActionType.Use) {
			returnPageName = AppBase.RESTAURANT_STORY() || AppBase.BAKERY_STORY() || AppBase.TREASURE_STORY()
					|| AppBase.NIGHTCLUB_STORY() || AppBase.FASHION_STORY()
					? "MessageCenterActivity" 
					: "GameActivity";
		}
		
		return returnPageName;
	}

	public void gameDataDidUpdate(String updatedDataName) {
		this.refresh();
	}
	
	public int getLayout() {
		return R.layout.message_center_activity;
	}
	
	public void onCreate() {
		super.onCreate();
		
		setContentView(this.getLayout());
		
		this.mainViewAdapter = new MessageCenterActivityAdapter(this);
		mainView = (ListView)findViewById(R.id.main_view);
        mainView.setAdapter(mainViewAdapter);
		
		backButton = (ImageButton)findViewById(R.id.back_button);
		if (backButton != null) {
		    backButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              goBack(v);
          }
        });
		}
        
		closeButton = (ImageButton)findViewById(R.id.close_button);		
		closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          dismissed(v);
      }
    });

        this.reset(); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// It refreshes first and then clears the unread count, so the messages are loaded before
		// they are counted as read.
		this.refresh();
		messageSources().resetUnreadNewsCount();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
}
