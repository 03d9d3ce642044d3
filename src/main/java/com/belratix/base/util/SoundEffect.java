/*
 * Forwards to AppBase.playSound(String), so a name that was never loaded plays nothing and the
 * effects setting still applies.
 */
package com.belratix.base.util;

import com.belratix.dolphin.AppBase;

/**
 * Plays one of the app's loaded sound effects by its raw name.
 */
public class SoundEffect {
	public static void play(String name) {
		AppBase.instance().playSound(name);
	}
}
