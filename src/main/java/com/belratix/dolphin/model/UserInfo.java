/*
 * Holds one player's profile state: currency, experience and the level derived from it, quest and
 * item-mastery progress, level-based factory and energy caps, and sound and notification settings
 * saved to SharedPreferences. Quest actions enter through gainQuestMasteryForItemId, which reads
 * currentQuests, advances one part's count in questProgressMap and calls
 * awardUserForCompletingQuest once every part of the matched quest meets its threshold. That award
 * marks the quest in completedQuestIdMap and clears the cached quest list. Level, the current
 * quest list and the factory and energy caps are each cached, and each cache is recomputed after
 * its invalidation flag or sentinel changes.
 */
package com.belratix.dolphin.model;

import android.content.SharedPreferences;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserInfo {

    private static final int USER_QUEST_MIN_LEVEL_FOR_MASTERY = 3;
    private static final int INVALID_LEVEL = 999999;
    public int id;
    /**
     * False means getLevel must recompute cachedLevel; setExperience sets it false and getLevel
     * sets it true after recomputing.
     */
    public boolean levelIsNotDirty;
    public int pendingFood;
    public String accountName;
    public String name;
    public long cash;
    public int favorAmount;
    public int totalHarvestings;
    public int totalWaterings;
    /**
     * Trails experience for display; setDisplayExperience, and setExperience when updateDisplay is
     * true, cap it at the new experience.
     */
    public int displayExperience;
    public int experience;
    public int energy;
    public int groupSize;
    public int population;
    public int happiness;
    /**
     * Keys are quest ids as decimal strings, and any non-null value counts as completed. Read it
     * through completedQuestIdMap(), because this field can be null until first use.
     */
    private StormHashMap completedQuestIdMap;
    /**
     * Keyed by quest id string. Each value is a map holding a "progress" map (part id string to
     * count) and optionally a "startTime" used for the bonus cash check.
     */
    private StormHashMap questProgressMap;
    public String helpUrl;
    public int totalCollectedFood;
    public String avatar;
    public int food;
    public int tutorialState;
    public int slotsUnlocked;
    public int changeEventVersion;
    private int level;
    public int energyLastCheckpoint;
    /**
     * Paired with clientTime, which records the local epoch second at which serverTime last
     * changed.
     */
    protected int serverTime;
    public int clientTime;
    public int totalCollectedGifts;
    public int totalSentGifts;
    public int totalSpentCash;
    public int unprocessedGiftCount;
    public int totalSpentFavorPoints;
    public int karmaAmount;
    public boolean isSoundEnabled;
    public boolean isMusicSoundEnabled;
    public boolean isEffectsSoundEnabled;
    public boolean isNotifyCropsEnabled;
    public boolean isNotifyCropsWateredEnabled;
    public boolean isNotifyCommentsEnabled;
    private int maxFactories;
    /**
     * Level at which maxFactories and nextFactoryIncreaseLevel were last computed; -1 forces the
     * first computation.
     */
    protected int cachedLevelForMaxFactories;
    private int nextFactoryIncreaseLevel;
    private int maxEnergy;
    protected int cachedLevelForMaxEnergy;
    private int nextEnergyIncreaseLevel;
    public ArrayList<Integer> unlockedItemIds;
    public StormHashMap savedState;
    /**
     * Null means currentQuests must rebuild the list; awardUserForCompletingQuest resets it to
     * null.
     */
    private ArrayList<Quest> cachedCurrentQuests;

    /**
     * getLevel returns at least 1, so the -1 sentinels can never match and the first maxFactories
     * or maxEnergy call always computes.
     */
    public UserInfo() {
        this.isSoundEnabled = false;
        this.isMusicSoundEnabled = false;
        this.isEffectsSoundEnabled = false;
        this.isNotifyCropsEnabled = false;
        this.isNotifyCropsWateredEnabled = false;
        this.isNotifyCommentsEnabled = false;
        this.cachedLevelForMaxFactories = -1;
        this.cachedLevelForMaxEnergy = -1;
    }

    /**
     * The cached level is kept separately by each UserInfo instance. It is
     * recomputed when setExperience has marked the level dirty or when nothing has been computed
     * yet. The level is one plus the index of the first schedule entry that experience has not
     * reached. With a schedule of [10, 30, 60], experience 25 gives level 2, and experience 60 or
     * more gives level 4 (size + 1).
     */
    public int getLevel() {
        // cachedLevel starts at -1, so the first call computes even if levelIsNotDirty was set
        // true from outside.
        if (!levelIsNotDirty || cachedLevel == -1) {
            boolean found = false;

            List<?> levelSchedule = GameContext.instance().levelSchedule;
            for (int i = 0; i < levelSchedule.size(); i++) {
                // Each schedule entry is cast to Integer, so a non-Integer entry throws
                // ClassCastException. The loop stops at the first unmet entry, so an unsorted
                // schedule yields the level of that entry.
                int experienceRequired = new Integer(((Integer) levelSchedule.get(i)).intValue());
                if (experience < experienceRequired) {
                    cachedLevel = i + 1;
                    found = true;
                    break;
                }
            }

            if (!found) {
                cachedLevel = (levelSchedule.size() + 1);
            }

            // Later calls reuse cachedLevel until setExperience marks it dirty again.
            levelIsNotDirty = true;
        }

        return cachedLevel;
    }

    public void setExperience(int exp) {
        setExperience(exp, true);
    }

    /**
     * The display value moves by the same delta as experience. Example: experience 100, display
     * 90, exp 120 gives a diff of 20 and a display of 110, which is not capped. With display 100
     * and exp 90, the diff is -10 and the display becomes 90.
     */
    public void setExperience(int exp, boolean updateDisplay) {
        if (updateDisplay) {
            int diff = exp - experience;
            displayExperience += diff;
            if (displayExperience > exp) {
                displayExperience = exp;
            }
        }

        // Marks the level dirty so the next getLevel reads the new experience.
        levelIsNotDirty = false;
        experience = exp;
    }

    public void setDisplayExperience(int exp) {
        displayExperience = exp;
        if (displayExperience > experience) {
            displayExperience = experience;
        }
    }

    /**
     * Created on demand, so callers of this accessor never get null.
     */
    public StormHashMap completedQuestIdMap() {
        if (completedQuestIdMap == null) {
            completedQuestIdMap = new StormHashMap();
        }
        return completedQuestIdMap;
    }

    public StormHashMap questProgressMap() {
        if (questProgressMap == null) {
            questProgressMap = new StormHashMap();
        }
        return questProgressMap;
    }

    public void setCompletedQuestIdMap(StormHashMap newValue) {
        completedQuestIdMap = newValue;
    }

    public void setQuestProgressMap(StormHashMap newValue) {
        questProgressMap = newValue;
    }
    
    /**
     * Bonus cash requires a positive bonusLifespan, a recorded start time and the current time
     * within startTime plus lifespan. Example: start 1000 and lifespan 600 pay the bonus at now
     * 1500 but not at 1601. A null quest does nothing.
     */
    public void awardUserForCompletingQuest(Quest quest) {
        if (quest != null) {
            int startTime = startTimeForQuestId(quest.id);
            int bonusCash = 0;
            GameContext gcontext = GameContext.instance();
            if (quest.bonusLifespan > 0 && startTime > 0 && gcontext.now() <= (quest.bonusLifespan + startTime)) {
                bonusCash = quest.bonusCash;
            }
            
            cash += (quest.rewardCash + bonusCash);
            // Goes through setExperience so the level is marked dirty and displayExperience
            // advances as well.
            setExperience(experience + quest.rewardExperience);
            favorAmount += quest.rewardFavorPoints;
            
            if (quest.rewardItemId > 0) {
                BoardManager.instance().storeItem(quest.rewardItemId);
            }
            
            // Marks the quest complete and drops its progress entry, startTime included. Clearing
            // the cache makes the next currentQuests leave this quest out and admit any quests
            // whose parent it is.
            String questIdStr = String.valueOf(quest.id);
            this.completedQuestIdMap().put(questIdStr, "1");
            questProgressMap().remove(questIdStr);
            cachedCurrentQuests = null;
        }
    }

    /**
     * Returns the cached list object itself when it exists. The empty results below are the
     * immutable Collections.emptyList and are not cached, so they are rebuilt on every call.
     */
    public List<Quest> currentQuests() {
        List cachedCurrentQuests;
        
        if (this.cachedCurrentQuests != null) {
            cachedCurrentQuests = this.cachedCurrentQuests;
        } else {
            GameContext gc = GameContext.instance();
            AppConstants appConstants = gc.appConstants;
            int userLevel = getLevel();
            // Below this level no quests are offered at all, regardless of each quest's own
            // minLevel.
            if (userLevel < appConstants.minimumLevelForQuestMastery)
                cachedCurrentQuests = Collections.emptyList();
            else {
                HashMap<String,Quest> quests = gc.quests;
                if (quests == null) {
                    cachedCurrentQuests = Collections.emptyList();
                } else {
                    StormHashMap completedIdMap = completedQuestIdMap();

                    ArrayList<Quest> ret = new ArrayList<Quest>();
                    Iterator<Map.Entry<String,Quest>> questEntries = quests.entrySet().iterator();
                    while (questEntries.hasNext()) {
                        Map.Entry<String,Quest> questEntry = questEntries.next();
                        // A quest is kept when it is not completed, has no parent (parentId below
                        // 1) or a completed parent, and the user level is at least its minLevel.
                        if (completedIdMap.get(questEntry.getKey()) == null) {
                            Quest quest = questEntry.getValue();
                            boolean active = false;
                            int parentId = quest.parentId;
                            if (parentId < 1)
                                active = true;
                            else if (completedIdMap.getBoolean(String.valueOf(parentId)))
                                active = true;
                            if (active && userLevel >= quest.minLevel) {
                                ret.add(quest);
                            }
                        }
                    }

                    // Sorts by Quest's natural ordering, so Quest must be Comparable.
                    Collections.sort(ret);
                    this.cachedCurrentQuests = ret;
                    cachedCurrentQuests = ret;
                }
            }
        }

        return cachedCurrentQuests;
    }

    /**
     * A quest counts only if it has at least one part and every part's progress reaches its
     * threshold. Quests with a null or empty parts map are skipped here.
     */
    public List<Quest> completedCurrentQuests() {
        List<Quest> quests = this.currentQuests();
        int numQuests = quests.size();
        if (numQuests == 0) return Collections.emptyList();
        ArrayList<Quest> completedQuests = new ArrayList<Quest>(numQuests);
        for (Quest quest : quests) {
            Map<String,QuestPart> questParts = quest.parts;
            if (questParts == null || questParts.size() == 0) continue;
            boolean completed = true;
            for (Map.Entry<String,QuestPart> entry : questParts.entrySet()) {
                QuestPart part = entry.getValue();
                if (questProgressForQuestId(quest.id, part.partId) < part.threshold) {
                    completed = false;
                    break;
                }
            }
            if (completed)
                completedQuests.add(quest);
        }
        return completedQuests;
    }

    /**
     * Outcome of one quest action. questPartId and questId identify the part and quest matched,
     * success means progress was made or a quest was finished, and questRankedUp means the quest
     * was awarded.
     */
    public static class GainQuestMasteryResult {
        public boolean success;
        public int itemId;
        public int questPartId;
        public int questId;
        public boolean questTaskCompleted;
        public boolean questRankedUp;
        public boolean questRefreshed;
    }
    
    /**
     * Passes itemId -1, so parts that name a specific item (itemId above 0) never match an area
     * action.
     */
    public GainQuestMasteryResult gainQuestMasteryForAreaId(int areaId, int questActionType, ChangeEvent changeEvent) {
        return gainQuestMasteryForItemId(-1, areaId, questActionType, changeEvent);
    }

    public GainQuestMasteryResult gainQuestMasteryForAreaId(int areaId, int questActionType) {
        return gainQuestMasteryForAreaId(areaId, questActionType, null);
    }
    
    public GainQuestMasteryResult gainQuestMasteryForItemId(int itemId, int questActionType) {
        return gainQuestMasteryForItemId(itemId, questActionType, null);
    }

    public GainQuestMasteryResult gainQuestMasteryForItemId(int itemId, int questActionType, ChangeEvent changeEvent) {
        return gainQuestMasteryForItemId(itemId, -1, questActionType, changeEvent);
    }

    /**
     * A part matches when its questType equals the action, its itemId is 0 or less or equals
     * itemId, and the area check applies only when both area ids are positive. At most one part is
     * incremented per call. The first matching part fixes matchedQuest even when that part is
     * already full, so a matched quest that is ready can still be awarded without any increment.
     */
    public GainQuestMasteryResult gainQuestMasteryForItemId(int itemId, int areaId, int questActionType, ChangeEvent changeEvent) {
        GainQuestMasteryResult result = new GainQuestMasteryResult();
        result.questId = 0;
        result.itemId = itemId;
        result.questTaskCompleted = false;
        result.questRankedUp = false;
        result.success = false;
        result.questRefreshed = false;
        
        // No quest progress is recorded while the tutorial runs.
        if (TutorialParser.instance().isUserInTutorial())
            return result;
        
        List<Quest> quests = currentQuests();
        if (quests.size() == 0)
            return result;
        
        Quest matchedQuest = null;
        
        for (Quest quest : quests) {
            int questId = quest.id;
            if (quest.parts == null)
                continue;
            
            Set<Map.Entry<String,QuestPart>> partsEntrySet = quest.parts.entrySet();
            for (Map.Entry<String,QuestPart> entry : partsEntrySet) {
                QuestPart part = entry.getValue();
                if (part.questType != questActionType)
                    continue;
                if (part.itemId > 0 && part.itemId != itemId)
                    continue;
                if (areaId > 0 && part.areaId > 0 && part.areaId != areaId)
                    continue;
                int questPartId = part.partId;
                boolean success = false;
                
                if (matchedQuest == null) {
                    matchedQuest = quest;
                    result.questPartId = questPartId;
                }
                
                int progress = questProgressForQuestId(questId, questPartId);
                // A full part is passed over so a later matching part, possibly in another quest,
                // can take the increment.
                if (progress >= part.threshold)
                    continue;

                // Example: threshold 3 and progress 2 become 3, which sets questTaskCompleted. The
                // outer loop then stops because success is set.
                setQuestProgressForQuestId(questId, questPartId, progress + 1);
                if ((progress + 1) >= part.threshold)
                    result.questTaskCompleted = true;
                success = true;
                result.success = success;
                result.questPartId = questPartId;
                matchedQuest = quest;
                if (changeEvent != null) {
                    GameContext.instance().addChangeEvent(changeEvent);
                    // Clearing changeEvent after adding it keeps the award branch below from
                    // adding the same event a second time.
                    changeEvent = null;
                }
                break;
            }
            if (result.success)
                break;
        }
        
        if (matchedQuest != null) {
            result.questId = matchedQuest.id;
            // A ready quest is awarded, which clears the quest cache. Any quest list fetched
            // earlier in this call is then stale.
            if (isQuestReadyToFinish(matchedQuest)) {
                awardUserForCompletingQuest(matchedQuest);
                result.success = true;
                result.questRankedUp = true;
                if (changeEvent != null) {
                    GameContext.instance().addChangeEvent(changeEvent);
                }
            }
        }
    
        // The quest button is refreshed only when something changed, through the game activity
        // that CallCenter returns.
        if (result.success) {
            CallCenter.getGameActivity().refreshQuestButton();
            result.questRefreshed = true;
        }
        
        return result;
    }
    
    public static class GainMasteryResult {
        public boolean success;
        public int itemId;
        public boolean rankedUp;
    }

    /**
     * Works only at or above minimumLevelForItemMastery and for items with mastery. The first call
     * for an item creates a record with level 0 and progress 0. Progress beyond the last rank
     * keeps accumulating but earns nothing.
     */
    public GainMasteryResult gainMastery(int itemId, int masteryProgressBonus) {
        GainMasteryResult result = new GainMasteryResult();
        result.itemId = itemId;
        result.success = false;
        result.rankedUp = false;

        GameContext gcontext = GameContext.instance();
        AppConstants appConstants = gcontext.appConstants;

        if (getLevel() >= appConstants.minimumLevelForItemMastery) {
            Item item = Item.loadById(itemId);
            if (item.hasItemMastery()) {
                result.success = true;
                
                String itemIdString = String.valueOf(itemId);
                HashMap<String,UserItemMastery> userItemMasteryDict = gcontext.userItemMastery();
                UserItemMastery userItemMastery = userItemMasteryDict.get(itemIdString);
                if (userItemMastery == null) {
                    userItemMastery = new UserItemMastery(itemId, 0, 0);
                    userItemMasteryDict.put(itemIdString, userItemMastery);
                }

                userItemMastery.masteryProgress += masteryProgressBonus;

                ArrayList<ItemMastery> itemMasteryRanks = gcontext.itemMastery.get(itemIdString);
                // masteryLevel indexes the rank list, so a level past the last rank skips the
                // reward check.
                if (userItemMastery.masteryLevel >= 0 && userItemMastery.masteryLevel < itemMasteryRanks.size()) {
                    ItemMastery itemMastery = itemMasteryRanks.get(userItemMastery.masteryLevel);
                    if (userItemMastery.masteryProgress >= itemMastery.masteryThreshold) {
                        if (itemMastery.rewardCash > 0)
                            cash += itemMastery.rewardCash;
                        if (itemMastery.rewardExperience > 0)
                            setExperience(experience + itemMastery.rewardExperience);
                        // The reward item goes straight into storedItems under its id string,
                        // either adding to an existing count or creating a record with count 1.
                        if (itemMastery.rewardItemId > 0) {
                            String rewardItemIdString = String.valueOf(itemMastery.rewardItemId);
                            HashMap<String,UserItem> storedItems = gcontext.storedItems();
                            UserItem ui = storedItems.get(rewardItemIdString);
                            if (ui != null)
                                ui.count++;
                            else {
                                ui = new UserItem();
                                ui.itemId = itemMastery.rewardItemId;
                                ui.count = 1;
                                ui.giftName = "";
                                ui.lastStoredTime = gcontext.now();
                                storedItems.put(rewardItemIdString, ui);
                            }
                        }
                        if (itemMastery.rewardFavorPoints > 0) {
                            favorAmount += itemMastery.rewardFavorPoints;
                        }
                        result.rankedUp = true;
                        // Progress resets to 0, not to the excess. Example: threshold 10, progress
                        // 8 and a bonus of 5 give 13, so the rank goes up and the 3 over the
                        // threshold are dropped.
                        userItemMastery.masteryLevel++;
                        userItemMastery.masteryProgress = 0;
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * @return the progress recorded for the given quest part, or 0 if none
     */
    public int questProgressForQuestId(int questId, int questPartId) {
        // Path is questProgressMap[questId]["progress"][partId]; a missing quest entry or progress
        // map yields 0.
        StormHashMap questProgressMapForQuest = questProgressMap().getDictionary(String.valueOf(questId));
        if (questProgressMapForQuest == null) {
            return 0;
        }

        StormHashMap progressMap = questProgressMapForQuest.getDictionary("progress");
        if (progressMap == null) {
            return 0;
        }
        return progressMap.getInt(String.valueOf(questPartId));
    }

    /**
     * Returns 0 when the quest has no progress entry, and awardUserForCompletingQuest then grants
     * no bonus.
     */
    private int startTimeForQuestId(int questId) {
        StormHashMap questProgressMapForQuest = questProgressMap().getDictionary(String.valueOf(questId));
        if (questProgressMapForQuest == null) {
            return 0;
        }
        return questProgressMapForQuest.getInt("startTime");
    }

    /**
     * Stores the progress for the given quest part, creating the nested maps as needed.
     */
    public void setQuestProgressForQuestId(int questId, int questPartId, int questProgress) {
        String questIdStr = String.valueOf(questId);
        StormHashMap questProgressInfoMapForQuest = questProgressMap().getDictionary(questIdStr);
        if (questProgressInfoMapForQuest == null) {
            questProgressInfoMapForQuest = new StormHashMap();
            questProgressMap().put(questIdStr, questProgressInfoMapForQuest);
        }

        StormHashMap questProgressMapForQuest = questProgressInfoMapForQuest.getDictionary("progress");
        if (questProgressMapForQuest == null) {
            questProgressMapForQuest = new StormHashMap();
            questProgressInfoMapForQuest.put("progress", questProgressMapForQuest);
        }
        questProgressMapForQuest.put(String.valueOf(questPartId), questProgress);
    }

    /**
     * Drops the whole quest entry, including its startTime.
     */
    public void removeQuestProgressForQuestId(int questId) {
        String questIdStr = String.valueOf(questId);
        questProgressMap().remove(questIdStr);
    }

    /**
     * Adds the counts of all parts in the quest's progress map; 0 when either map is absent.
     */
    public int sumOfQuestProgressForQuestId(int questId) {
        StormHashMap questProgressInfoMapForQuest = questProgressMap().getDictionary(String.valueOf(questId));
        int sum;
        if (questProgressInfoMapForQuest == null)
            sum = 0;
        else {
            StormHashMap questProgressMapForQuest = questProgressInfoMapForQuest.getDictionary("progress");
            if (questProgressMapForQuest == null)
                sum = 0;
            else {
                sum = 0;
                Iterator<String> keysIt = questProgressMapForQuest.keySet().iterator();
                while (keysIt.hasNext()) {
                    String key = keysIt.next();
                    sum += questProgressMapForQuest.getInt(key);
                }
            }
        }
        return sum;
    }

    /**
     * Progress is looked up by the part's own questId field, not by the enclosing quest's id.
     * Returns at the first friend part below its threshold.
     */
    public boolean hasUnfinishedFriendQuestPart() {
        List<Quest> userQuests = this.currentQuests();
        for (Quest quest : userQuests) {
            if (quest.parts == null)
                continue;
            Collection<QuestPart> parts = quest.parts.values();
            for (QuestPart part : parts) {
                if (Quest.isFriendQuestAction(part.questType) && part.threshold > questProgressForQuestId(part.questId, part.partId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The break after adding keeps each quest in the result at most once, in currentQuests order.
     */
    public List<Quest> questsWithUnfinishedFriendQuestPart() {
        List<Quest> userQuests = this.currentQuests();
        ArrayList<Quest> unfinishedQuests = new ArrayList<Quest>(userQuests.size());
        for (Quest quest : userQuests) {
            if (quest.parts == null) {
                continue;
            }
            Collection<QuestPart> parts = quest.parts.values();
            for (QuestPart part : parts) {
                if (Quest.isFriendQuestAction(part.questType) && part.threshold > questProgressForQuestId(part.questId, part.partId)) {
                    unfinishedQuests.add(quest);
                    break;
                }
            }
        }
        return unfinishedQuests;
    }

    /**
     * A 0 in questTypes ends the scan, so types after it are ignored. Example: arguments (5, 0, 7)
     * check only type 5. Returns true as soon as any part of a listed type is below its threshold.
     */
    public boolean hasUnfinishedQuestPartWithQuestActionTypes(int... questTypes) {
        List<Quest> userQuests = this.currentQuests();
        if (userQuests.size() == 0) {
            return false;
        }

        boolean found = false;
        for (int questType : questTypes) {
            if (questType == 0) {
                break;
            }
            for (Quest quest : userQuests) {
                if (quest.parts == null) {
                    continue;
                }
                Collection<QuestPart> parts = quest.parts.values();
                for (QuestPart part : parts) {
                    if (part.questType != questType) 
                        continue;
                    int progress = questProgressForQuestId(quest.id, part.partId);
                    if (progress < part.threshold) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    break;
            }
            if (found) break;
        }

        return found;
    }

    public boolean isQuestCompleted(int questId) {
        String questIdStr = String.valueOf(questId);
        return completedQuestIdMap().get(questIdStr) != null;
    }

    /**
     * Returns the completed members in input order; null or empty input gives an immutable empty
     * list.
     */
    public List<Quest> findCompletedQuestsIn(List<Quest> quests) {
        if (quests == null || quests.size() == 0) {
            return Collections.emptyList();
        }

        StormHashMap completedIdMap = completedQuestIdMap();
        ArrayList<Quest> ret = new ArrayList<Quest>(quests.size());
        for (Quest q : quests) {
            String questIdStr = String.valueOf(q.id);
            if (completedIdMap.get(questIdStr) != null) {
                ret.add(q);
            }
        }
        return ret;
    }

    /**
     * A null parts map means not ready, but an empty parts map passes the loop and returns true.
     */
    public boolean isQuestReadyToFinish(Quest quest) {
        if (quest.parts != null) {
            Collection<QuestPart> parts = quest.parts.values();
            boolean completed = true;
            for (QuestPart part : parts) {
                if (part.threshold > questProgressForQuestId(quest.id, part.partId)) {
                    completed = false;
                    break;
                }
            }
            return completed;
        }
        return false;
    }

    /**
     * key must name a public boolean field of UserInfo. The field is set before the value is saved
     * under the same key, so a bad key throws first and neither step happens. The exception is
     * swallowed.
     */
    public void setValue(String key, boolean value) {
        try {
            Field field = UserInfo.class.getField(key);
            field.setBoolean(this, value);

            SharedPreferences prefs = AppBase.instance().getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * A non-numeric value is silently ignored. clientTime changes only when the server time
     * changes, so the pair records when the last new value arrived.
     */
    public void setServerTime(String value) {
        try {
            int newServerTime = Integer.parseInt(value);
            if (serverTime != newServerTime) {
                serverTime = newServerTime;
                clientTime = (int) (System.currentTimeMillis() / 1000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves all six flags under their field names, the same keys that setValue uses, and commit
     * writes them synchronously.
     */
    public void cacheSettings() {
        SharedPreferences prefs = AppBase.instance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSoundEnabled", isSoundEnabled);
        editor.putBoolean("isMusicSoundEnabled", isMusicSoundEnabled);
        editor.putBoolean("isEffectsSoundEnabled", isEffectsSoundEnabled);
        editor.putBoolean("isNotifyCropsEnabled", isNotifyCropsEnabled);
        editor.putBoolean("isNotifyCropsWateredEnabled", isNotifyCropsWateredEnabled);
        editor.putBoolean("isNotifyCommentsEnabled", isNotifyCommentsEnabled);
        editor.commit();
    }

    /**
     * Thresholds are checked from highest to lowest, and a ratio equal to a threshold falls into
     * that tier.
     */
    public static String happinessIconForRatio(float happinessRatio) {
        String happinessIcon;
        GameContext gcontext = GameContext.instance();
        if (happinessRatio >= gcontext.appConstants.happinessVeryHappy)
            happinessIcon = "happiness_icon_4.png";
        else if (happinessRatio >= gcontext.appConstants.happinessHappy)
            happinessIcon = "happiness_icon_3.png";
        else if (happinessRatio >= gcontext.appConstants.happinessNeutral)
            happinessIcon = "happiness_icon_2.png";
        else
            happinessIcon = "happiness_icon_1.png";
        return happinessIcon;
    }

    /**
     * -1 means no level has been computed yet.
     */
    private int cachedLevel = -1;
    /**
     * Recomputes only when the current level differs from the level the cached value was computed
     * for.
     */
    public int maxFactories() {
        int curLevel = this.getLevel();
        
        if (curLevel == this.cachedLevelForMaxFactories)
            return this.maxFactories;
        
        this.calculateMaxFactory();
        return this.maxFactories;
    }
    
    public int nextFactoryIncreaseLevel() {
        int curLevel = this.getLevel();
        
        if (curLevel == this.cachedLevelForMaxFactories)
            return this.nextFactoryIncreaseLevel;
        
        this.calculateMaxFactory();
        return this.nextFactoryIncreaseLevel;
    }
    
    /**
     * Schedule keys are level numbers as strings. previousLevel becomes the largest key at or
     * below the current level, and nextLevel becomes the smallest key above it. Example: keys 1, 5
     * and 10 at level 7 give the value stored under "5", with next level 10. At level 12 nextLevel
     * stays INVALID_LEVEL, which is reported as -1.
     */
    private void calculateMaxFactory() {
        int curLevel = this.getLevel();
        int previousLevel = 0;
        int nextLevel = INVALID_LEVEL;
        
        StormHashMap factorySchedule = GameContext.instance().factorySchedule;
        // With no schedule the cache level is left unchanged, so old values are returned and the
        // next call tries again.
        if (factorySchedule == null)
            return;
        
        Iterator<String> iter = factorySchedule.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // A key that does not parse as an integer throws NumberFormatException.
            int intValue = new Integer(key).intValue();
            if (intValue > previousLevel && intValue <= curLevel) {
                previousLevel = intValue;
            } else if (intValue > curLevel && intValue < nextLevel) {
                nextLevel = intValue;
            }
        }
        // When no key is at or below the level, previousLevel stays 0 and the value under "0" is
        // read.
        this.maxFactories = factorySchedule.getInt(Integer.toString(previousLevel));
        this.nextFactoryIncreaseLevel = nextLevel == INVALID_LEVEL ? -1 : nextLevel;
        this.cachedLevelForMaxFactories = curLevel;
    }
    
    public boolean unstoreItem(int itemId) {
        return unstoreItem(itemId, 1);
    }

    /**
     * Stored items are keyed by the unrotated item id, and an unrotated id of 0 fails. When fewer
     * than count are stored nothing changes and false is returned. Removing exactly the stored
     * count deletes the entry instead of leaving a zero count.
     */
    public boolean unstoreItem(int itemId, int count) {
        int unrotatedId = Item.loadById(itemId).getUnrotatedItemId();
        if (unrotatedId == 0)
            return false;
        UserItem ui = GameContext.instance().storedItems().get(String.valueOf(unrotatedId));
        if (ui == null || ui.count < count)
            return false;
        if (ui.count == count) {
            GameContext.instance().storedItems().remove(String.valueOf(unrotatedId));
        } else {
            ui.count -= count;
        }
        return true;
    }

    /**
     * Same selection as calculateMaxFactory, applied to the energy schedule. Example: keys 1 and 5
     * at level 3 give the value stored under "1", with next level 5.
     */
    private void calculateMaxEnergy() {
        int curLevel = this.getLevel();
        int previousLevel = 0;
        int nextLevel = INVALID_LEVEL;
        
        StormHashMap energySchedule = GameContext.instance().energySchedule;
        if (energySchedule == null)
            return;
        
        Iterator<String> iter = energySchedule.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            int intValue = new Integer(key).intValue();
            if (intValue > previousLevel && intValue <= curLevel) {
                previousLevel = intValue;
            } else if (intValue > curLevel && intValue < nextLevel) {
                nextLevel = intValue;
            }
        }
        this.maxEnergy = energySchedule.getInt(Integer.toString(previousLevel));
        this.nextEnergyIncreaseLevel = nextLevel == INVALID_LEVEL ? -1 : nextLevel;
        this.cachedLevelForMaxEnergy = curLevel;
    }
    
    /**
     * Recomputes only when the level differs from cachedLevelForMaxEnergy.
     */
    public int maxEnergy() {
        int curLevel = this.getLevel();
        
        if (curLevel == this.cachedLevelForMaxEnergy)
            return this.maxEnergy;
        
        this.calculateMaxEnergy();
        return this.maxEnergy;
    }

    public int nextEnergyIncreaseLevel() {
        int curLevel = this.getLevel();
        
        if (curLevel == this.cachedLevelForMaxEnergy)
            return this.nextEnergyIncreaseLevel;
        
        this.calculateMaxEnergy();
        return this.nextEnergyIncreaseLevel;
    }
    
    /**
     * Created on demand, so callers of this accessor never get null.
     */
    public StormHashMap savedState() {
        if (savedState == null) {
            savedState  = new StormHashMap();
        }        
        return savedState;                   
    }
    
    /**
     * Integer.valueOf throws NumberFormatException on a non-numeric string, and it is not caught
     * here.
     */
    public void setLevel(String newLevel) {
        this.level = Integer.valueOf(newLevel).intValue();
    }
    
}
