/*
 * Main menu screen. Each show method resolves a page name through CallCenter and moves to it with
 * the flip animation and sound. Back, or dismissing, closes any open dialog and finishes with a
 * slide.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

public class MainMenuActivity extends S8Activity {
	private DialogView dialog;	
	public void onCreate() {
		super.onCreate();
		this.setContentView(R.layout.menu_activity);
	}
	
	@Override
	public void onBackPressed() {
		// A back press that ViewUtil already handles does not close the menu.
		if (ViewUtil.handleBackPressed()) {
			return;
		}
		dismissed(null);
	}
	
	/**
	 * An open dialog is dismissed before the activity finishes, so it is not left attached to a
	 * finished activity.
	 */
	public void dismissed(@SuppressWarnings("unused") View sender) {
		
		if(dialog != null) {
			dialog.dismiss();
		}
		this.finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}
	
	public void showProfile(@SuppressWarnings("unused") View sender) {

		Intent intent = CallCenter.getActivityIntent(this, "ProfileActivity");

		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);

	}


	public void showSocial(@SuppressWarnings("unused") View sender) {

		Intent intent = CallCenter.getActivityIntent(this, "SocialActivity");

		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);

	}

	public void showSettings(@SuppressWarnings("unused") View sender) {

		Intent intent = CallCenter.getActivityIntent(this, "SettingsActivity");

		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);

	}
	
	public void showHelp(@SuppressWarnings("unused") View sender) {

		Intent intent = CallCenter.getActivityIntent(this, "HelpActivity");

		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}


	public void showStorage(@SuppressWarnings("unused") View sender) {

		Intent intent = CallCenter.getActivityIntent(this, "StorageActivity");

		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);

	}
	
	public void showInvite(@SuppressWarnings("unused") View sender) {
		
		Intent intent = CallCenter.getActivityIntent(this, "InviteActivity");
		
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
		
	}
}
