/*
 * Turns a karma score into a level and progress fractions, using the karmaRatingSchedule list from
 * the shared GameContext constants. Entry i of that list, parsed from its text to an int, is the
 * minimum karma for level i+1. The number of levels is the list size, and a null list gives zero
 * levels and zero thresholds.
 */
package com.belratix.dolphin.controllers.helpers;

import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;

public class KarmaHelper {

    public static int getKarmaMaxLevel() {
        int maxLevel = 0;
        ArrayList<Object> karmaRatingSchedule = GameContext.instance().appConstants.karmaRatingSchedule;
        if (karmaRatingSchedule != null) {
            maxLevel = karmaRatingSchedule.size();
        }
                
        return maxLevel;
    }
    
    public static boolean isKarmaLevelAtMax(int karmaLevel) {
        return karmaLevel == KarmaHelper.getKarmaMaxLevel();
    }
    
    public static int getKarmaThresholdForLevel(int level) {
        int karmaThreshold = 0;
        ArrayList<Object> karmaRatingSchedule = GameContext.instance().appConstants.karmaRatingSchedule;
        
        if (karmaRatingSchedule == null) {
            karmaThreshold = 0;
        } 
        else if (level <= 0) {
            karmaThreshold = 0;
        } 
        else if (level <= karmaRatingSchedule.size()) {
            try {
                // Levels are 1-based, so level 1 reads index 0; an entry that does not parse
                // leaves the threshold at 0.
                karmaThreshold = Integer.parseInt(karmaRatingSchedule.get(level - 1).toString());
            } catch (NumberFormatException e) {
            }
        } 
        else {
            // Levels past the end of the schedule use the threshold of the last level
            try {
                karmaThreshold = Integer.parseInt(karmaRatingSchedule.get(KarmaHelper.getKarmaMaxLevel() - 1).toString());
            } catch (NumberFormatException e) {
            }
        }
        
        return karmaThreshold;
    }
    
    public static int getKarmaLevel(int karma) {
        int karmaLevel = 0;
        ArrayList<Object> karmaRatingSchedule = GameContext.instance().appConstants.karmaRatingSchedule;
        
        if (karmaRatingSchedule != null) {
            // Scans from the top level down and stops at the first threshold met. With schedule
            // [0,100,250] and karma 120, index 2 fails and index 1 matches, giving level 2. Karma
            // below every entry stays at level 0.
            for (int i = karmaRatingSchedule.size() - 1; i >= 0; i--) {
                try {
                    if (karma >= Integer.parseInt(karmaRatingSchedule.get(i).toString())) {
                        karmaLevel = i + 1;
                        break;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        
        return karmaLevel;
    }
    
    public static float getKarmaPercentToMaxLevel(int karma) {
        float percent = -1.0f;
        int karmaLevel = getKarmaLevel(karma);
        
        // With a null or empty schedule the max level is 0, which equals the computed level 0, so
        // this returns 1.0.
        if (isKarmaLevelAtMax(karmaLevel)) {
            percent = 1.0f;
        } 
        else {
            int karmaThresholdForMaxLevel = getKarmaThresholdForLevel(getKarmaMaxLevel());
            // This is a share of the top threshold, not of the remaining range: karma 120 against
            // a top threshold of 250 gives 0.48.
            percent = (float) karma / karmaThresholdForMaxLevel;
        }
        
        return percent;
    }

    public static float getKarmaPercentToNextLevel(int karma) {
        float percent = -1.0f;
        int currentLevel = getKarmaLevel(karma);
        
        if (isKarmaLevelAtMax(currentLevel)) {
            percent = 1.0f;
        } 
        else {
            int currentThreshold = getKarmaThresholdForLevel(currentLevel);
            int nextThreshold = getKarmaThresholdForLevel(currentLevel + 1);
            
            // Karma 120 at level 2 with thresholds 100 and 250 gives 20/150, about 0.133. Next
            // thresholds that are not above the current one give 1.0.
            percent = ((nextThreshold > currentThreshold) ? ((float) (karma - currentThreshold)) / (nextThreshold - currentThreshold) : 1.0f);
            
        }
        
        return percent;
    }

}
