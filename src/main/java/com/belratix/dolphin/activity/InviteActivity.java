/*
 * Offers invitations by email or text message, using subject and body texts from the game's app
 * constants. Each channel has a builder that returns an intent, or null when the constants are not
 * loaded. onCreate shows each button only when AppBase.isCallable accepts the intent built for it.
 * The close button finishes with a slide, and back jumps to the main menu.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;

public class InviteActivity extends S8Activity {
	private ImageButton closeButton;
	private ImageButton backButton;
	private ImageButton inviteWithEmailButton;
	private ImageButton inviteWithTextButton;
	
	/**
	 * The intent is built with ACTION_SEND of type text/plain, so any app that takes shared plain
	 * text can offer it.
	 */
	private Intent intentForEmail() {
		Intent intent = null;
		
		AppConstants appConstants = GameContext.instance().appConstants;
		if (appConstants == null) {
			return null;
		}
		
		String subject = appConstants.invitationEmailSubject;
		String body = appConstants.invitationEmailBody;
		
		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		intent.setType("text/plain");
		
		return intent;
	}
	
	public void loadInviteWithEmailView(View sender) {
		// The intent is wrapped in a chooser so the player picks the app each time.
		startActivity(Intent.createChooser(intentForEmail(), "Send invite mail..."));
	}
	
	private Intent intentForText() {
		Intent intent = null;
		AppConstants appConstants = GameContext.instance().appConstants;
		if (appConstants == null) {
			return null;
		}
		
		String body = appConstants.invitationTextBody;

		// The "sms" URI has an empty address, so the messaging app opens with the body filled in
		// and the recipient left for the player.
		intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromParts("sms", "", ""));
		intent.putExtra("sms_body", body);

		return intent;
	}
	
	
	public void loadInviteWithTextMessageView(View sender) {
		startActivity(intentForText());
	}
	
	public void playTapSound(View sender) {
		AppBase.instance().playTapSound();
	}
	
    public void goBack(@SuppressWarnings("unused") View sender) {
    	
		AppBase.jumpToPage("MainMenuActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }

	public void dismissed(@SuppressWarnings("unused") View sender) {
		this.finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}
	
	public int getLayout() {
		return R.layout.invite_activity;
	}
	
	public void onCreate() {
		super.onCreate();
		
		setContentView(this.getLayout());
		
		closeButton = (ImageButton)findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          dismissed(v);
      }
    });
		backButton = (ImageButton)findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          goBack(v);
      }
    });
    
		inviteWithEmailButton = (ImageButton)findViewById(R.id.invite_with_email_button);
		inviteWithEmailButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          loadInviteWithEmailView(v);
      }
    });
		// Visibility is decided once, at creation, from the constants loaded at that moment.
		inviteWithEmailButton.setVisibility(AppBase.isCallable(intentForEmail()) ? View.VISIBLE : View.GONE);
    
		inviteWithTextButton = (ImageButton)findViewById(R.id.invite_with_text_button);		
		inviteWithTextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          loadInviteWithTextMessageView(v);
      }
    });
		inviteWithTextButton.setVisibility(AppBase.isCallable(intentForText()) ? View.VISIBLE : View.GONE);		
	}
}
