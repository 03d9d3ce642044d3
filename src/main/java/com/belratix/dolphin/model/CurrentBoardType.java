/*
 * Lists the kinds of board or area the game can be showing.
 */
package com.belratix.dolphin.model;

/**
 * Which board is shown: the player's own, a neighbour's (Foreign, Rival) or an area without a board.
 */
public enum CurrentBoardType {
	Home,
	Foreign,
	Rival,
	RpgArea,
	Arena
}
