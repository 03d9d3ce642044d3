package com.belratix.dolphin.model;

import com.belratix.base.ModelObject;

/**
 * Another game of the maker, offered in the game's menu.
 */
public class GameAppDescription extends ModelObject {
}
