/*
 * Shared user-facing text constants: a coin-bonus format pattern and singular/plural currency
 * labels.
 */
package com.belratix.base;

public class AppStrings {
    /**
     * Format with an integer then a string; %% prints a literal percent sign.
     */
    public static final String S_ITEM_MASTERY_MORE_COINS = "+%d%% more coins when planting %s";
    public static final String S_FAVOR_POINT = "Gem";
    public static final String S_FAVOR_POINTS = "Gems";
}
