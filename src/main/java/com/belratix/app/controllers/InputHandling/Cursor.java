/*
 * Holds the single cursor of the game. It is created on the first instance() call and returned by
 * every later call, without locking.
 */
package com.belratix.app.controllers.InputHandling;

import com.belratix.dolphin.controllers.InputHandling.CursorBase;

/**
 * The game's cursor: the cell attached to it follows drags and waits for confirmation.
 */
public class Cursor extends CursorBase {
	private static Cursor instance = null;

	public static Cursor instance() {
		if (instance == null) {
			instance = new Cursor();
		}
		return instance;
	}
}
