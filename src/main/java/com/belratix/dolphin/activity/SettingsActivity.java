/*
 * Settings screen with five checkbox-style image buttons for music, sound effects and three
 * notification flags, all read from the UserInfo held by GameContext. updateSettings draws every
 * checkbox once at creation. Each tap sends the negated flag to ClientApi.setUserInfo under the
 * field's name and then redraws only that checkbox from userInfo, so the icon shows the flag as it
 * stands after the call. Back and goBack return to the main menu with a flip transition, while
 * dismissed finishes with a slide.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ClientApi;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

public class SettingsActivity extends S8Activity {
	protected ImageButton effectsSwitch;
	protected ImageButton musicSwitch;
	protected ImageButton notifyCommentsSwitch;
	protected ImageButton notifyCropSwitch;
	protected ImageButton notifyWaterSwitch;
	Button resetButton;

	protected void onCreate() {
		super.onCreate();

		setContentView(R.layout.settings_activity);

		musicSwitch = (ImageButton) findViewById(R.id.music_switch);
		musicSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeMusicState(v);
			}
		});

		effectsSwitch = (ImageButton) findViewById(R.id.effects_switch);
		effectsSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeEffectsState(v);
			}
		});

		notifyCropSwitch = (ImageButton) findViewById(R.id.notify_crop_switch);
		notifyCropSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeNotifyCropState(v);
			}
		});

		notifyWaterSwitch = (ImageButton) findViewById(R.id.notify_water_switch);
		notifyWaterSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeNotifyWaterState(v);
			}
		});

		notifyCommentsSwitch = (ImageButton) findViewById(R.id.notify_comments_switch);
		notifyCommentsSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeNotifyCommentsState(v);
			}
		});

		// The whole notification section is hidden on API level 7 (Eclair MR1) and lower.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			findViewById(R.id.notification_view).setVisibility(View.GONE);
		}

		resetButton = (Button) findViewById(R.id.reset_button);
		// INVISIBLE rather than GONE keeps the reset button's space in the layout while hiding it.
		resetButton.setVisibility(View.INVISIBLE);
		
		updateSettings();
	}

	/**
	 * Maps each UserInfo flag to the selected or plain checkbox drawable: true gives
	 * dialog_checkbutton_selected, false gives dialog_checkbutton.
	 */
	public void updateSettings() {
		UserInfo userInfo = GameContext.instance().userInfo;
		musicSwitch.setImageResource(userInfo.isMusicSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
		effectsSwitch.setImageResource(userInfo.isEffectsSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
		notifyCropSwitch.setImageResource(userInfo.isNotifyCropsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
		notifyWaterSwitch.setImageResource(userInfo.isNotifyCropsWateredEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
		notifyCommentsSwitch.setImageResource(userInfo.isNotifyCommentsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
	}

	/**
	 * Reads the current music flag, sends its negation, and has MusicController sync so playback
	 * follows the new setting before the icon is redrawn from userInfo.
	 */
	void changeMusicState(View v) {
		UserInfo userInfo = GameContext.instance().userInfo;
		ClientApi.instance().setUserInfo(Boolean.valueOf(!userInfo.isMusicSoundEnabled), "isMusicSoundEnabled");
		MusicController.instance().syncMusicSettings();
		musicSwitch.setImageResource(userInfo.isMusicSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
	}

	/**
	 * Same toggle pattern for sound effects; MusicController is not involved.
	 */
	void changeEffectsState(View v) {
		UserInfo userInfo = GameContext.instance().userInfo;
		ClientApi.instance().setUserInfo(Boolean.valueOf(!userInfo.isEffectsSoundEnabled), "isEffectsSoundEnabled");
		effectsSwitch.setImageResource(userInfo.isEffectsSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
	}

	/**
	 * Toggles the crop notification flag; the same pattern is used by the water and comment
	 * handlers below.
	 */
	void changeNotifyCropState(View v) {
		UserInfo userInfo = GameContext.instance().userInfo;
		ClientApi.instance().setUserInfo(Boolean.valueOf(!userInfo.isNotifyCropsEnabled), "isNotifyCropsEnabled");
		notifyCropSwitch.setImageResource(userInfo.isNotifyCropsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
	}

	void changeNotifyWaterState(View v) {
		UserInfo userInfo = GameContext.instance().userInfo;
		ClientApi.instance().setUserInfo(Boolean.valueOf(!userInfo.isNotifyCropsWateredEnabled), "isNotifyCropsWateredEnabled");
		notifyWaterSwitch.setImageResource(userInfo.isNotifyCropsWateredEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
	}

	void changeNotifyCommentsState(View v) {
		UserInfo userInfo = GameContext.instance().userInfo;
		ClientApi.instance().setUserInfo(Boolean.valueOf(!userInfo.isNotifyCommentsEnabled), "isNotifyCommentsEnabled");
		notifyCommentsSwitch.setImageResource(userInfo.isNotifyCommentsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
	}

	/**
	 * Open overlays get the back press first; the screen returns to the main menu only when
	 * ViewUtil reports that nothing consumed it.
	 */
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			goBack(null);
		}
	}

	public void goBack(View v) {
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	/**
	 * Leaves the screen with the slide-left animation and the menu slide sound, unlike goBack's
	 * flip to the main menu.
	 */
	public void dismissed(View v) {
		finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}
}
