/*
 * Callback with one method, passed the name of the updated game data.
 */
package com.belratix.dolphin.controllers;

/** Told after the named part of the game data was updated from the server. */
public interface PostGameDataUpdateDelegate {
	void gameDataDidUpdate(String updatedDataName);
}
