/*
 * Holds a quest's definition and rewards, with a test for action types that involve other players
 * and an ordering by id.
 */
package com.belratix.dolphin.model;

import java.util.HashMap;

/**
 * A quest: its parts keyed by part id, the parent that must be completed first, and its rewards.
 * Quests sort by id.
 */
public class Quest implements Comparable<Quest> {
	public static final int QUEST_ACTION_VISIT = 7;
	public static final int QUEST_ACTION_VISIT_NEIGHBOR = 9;
	public static final int QUEST_ACTION_SEND_GIFT = 11;

	public int id;
	public int parentId;
	public int minLevel;
	public String name;
	public String dialogImage;
	public HashMap<String, QuestPart> parts;
	public long rewardCash;
	public int rewardExperience;
	public int rewardFavorPoints;
	public int rewardItemId;
	public int bonusCash;
	public int bonusLifespan;

	/** Actions that need other players: visits and gifts. */
	public static boolean isFriendQuestAction(int questActionType) {
		return questActionType == QUEST_ACTION_VISIT
				|| questActionType == QUEST_ACTION_VISIT_NEIGHBOR
				|| questActionType == QUEST_ACTION_SEND_GIFT;
	}

	public int compareTo(Quest other) {
		// Compares the ids instead of subtracting them, so ids far apart cannot overflow into the
		// wrong sign; equal ids give 0.
		return id < other.id ? -1 : (id == other.id ? 0 : 1);
	}
}
