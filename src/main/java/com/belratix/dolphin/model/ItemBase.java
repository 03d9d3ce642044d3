/*
 * Defines the shared model for a catalog item: public fields hold its stats, bit flags in flags
 * back several predicates, and static and instance helpers search the global item map in
 * GameContext. Rotated variants are tied together through ids: the base id is subgroup, else
 * group, else id, and each quarter turn adds 100, so getRotation, rotations, getRotatedItem, parts
 * and getNumInStorage all rely on that scheme. Unlocking spends the user's favor, appends the id
 * to the user's unlocked list and queues a change event. Other helpers turn second counts into
 * display strings and split experience across preparation stages.
 */
package com.belratix.dolphin.model;

import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Type predicates such as isCrop, isAnimal or isTree return false at this level, while flag-backed
 * ones test single bits of flags.
 */
public abstract class ItemBase {
    /**
     * Values for rewardType; isUnlockable accepts only NONE and AVATAR_ITEM, and board expansion
     * looks for EXPAND_BOARD items, reading rewardValue and rewardValue2 as the new width and
     * height.
     */
    public static final int ITEM_REWARD_TYPE_NONE =0;
    public static final int ITEM_REWARD_TYPE_EXPAND_BOARD =1;
    public static final int ITEM_REWARD_TYPE_SPEND_CASH =2;
    public static final int ITEM_REWARD_TYPE_FERTILIZER =3;
    public static final int ITEM_REWARD_TYPE_FERTILIZE_ALL =4;
    public static final int ITEM_REWARD_TYPE_CRATE =5;
    public static final int ITEM_REWARD_TYPE_GATHER_HELPER =6;
    public static final int ITEM_REWARD_TYPE_REFILL_ENERGY =7;
    public static final int ITEM_REWARD_TYPE_TOOL =8;
    public static final int ITEM_REWARD_TYPE_AVATAR_ITEM =9;

    public static final int ITEM_CREATION_TIME =30;

    /**
     * Each flag is a distinct power of two tested with flags & X, so one item can carry several
     * flags at once.
     */
    public static final int ITEM_FLAG_NONE = 0;
    public static final int ITEM_FLAG_FENCE =		1;
    public static final int ITEM_FLAG_SHOWS_CONSTRUCTION =2;
    public static final int ITEM_FLAG_LOOT =		4;
    public static final int ITEM_FLAG_STORABLE =	8;
    public static final int ITEM_FLAG_ROAD =		16;
    public static final int ITEM_FLAG_RIVER =		32;
    public static final int ITEM_FLAG_FAST =		64;
    public static final int ITEM_FLAG_FOREVER =		128;
    public static final int ITEM_FLAG_EASY =		512;
    public static final int ITEM_FLAG_OBSTACLE =	1024;
    public static final int ITEM_FLAG_VIRTUAL = 	2048;
    public static final int ITEM_FLAG_CONSUMABLE = 	4096;
    public static final int ITEM_FLAG_HAS_NIGHT_IMAGE = 8192;
    public static final int ITEM_FLAG_RANDOMIZE =	256;
    public static final int ITEM_FLAG_SPECIAL = 	(0x10000);

    /**
     * cursorKey forces a 1x1 key for the cleared item, and getCostForAction charges this item's
     * cost for action 8.
     */
    public static final int ITEM_ID_CLEARED = 2;
    public static final int ITEM_ID_HARVESTED = 3;

    /**
     * Compared by canChainWith; ITEM_NOT_CHAINABLE (0) turns chaining off.
     */
    public static final int ITEM_CHAIN_TYPE_ROAD = 1;
    public static final int ITEM_CHAIN_TYPE_RIVER = 2;

    public int id;
    public String imagePath;
    public String previewImagePath;

    /**
     * Stays -1 until assigned; isConstructablePart compares category with 22.
     */
    public int category = -1;
    public int subcategory = -1;
    /**
     * A zero group or subgroup gives an item no rotations; when set, getUnrotatedItemId prefers
     * subgroup over group.
     */
    public int group;
    public int subgroup;
    public int minLevel;
    public int minGroupSize;
    /**
     * Counted in seconds, judging by how maturityStrings divides it into minutes and hours.
     */
    public int maturity;
    public long cost;
    public int favorCost;
    public long income;
    public long sellingPrice;
    public int food;
    public int energy;
    public int lifespan;
    public String name;
    public String namePlural;
    public String helpText;

