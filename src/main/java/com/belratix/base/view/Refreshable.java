/*
 * Lets a caller ask any screen or view to redraw without knowing its type.
 */
package com.belratix.base.view;

/** A view or screen that can redraw itself from the current game data. */
public interface Refreshable {
	void refresh();
}
