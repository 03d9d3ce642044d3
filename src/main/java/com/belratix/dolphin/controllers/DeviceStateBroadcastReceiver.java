package com.belratix.dolphin.controllers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.AppBase;

public class DeviceStateBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// make sure we're loaded before we deal with any of these notifications
		if (AppBase.hasLoaded) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				GameController.instance().screenOff();
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				// check if we're in the keyguard - if so, no need to start
				// again
				final KeyguardManager km = (KeyguardManager) AppBase.instance()
						.getSystemService(Context.KEYGUARD_SERVICE);
				// Screen-on while the lock screen is up does not resume; ACTION_USER_PRESENT
				// resumes after unlock.
				if (!km.inKeyguardRestrictedInputMode()) {
					GameController.instance().screenOn();
				}
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				GameController.instance().screenOn();
			}
		}
	}

}