    public int casualtyRate;
    public int happiness;
    public int defense;
    public int offense;
    public int population;
    public boolean featured;

    public int flags;

    public int requirementItemId;
    public int completeFp;
    public int restoreFp;
    /**
     * Private so that unlockFp() can report 0 whenever the item is not unlockable.
     */
    private int unlockFp;

    public int harvestExperience;

    public int requiredFood;

    public int maxAllowed;

    public int rewardType;
    public int rewardValue;
    public int rewardValue2;

    public int itemChainType;

    public int harvestedItemId;

    /**
     * Read directly only for the unrotated base item; rotated variants reach it through parts().
     */
    public StormHashMap parts;

    /**
     * An absolute time compared with GameContext now() in getTimeLeft.
     */
    public int expiryTime;

    /**
     * cursorKey and the world point denominators treat 120 units as one grid cell.
     */
    public int width;
    public int height;

    public int displayOrder;

    public int quantity;

    public int requiredEnergy;
    public int experience;
    public int color;
    public int requiredToolId;
    public StormHashMap croppedImageInfo;
    /**
     * Entries lacking postPreparation count as preprocessing stages, and the list size splits
     * experience between stages and finish.
     */
    public ArrayList<StormHashMap> preparationStages;

    public static final int ITEM_COLOR_RED	   =1;
    public static final int ITEM_COLOR_ORANGE  =2;
    public static final int ITEM_COLOR_YELLOW  =3;
    public static final int ITEM_COLOR_GREEN   =4;
    public static final int ITEM_COLOR_BLUE    =5;
    public static final int ITEM_COLOR_PURPLE  =6;
    public static final int ITEM_COLOR_BROWN   =7;
    public static final int ITEM_COLOR_DARKGRAY =8;
    public static final int ITEM_COLOR_LIGHTGRAY =9;

    public static final int ROTATION_SW	=0;
    public static final int ROTATION_SE	=1;
    public static final int ROTATION_NE	=2;
    public static final int ROTATION_NW	=3;

    /**
     * Indexed by the ROTATION_* values 0 to 3.
     */
    public static final String[] ROTATION_STRINGS = {
            "SW",
            "SE",
            "NE",
            "NW"
    };

    /**
     * Source of the offset values read by getOffset, getOffsetDetail and getOffsetConfirm.
     */
    public StormHashMap itemView = new StormHashMap();
    /**
     * Filled lazily by cursorKey and never cleared, so width or height changed later does not
     * change the key.
     */
    private String _cursorKey = null;

    public static final int ITEM_NOT_CHAINABLE = 0;

    // for drive scene
    private Vertex offset = null;
    /**
     * Set with offset on the first getOffset call, so later changes to itemView are not picked up.
     */
    private boolean offsetSet = false;


    /**
     * Scans every entry and matches on the item's id field rather than the map key, so the cost
     * grows with the catalog; returns null when no item has the id.
     */
    public static Item loadById(int itemId) {
        Item valueReturned;
        HashMap<String,Item> items = GameContext.instance().items;
        for (String key : items.keySet()) {
            valueReturned = items.get(key);
            if (valueReturned.id == itemId) {
                return valueReturned;
            }
        }
        return null;
    }

