/*
 * Records changes to user settings in the shared GameContext in two ways: as a change event
 * stamped with the context's current time, and as an update to its userInfo. setUserInfo adds an
 * event on every call, with value "1" or "0". setTutorialState adds an event only when the state
 * differs, so setting the same value twice queues a single event.
 */
package com.belratix.base.util;

import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GameContext;

public class ClientApi {
	static ClientApi instance = null;

	public static ClientApi instance() {
		if (null == instance) {
			instance = new ClientApi();
		}
		return instance;
	}

	public void setUserInfo(boolean ret, String setting) {

		ChangeEvent.UserInfo event = new ChangeEvent.UserInfo();
		GameContext gcontext = GameContext.instance();
		event.time = gcontext.now();
		event.setting = setting;
		event.value = ret ? "1" : "0";
		gcontext.addChangeEvent(event);
		gcontext.userInfo.setValue(setting, ret);
	}

	public void setTutorialState(int tutorialState) {
		GameContext gcontext = GameContext.instance();
		if (gcontext.userInfo.tutorialState != tutorialState) {
			ChangeEvent.UserInfo event = new ChangeEvent.UserInfo();
			event.time = gcontext.now();
			event.setting = "tutorialState";
			event.value = new Integer(tutorialState).toString();
			gcontext.addChangeEvent(event);
			gcontext.userInfo.tutorialState = tutorialState;
		}
	}

}
