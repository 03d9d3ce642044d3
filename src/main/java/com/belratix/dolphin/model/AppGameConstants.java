/*
 * Holds the game-wide settings as public fields on a subclass of AppConstantsBase, with no methods
 * of its own. Other code reads them directly through GameContext; AvatarBase, for example, copies
 * avatarStepSize from GameContext.instance().appConstants when each avatar is constructed.
 */
package com.belratix.dolphin.model;

import com.belratix.base.AppConstantsBase;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

/**
 * No field has an initializer, so until something assigns them every number reads as zero, every
 * boolean as false and every string, map or list as null.
 */
public class AppGameConstants extends AppConstantsBase {
    public boolean isFacebookEnabled;
    public String appSpecificAppStoreUrlPrefix;
    public String appSpecificAppStoreUrlPostfix;
    
    public String serverImagePathRoot;
    public StormHashMap uiImagePaths;
    public String itemImagePath;
    public String itemThumbnailImagePath;
    public String itemPreviewImagePath;
    public String itemCategoryImagePath;
    public String questThumbnailImagePath;
    
    public int changeEventSyncInterval;
    public boolean allowFacebookInvite;
    
    public int minimumLevelForQuestMastery;
    public int minimumLevelForItemMastery;
    public int masteryPointsForHarvestingItem;
    public int masteryPointsForPlantingItem;
    
    public int defaultMaxEnergy;
    public int maxEnergyLevelIncrement;
    public int energyRecoveryTime;
    public int newbieHelpTextDelayMultiplier;
    
    public int rewardEnableFlags;
    
    public int tutorialItemId;
    public boolean isTutorialDisabled;
    public String tutorialProfileId;
    
    public float happinessHappy;
    public float happinessVeryHappy;
    public float happinessNeutral;
    public float happinessSad;
    
    public String fbApiKey;
    public String fbPermissions;
    public String fbConnectProxy;
    public boolean giftRecipientPreSelect;
    
    public boolean showFarmBorder;
    
    public float zoomMinRatio;
    
    public String defaultAvatar;
    public ArrayList<String> mandatoryAvatarItemLocations;
    public int avatarStepFrequency;
    /**
     * AvatarBase.step adds this to its progress on each call, and moves to the next path point
     * once the progress reaches 1.0. With 0.25, for example, the avatar is interpolated at 0.25,
     * 0.5 and 0.75 and lands on the next point on the fourth call.
     */
    public float avatarStepSize;
    
    public String invitationEmailSubject;
    public String invitationEmailBody;
    public String invitationTextBody;
    
    public int waterHarvestExperienceBonus;
    public int waterHarvestCashBonus;
    public long waterActionCashBonus;
    public int waterActionKarmaBonus;
    public int waterHarvestKarmaBonus;
    public int waterActionExpBonus;
    
    public int energyIncrement;
    public int energyPurchaseItemId;
    
    public String defaultQuestPartImage;
    
    public int newbieLevel;
    
    public int storedItemTimeout;
    
    public int saleEndTime;
    
    public int cashStoreCategory;
    public int cashStoreSubcategory;
    
    public int fpStoreCategory;
    public int fpStoreSubcategory;
    
    public int cashRewardPileAmount;
    
    public String colorButtonImagePath;
    
    public int changeNameCost;
    
    public float rewardShowingPeriod;
    
    public int sellItemCostConfirmThreshold;
    
    public int fertilizeAllItemId;
    
    public int gatherAllWateredBuildingItemId;
    
    public int gatherAllAnimalsTreesItemId;
    
    public boolean showMessageCenterAtLogin;
    
    public int fertilizerItemId;
    
    public int loginTimeout;
    
    public int maxFpSuggestion;
    
    /**
     * Typed as a list of Object, so readers must cast each element themselves.
     */
    public ArrayList<Object> karmaRatingSchedule;
    
    public int cancelFactoryContractRefundPercentage;
}