    // Items unlocked at the given level that cost no favor and are visible in the market.
    public static List<Item> loadItemsAtLevel(int level) {
        // Requires an exact level match, and the list order follows the map's iteration order.
        ArrayList<Item> result = new ArrayList<Item>();
        for (Map.Entry<String,Item> entry : GameContext.instance().items.entrySet()) {
            Item item = entry.getValue();
            if (item.minLevel == level && item.favorCost == 0 && MarketActivity.staticIsItemVisible(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * True whenever the mastery map has a key equal to the decimal id string, even if its list is
     * empty; false when the map is null.
     */
    public boolean hasItemMastery() {
        boolean hasMastery = false;
        HashMap<String, ArrayList<ItemMastery>> itemMastery = GameContext.instance().itemMastery;
        if(itemMastery != null) {
            ArrayList<ItemMastery> im = itemMastery.get(String.valueOf(id));
            hasMastery = im != null;
        }
        return hasMastery;
    }

    public boolean isFence() {return ((flags & ITEM_FLAG_FENCE) != 0);}
    public boolean isFactory() {return false;}
    public boolean isSpecialFactory() {return false;}
    public boolean isContract() {return false;}
    public boolean isCrop() {return false;}
    public boolean isAnimal() {return false;}
    public boolean isTree() {return false;}
    public boolean canWater() {return false;}
    public boolean isRoad() {return (flags & ITEM_FLAG_ROAD) != 0;}
    public boolean isRiver() {return (flags & ITEM_FLAG_RIVER) != 0;}
    public boolean isServiceBuilding() {return false;}
    public boolean isFood() {return false;}
    public boolean isEnergyRefill() {return false;}
    public boolean showsConstruction() {return (flags & ITEM_FLAG_SHOWS_CONSTRUCTION) != 0;}
    public boolean isEasy() {return (flags & ITEM_FLAG_EASY) != 0;}

    /**
     * Builds the key from grid cells: whole cells, then an optional fraction in hundredths with
     * trailing zeros stripped. Example: width 180 and height 240 give 1 and 60*100/120 = 50, cut
     * to 5, against 2 and 0, so the key is "1_5x2".
     */
    public String cursorKey() {
        if (_cursorKey == null) {
            // Float division truncated to int yields whole cells, and width % 120 is the leftover
            // turned into hundredths of a cell.
            int gridWidth = (int)(width / 120f);
            int gridWidthDecimalPart = (int)((width % 120) * 100f / 120f);
            // least significant digit of gridWidthDecimalPart should not be 0
            while ((gridWidthDecimalPart > 0) && ((gridWidthDecimalPart % 10) == 0)) {
                gridWidthDecimalPart = gridWidthDecimalPart / 10;
            }
            int gridHeight = (int)(height / 120f);
            int gridHeightDecimalPart = (int)((height % 120) * 100f / 120f);
            // least significant digit of gridHeightDecimalPart should not be 0
            while ((gridHeightDecimalPart > 0) && ((gridHeightDecimalPart % 10) == 0)) {
                gridHeightDecimalPart = gridHeightDecimalPart / 10;
            }

            // The cleared item keys as 1x1 regardless of its stored size.
            if (id == ITEM_ID_CLEARED) {
                gridWidth = 1;
                gridHeight = 1;
                gridWidthDecimalPart = 0;
                gridHeightDecimalPart = 0;
            }

            String key = null;
            if (gridWidthDecimalPart == 0 && gridHeightDecimalPart == 0) {
                // width is integer part and height is integer part
                key = gridWidth + "x" + gridHeight;
            } else if (gridWidthDecimalPart == 0) {
                // width is integer part and height is both integer part and decimal part
                key = gridWidth + "x" + gridHeight + "_" + gridHeightDecimalPart;
            } else if (gridHeightDecimalPart == 0) {
                // width is integer part and decimal part and height is integer part
                key = gridWidth + "_" + gridWidthDecimalPart + "x" + gridHeight;
            } else {
                // width is integer part and decimal part and height is both integer part and decimal part
                key = gridWidth + "_" + gridWidthDecimalPart
                        + "x" + gridHeight + "_" + gridHeightDecimalPart;
            }

            _cursorKey = key;
        }

        return _cursorKey;
    }


    /**
     * Gathers every catalog item sharing this group and subgroup, placed by rotation slot 0 to 3,
     * with extra items for an occupied slot appended after the slots.
     */
    public ArrayList<Item> rotations() {
        ArrayList<Item> returnArray = new ArrayList<Item>();
        // A zero group or subgroup returns a list holding only this item, without touching the
        // catalog.
        if (group == 0 ||
                subgroup == 0) {
            // No rotations.
            returnArray.add((Item)this);
            return returnArray;
        }

        ArrayList<Item> result = new ArrayList<Item>();

        // Four null placeholders let set(rotation, item) address slots by index, since getRotation
        // returns 0 to 3.
        for (int i = 0; i < 4; i++) {
            result.add(null);
        }

        Set<Map.Entry<String,Item>> items = GameContext.instance().items.entrySet();
        for (Map.Entry<String,Item> element : items) {
            Item item = element.getValue();
            if ((item.group == this.group) &&
                    (item.subgroup == this.subgroup)) {
                int rotation = item.getRotation();
                if (result.get(rotation) != null) {
                    // Item already exists, add to end.
                    result.add(item);
                } else {
                    result.set(rotation, item);
                }
            }
        }

        // Empty slots are dropped, so items only at SW and NE yield a two-entry list with no gaps.
        for (Item resultItem : result) {
            if (resultItem != null) {
                returnArray.add(resultItem);
            }
        }

        return returnArray;
    }

    /**
     * During the tutorial this is false whatever the storable flag says.
     */
    public boolean isStorable() {
        return (!TutorialParser.instance().isUserInTutorial() && (flags & ITEM_FLAG_STORABLE) != 0);
    }

    public boolean isRotatable() {
        // Needs at least two rotations, and rotations() rescans the whole catalog on each call.
        return (!TutorialParser.instance().isUserInTutorial() && rotations().size() > 1);
    }

    public int getUnrotatedItemId() {
        // Example: subgroup 500 gives 500; subgroup 0 and group 300 give 300; with both zero the
        // item's own id is returned.
        return this.subgroup > 0 ? this.subgroup :
                (this.group > 0 ? this.group : this.id);
    }

    public int getRotatedItemId(int rotationCount) {
        // Example: base 500 with rotationCount 2 gives 700.
        return getUnrotatedItemId() + rotationCount * 100;
    }

    // NOTE: Returns null if can't be rotated.
    public Item getRotatedItem() {
        // The next item in rotation order is returned, wrapping to index 0, so a one-entry list
        // returns this item again.
        ArrayList<Item> rotations = this.rotations();

        // Determine which rotation the item is currently in.
        int currentRotationIndex = rotations.indexOf(this);
        if (currentRotationIndex < 0) {
            return null;
        }

        Item rotatedItem = null;
        if ((currentRotationIndex + 1) < rotations.size()) {
            rotatedItem = rotations.get(currentRotationIndex + 1);
        } else {
            rotatedItem = rotations.get(0);
        }
        return rotatedItem;
    }

    /**
     * Compares id with base, base+100, base+200 and base+300. Example: base 500 and id 700 give 2;
     * an id matching none of the four gives 0.
     */
    public int getRotation() {
        int rotatedItemId = this.getUnrotatedItemId();
        int rotationCount = 0;
        boolean foundRotation = false;

        for (int i = 0; i < 4; i++, rotationCount++, rotatedItemId += 100) {
            if (this.id == rotatedItemId) {
                foundRotation = true;
                break;
            }
        }

        return foundRotation ? rotationCount : 0;
    }


    public boolean updatesFrame() {
        return false;
    }

    public float getOffsetDetail() {
        return itemView.getFloat("offsetDetail");
    }

    public float getOffsetConfirm() {
        return itemView.getFloat("offsetConfirm");
    }

    public Vertex getOffset() {
        if (!offsetSet) {
            offset = Vertex.make(itemView.getFloat("offsetX"),
                    itemView.getFloat("offsetY"),
                    itemView.getFloat("offsetZ"));
            offsetSet = true;
        }
        // The stored offset is passed to Vertex.make instead of being returned itself.
        return Vertex.make(offset);
    }

    public int getXWorldPointDenominator() {
        // Integer division: width 60 gives 2, width 50 gives 2, and a width of 0 or above 120
        // gives 1.
        return ((this.width <= 120 && this.width >= 1) ? (120 / this.width) : 1);
    }

    public int getZWorldPointDenominator() {
        return ((this.height <= 120 && this.height >= 1) ? (120 / this.height) : 1);
    }

    /**
     * Actions 2 and 7 charge this item's cost, action 8 charges the cleared item's cost, and every
     * other action costs 0.
     */
    public long getCostForAction(int action) {
        switch (action) {
            case 2:
            case 7:
            	return this.cost;
            case 8:
            	Item composterItem = Item.loadById(ItemBase.ITEM_ID_CLEARED);
            	return composterItem.cost;

        }
        return 0;
    }

    /**
     * Unlike the coin cost, action 8 uses this item's own favorCost.
     */
    public int getFavorCostForAction(int action) {

        switch (action) {
            case 2:
            case 7:
            case 8:
                return this.favorCost;

        }
        return 0;
    }

    public boolean isGroundTile() {
        return false;
    }

    public boolean isWallDecoration() {
        return false;
    }

    public boolean isWallTile() {
        return false;
    }

    public boolean isVirtual() {
        // For a single-bit flag this equals testing for a nonzero result.
        return ((this.flags & ITEM_FLAG_VIRTUAL) == ITEM_FLAG_VIRTUAL);
    }

    /**
     * Collects each item in the same group whose subgroup equals its own id, that is one base item
     * per subgroup; a zero group gives an empty list.
     */
    public ArrayList<Item> getVariations() {
        ArrayList<Item> result = new ArrayList<Item>();
        if (this.group != 0) {
            for (Map.Entry<String,Item> entry : GameContext.instance().items.entrySet()) {
                Item item = entry.getValue();
                if (item.group == this.group && item.subgroup == item.id) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    public boolean hasVariations() {
        return (this.getVariations().size() > 1);
    }

    public boolean isChainable() {
        return (this.itemChainType != ITEM_NOT_CHAINABLE);
    }

    /**
     * True only when both chain types are nonzero and equal.
     */
    public boolean canChainWith(Item otherItem) {
        return ((this.isChainable() && otherItem.isChainable())
                ? (this.itemChainType == otherItem.itemChainType)
                : false);
    }

    /**
     * A null list gives 0; stages marked postPreparation are not counted.
     */
    public int getPreprocessingStageCount() {
        int count = 0;
        if (preparationStages != null) {
            for (StormHashMap prepStage : preparationStages) {
                if (!prepStage.getBoolean("postPreparation")) {
                    count++;
                }
            }
        }
        return count;
    }


    public float getMaturityMultiplier() {
        return 1.0f;
    }

    /**
     * Rounds up within each unit. Example: 90 seconds left gives ceil(1.5) = "2 mins left", 3599
     * gives "60 mins left", and expired items give an empty string.
     */
    public String getTimeLeft() {
        int timeLeft = this.expiryTime - GameContext.instance().now();
        String returnString = null;
        if (timeLeft <= 0) {
            returnString = "";
        } else if (timeLeft < 60) {
            returnString = timeLeft + (timeLeft != 1 ? " seconds" : " second") + " left";
        } else if (timeLeft < 3600) {
            int timeLeftMins = (int)Math.ceil(timeLeft / 60f);
            returnString = timeLeftMins + (timeLeftMins != 1 ? " mins" : " min") + " left";
        } else if (timeLeft < 86400) {
            int timeLeftHours = (int)Math.ceil(timeLeft / 3600f);
            returnString = timeLeftHours + (timeLeftHours != 1 ? " hours" : " hour") + " left";
        } else {
            int timeLeftDays = (int)Math.ceil(timeLeft / 86400f);
            returnString = timeLeftDays + (timeLeftDays != 1 ? " days" : " day") + " left";
        }
        return returnString;
    }

    public int getNumInStorage() {
        // Counted by the unrotated id, so every rotation of an item reports the same storage
        // count.
        return BoardManager.instance().numberOfItemsInStorage(this.getUnrotatedItemId());
    }

    /**
     * Orders by displayOrder ascending; a pair with any non-Item element compares equal.
     */
    public static void sortByDisplayOrder(List<Object> itemList) {
        Collections.sort(itemList, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                int returnValue = 0;
                if ((o1 instanceof Item) &&
                        (o2 instanceof Item)) {
                    returnValue = (((Item)o1).displayOrder - ((Item)o2).displayOrder);
                }
                return returnValue;
            }
        });
    }

    /**
     * Always false during the tutorial, which also makes unlockFp() and isUnlocked() report 0 and
     * false there.
     */
    private boolean isUnlockable() {
        return (!TutorialParser.instance().isUserInTutorial()) &&
                (this.rewardType == ITEM_REWARD_TYPE_NONE ||
                        this.rewardType == ITEM_REWARD_TYPE_AVATAR_ITEM);
    }

    public int unlockFp() {
        if (this.isUnlockable()) {
            return this.unlockFp;
        }
        return 0;
    }


    /**
     * Membership is checked against both the unrotated id and this.id, which tryUnlock stores, so
     * a rotated variant unlocked there reads as unlocked.
     */
    public boolean isUnlocked() {
        List<Integer> itemIdStrings = GameContext.instance().userInfo.unlockedItemIds;
        return (this.isUnlockable() &&
                itemIdStrings != null &&
                (itemIdStrings.indexOf(this.getUnrotatedItemId()) >= 0 ||
                        itemIdStrings.indexOf(this.id) >= 0));
    }

    /**
     * Returns false with no change when the item is already unlocked, not unlockable, or the favor
     * balance is below the price. Otherwise, in order, it deducts favor, queues an UnlockItem
     * event stamped with now(), creates the unlocked list if needed and appends this.id.
     */
    public boolean tryUnlock() {
        UserInfo user = GameContext.instance().userInfo;
        boolean returnValue = false;

        if (!this.isUnlocked() &&
                this.isUnlockable()) {
            if (user.favorAmount >= this.unlockFp()) {
                user.favorAmount -= this.unlockFp();

                ChangeEvent.UnlockItem event = new ChangeEvent.UnlockItem();
                event.time = GameContext.instance().now();
                event.itemId = this.id;
                GameContext.instance().addChangeEvent(event);

                if(user.unlockedItemIds == null) {
                    user.unlockedItemIds = new ArrayList<Integer>();
                }
                user.unlockedItemIds.add(this.id);
                returnValue = true;
            }
        }
        return returnValue;
    }

    public void setUnlockFp(int fp) {
        unlockFp = fp;
    }

    public void setUnlockFp(String fp) {
        // Integer.valueOf throws NumberFormatException for a null or non-numeric string, leaving
        // unlockFp unchanged.
        unlockFp = Integer.valueOf(fp);
    }

    public List<String> maturityStrings() {
        return maturityStrings(this.maturity);
    }

    public boolean isDisplay() {
        return false;
    }

    public boolean isRack() {
        return false;
    }

    /**
     * Returns a two-entry list of quantity and unit label. Hours from 22 to 26 show as 1 Day, and
     * similar bands near 48, 72 and 96 hours show as 2, 3 and 4 Days. Example: 5400 gives
     * ceil(1.5) = "2","Hrs", and 90000 gives 25 hours, shown as "1","Day".
     */
    public static List<String> maturityStrings(int maturity) {
        String quantity = "0";
        String period = "Secs";
        if (maturity < 60) {
            // Values below 60 always use "Secs", even 1, and negative values land here too.
            quantity = "" + maturity;
            period = "Secs";
        } else if (maturity < 3600) {
            int mins = (int) Math.ceil(maturity / 60f);
            quantity = "" + mins;
            period = (mins == 1) ? "Min" : "Mins";

        } else {
            int hours = (int) Math.ceil(maturity / 3600f);
            if (hours == 1) {
                quantity = "1";
                period = "Hour";
            } else if (hours >= 22 && hours <= 26) {
                quantity = "1";
                period = "Day";

            } else if (hours >= 46 && hours <= 50) {
                quantity = "2";
                period = "Days";
            } else if (hours >= 70 && hours <= 74) {
                quantity = "3";
                period = "Days";
            } else if (hours >= 94 && hours <= 98) {
                quantity = "4";
                period = "Days";
            } else {
                // Hours outside the day bands stay in hours, for example 30 or 120 hours.
                quantity = "" + hours;
                period = "Hrs";
            }
        }
        ArrayList<String> ret = new ArrayList<String>(2);
        ret.add(quantity);
        ret.add(period);
        return ret;
    }

    public boolean isConstructable() {
        // Goes through parts(), so a rotated variant is constructable exactly when its base item
        // is.
        return (this.parts() != null && this.parts().size() > 0);
    }

    public boolean isConstructablePart() {
        return this.category == 22;
    }

    /**
     * A rotated variant loads its base item by id and returns that item's parts.
     */
    public StormHashMap parts() {
        int unrotatedItemId = this.getUnrotatedItemId();
        if (unrotatedItemId == this.id) {
            return this.parts;
        } else {
            Item unrotatedItem = Item.loadById(unrotatedItemId);
            return unrotatedItem.parts();
        }
    }

    /**
     * Items with preparation stages grant one stage's share on placement; constructable items
     * without stages grant 0; everything else grants full experience.
     */
    public int addToWorldExperience() {
        if(this.preparationStages != null && !this.preparationStages.isEmpty()) {
            return this.preparationExperience();
        } else if(this.isConstructable()) {
            return 0;
        } else {
            return this.experience;
        }
    }

    public int preparationExperience() {
        if(this.preparationStages != null && !this.preparationStages.isEmpty()) {
            // Adding 1.0 forces floating division into stages plus one shares. Example: experience
            // 100 with 3 stages gives floor(100/4) = 25.
            return (int)Math.floor(this.experience / (this.preparationStages.size() + 1.0));
        } else {
            return 0;
        }
    }

    public List<Integer> netFinishExperience() {
        List<Integer> exps = new ArrayList<Integer>();
        if(this.preparationStages != null && !this.preparationStages.isEmpty()) {
            // The finish gets what the stages did not use: 100 - 3*25 = 25, which also absorbs any
            // remainder left by flooring.
            exps.add(this.experience - this.preparationStages.size() * this.preparationExperience());
        } else {
            exps.add(this.experience);
        }
        return exps;
    }

    public String toString() {
        return String.format("Item(%s,cat=%d,sub=%d))", this.name, this.category, this.subcategory);
    }

    // for drive
    public String avatarLocationKey() {
        return null;
    }

}
