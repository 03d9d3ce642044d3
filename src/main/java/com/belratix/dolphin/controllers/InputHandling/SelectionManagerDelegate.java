/*
 * Declares what a selection manager gives the input code: the handler for selections and a way to
 * sound and carry out a queued ActionWrapper.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.dolphin.controllers.helpers.ActionWrapper;

/**
 * The game's selection manager: picks the handler for taps and plays and performs queued actions.
 */
public interface SelectionManagerDelegate {
	public SelectionHandlerDelegate selectionHandler();

	public void playActionSound(ActionWrapper wrapper);

	public void performAction(ActionWrapper wrapper);
}
