/*
 * Reads the system configuration's smallest width: 360dp gives 0, and 600dp or more gives 1.
 */
package com.belratix.dolphin.drive;

import android.content.res.Resources;

/**
 * The kind of device: 0 a phone, 1 a tablet (a screen at least 600dp wide on its short side).
 */
public class UI {
	public static int UI_USER_INTERFACE_IDIOM() {
		return (Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600) ? 1 : 0;
	}
}
