/*
 * Integer codes for player actions and UI modes, plus reflection-based names for logging. Actions
 * and modes are numbered separately, so the same value means different things in each: GameMode 5
 * is prepare, while GameAction 5 is start contract.
 */
package com.belratix.dolphin.controllers.helpers;

import java.lang.reflect.Field;

public class GameMode {
	/**
	 * Action codes, which ActionTransitionsBase maps to and from modes.
	 */
	public static final int GameActionNone = 0;
	public static final int GameActionShowMarket = 1;
	public static final int GameActionMarket = 2;
	public static final int GameActionHarvest = 3;
	public static final int GameActionShowActions = 4;
	public static final int GameActionStartContract = 5;
	public static final int GameActionPrepare = 6;
	public static final int GameActionPutInWorld = 7;
	public static final int GameActionClear = 8;
	public static final int GameActionSell = 9;
	public static final int GameActionStorage = 10;
	public static final int GameActionFertilize = 11;
	public static final int GameActionWater = 12;
	public static final int GameActionShowOrderSlots = 13;
	public static final int GameActionOrderSlots = 14;
	public static final int GameActionFeed = 15;
	public static final int GameActionBuyAnimal = 16;
	public static final int GameActionCollectAnimal = 17;
	public static final int GameActionDoMission = 18;
	public static final int GameActionFight = 19;
	public static final int GameActionUseService = 20;

	/**
	 * Mode codes, numbered independently of the actions above.
	 */
	public static final int GameModeNone = 0;
	public static final int GameModeShowMarket = 1;
	public static final int GameModeMarket = 2;
	public static final int GameModeHarvest = 3;
	public static final int GameModeShowActions = 4;
	public static final int GameModePrepare = 5;
	public static final int GameModePutInWorld = 6;
	public static final int GameModeClear = 7;
	public static final int GameModeSell = 8;
	public static final int GameModeStorage = 9;
	public static final int GameModeMove = 10;
	public static final int GameModeFertilize = 11;
	public static final int GameModeWater = 12;
	public static final int GameModeShowOrderSlots = 13;
	public static final int GameModeOrderSlots = 14;
	public static final int GameModeStartContract = 15;
    public static final int GameModeFeed = 16;
    public static final int GameModeDoMission = 17;
    public static final int GameModeFight = 18;
    public static final int GameModeUseService = 19;
	
	/**
	 * Scans the public fields for one whose name starts with GameMode and whose value matches, and
	 * returns that name. Values are unique within each prefix, so the match is unambiguous. An
	 * unknown code such as 42 comes back as 42 in text, as does any reflection failure.
	 */
	public static String modeToString(int mode) {
		try {
			Field[] fields = GameMode.class.getFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (field.getName().startsWith("GameMode") &&
							field.getInt(null) == mode) {
					return field.getName();
				}
			}
		} catch(Exception ex) {
		}
		return String.valueOf(mode); 
	}
	
	/**
	 * Same lookup over the GameAction fields. For example, actionToString(5) gives
	 * GameActionStartContract.
	 */
	public static String actionToString(int action) {
		try {
			Field[] fields = GameMode.class.getFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (field.getName().startsWith("GameAction") &&
							field.getInt(null) == action) {
					return field.getName();
				}
			}
		} catch(Exception ex) {
		}
		return String.valueOf(action);
	}
	
}
