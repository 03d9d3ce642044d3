/*
 * Holds the client's game state as one shared instance, mostly as public fields that the server
 * can overwrite by name through mergeChanges, which uses reflection. It also keeps the queue of
 * ChangeEvents. addChangeEvent appends to it, getChangeEvents numbers and serializes it,
 * returnChangeEvents requeues the last batch, and validateChangeEvents drops events the user's
 * version already covers. All of these lock the changeEvents list. The board type picks which
 * Board is current, and now() turns the local clock into server time using the offsets in
 * userInfo.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.Item;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class GameContext extends RootGameContext {
  /**
   * Supplies the clock offsets used by now() and the changeEventVersion counter used for event
   * numbering, and must be set before either is used; volatile makes a newly assigned object
   * visible to other threads.
   */
  public volatile UserInfo userInfo;
  public volatile AppConstants appConstants;

  public ProfileInfo foreignProfileInfo;
  public HashMap<String, Object> userAttractions;

  public String groupMarker;
  public ArrayList<Object> groupMembers;
  public ArrayList<Object> groupInvites;
  public ArrayList<Object> suggestedGroupInvites;

  public ArrayList<Integer> saleItems;
  public ArrayList<MarketTab> marketTabs;
  public ArrayList<AvatarMarketTab> avatarMarketTabs;
  public HashMap<String, CategorySlot> categorySlots;

  public Board board;
  public Board foreignBoard;

  public String systemDataVersion;

  public StormHashMap appResources;
  public StormHashMap offerItems;

  public LoginInfo loginInfo;

  public ArrayList<Object> levelSchedule;

  public HashMap<String, Quest> quests;
  public HashMap<String, Item> items;
  public HashMap<String, UserItem> storedItems;
  public HashMap<String, UserItemMastery> userItemMastery;
  public HashMap<String, ArrayList<ItemMastery>> itemMastery;
  public HashMap<String, Object> catalogs;
  public StormHashMap energySchedule;

  public ArrayList<OptionalNotice> optionalNotices;
  public ArrayList<Object> mandatoryNotices;
  public ArrayList<Object> contractCategories;
  public ArrayList<Object> giftCategories;
  public ArrayList<Object> receivedGifts;
  public HashMap<String, GiftItem> giftItems;

  public String serverReferenceTime;
  public int lastSimulationTime;
  public ArrayList<StormHashMap> karmaList;
  public StormHashMap breedingSlotsSchedule;
  public StormHashMap hotTip;
  public StormHashMap factorySchedule;
  public StormHashMap driveStarData;
  public StormHashMap spriteGroupTypes;
  public StormHashMap selectSpriteGroupTypeIds;
  public StormHashMap islandOverviews;
  public StormHashMap visitedIslandOverviews;
  public Object currentUserIsland;
  public Object currentIsland;
  public HashMap<String, CategorySlot> cachedCategorySlots;
  public HashMap<String, Item> cachedItems;
  public String cachedSystemDataVersion;

  public ArrayList<GameAppDescription> availableGameApps;
  public ArrayList<Object> appleStoreProductIds;
  public ArrayList<ProductInfo> androidMarketProductInfos;
  public StormHashMap androidPointPackages;
  public ArrayList<StormHashMap> tutorialData;

  // Pending change events, sent to the server by getChangeEvents().
  private ArrayList<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();
  // The events the last getChangeEvents() gave away, for returnChangeEvents().
  private ArrayList<ChangeEvent> sentChangeEvents = new ArrayList<ChangeEvent>();
  /**
   * Created on the first call to instance(); a context built with the public constructor is a
   * separate object.
   */
  private static GameContext instance = null;

  /**
   * Null for a context made directly with the constructor until setBoardType runs, in which case
   * currentBoard() returns null.
   */
  private CurrentBoardType boardType;

  /**
   * The first call creates the instance and sets the board type to Home, so later calls find board
   * as the current board.
   */
  public static GameContext instance() {

    if (instance != null) {
      return instance;
    }

    instance = new GameContext();
    instance.setBoardType(CurrentBoardType.Home);
    return instance;
  }

  public GameContext() {}

  /**
   * Home maps to board, while Foreign and Rival both map to foreignBoard. RpgArea, Arena, a null
   * type and any other value all give null.
   */
  public Board currentBoard() {
    if (boardType == CurrentBoardType.Home) {
      return board;
    } else if ((boardType == CurrentBoardType.RpgArea)
        || (boardType == CurrentBoardType.Arena)) {
      return null;
    } else if (boardType == CurrentBoardType.Foreign) {
      return foreignBoard;
    } else if (boardType == CurrentBoardType.Rival) {
      return foreignBoard;
    } else {
      return null;
    }
  }

  public CurrentBoardType boardType() {
    return boardType;
  }

  public void setBoardType(CurrentBoardType value) {
    // The type is stored first because currentBoard() reads it, so the cells updated below belong
    // to the board of the new type.
    boardType = value;

    // Apply the board type to the cells of the current board.
    Board curBoard = currentBoard();
    if (curBoard != null) {
      curBoard.setCellsToBoardType(value);
    }
  }

  public boolean isCurrentBoardForeign() {
    return boardType == CurrentBoardType.Foreign;
  }

  public boolean isCurrentBoardHome() {
    return boardType == CurrentBoardType.Home;
  }

  public boolean isCurrentBoardRpgArea() {
    return boardType == CurrentBoardType.RpgArea;
  }

  public boolean isCurrentBoardRival() {
    return boardType == CurrentBoardType.Rival;
  }

  public boolean isCurrentBoardArena() {
    return boardType == CurrentBoardType.Arena;
  }

  public int now() {
    // Adds the seconds elapsed since userInfo.clientTime to userInfo.serverTime; with clientTime
    // 1000, serverTime 5000 and a local clock at 1010 s it returns 5010.
    return (int) (System.currentTimeMillis() / 1000 - userInfo.clientTime) + userInfo.serverTime;
  }

  public double nowAsDouble() {
    // Same offset as now() but keeps the fractional seconds from the millisecond clock.
    return System.currentTimeMillis() / 1000.0 - userInfo.clientTime + userInfo.serverTime;
  }

  /**
   * Each key in result must name a public field of GameContext, including public fields it
   * inherits. Private fields such as the event queues cannot be reached this way. Each key is
   * handled on its own, so one failure is logged and the loop moves on to the next key.
   */
  public void mergeChanges(StormHashMap result) {
    Class<GameContext> t = GameContext.class;
    for (String key : result.keySet()) {
      Object value = result.get(key);
      Field f = null;
      try {
        // getField finds only public fields, so a key naming anything else ends in the
        // NoSuchFieldException branch.
        f = t.getField(key);
        Class<?> valueKlass = f.getType();
        // The marker "[empty]" clears the field and calls removeTimestampForKey; the continue
        // skips the updateTimestampForKey call below.
        if ("[empty]".equals(value)) {
          f.set(this, null);
          removeTimestampForKey(key);
          continue;
        } else if (value == JSONObject.NULL) {
          f.set(this, null);
        } else if (valueKlass == String.class) {
          // String fields take the value's toString(), so a number 12 is stored as "12".
          f.set(this, value.toString());
        } else {
          f.set(this, value);
        }
        updateTimestampForKey(key);
      } catch (SecurityException e) {
        Log.e("Storm8", "", e);
      } catch (NoSuchFieldException e) {
        // Unknown keys are only logged at debug level and otherwise ignored.
        Log.d("Storm8", "need to add " + key + " into GameContext");
      } catch (IllegalArgumentException e) {
        // Raised when the value cannot be assigned to the field's type; the field keeps its old
        // value.
        Log.e("Storm8",
            "wrong value type for " + key + "[" + f.getType().toString() + "]: "
                + value.getClass());
      } catch (IllegalAccessException e) {
        Log.e("Storm8", "", e);
      }
    }
  }

  public boolean hasChangeEvents() {
    return !changeEvents.isEmpty();
  }

  public int getNumberOfChangeEvents() {
    return changeEvents.size();
  }

  public void addChangeEvent(ChangeEvent changeEvent) {
    // The list itself is the monitor for every method that changes the queue, which is why
    // validateChangeEvents refills it in place rather than replacing it.
    synchronized (changeEvents) {
      changeEvents.add(changeEvent);
    }
  }

  /**
   * Returns the changes as a semicolon-delimited string of CSV-formatted change events. Resets the
   * events and updates the version numbers.
   */
  public String getChangeEvents() {
    StringBuilder changes = new StringBuilder(1000);
    synchronized (changeEvents) {
      if (changeEvents.size() > 0) {
        for (ChangeEvent ce : changeEvents) {
          // Pre-increment gives each event the next number in turn: with changeEventVersion 10 and
          // three events they get 11, 12 and 13, and the counter ends at 13.
          ce.version = ++userInfo.changeEventVersion;
          if (changes.length() > 0) {
            changes.append(";");
          }
          changes.append(ce.csv());
        }
        // The batch is copied before clearing so returnChangeEvents can requeue it. When the queue
        // is empty, sentChangeEvents keeps the previous batch and the method returns "".
        sentChangeEvents = new ArrayList<ChangeEvent>(changeEvents);
        changeEvents.clear();
      }
    }
    return changes.toString();
  }

  /**
   * Drops pending events only; sentChangeEvents and the version counter stay as they are.
   */
  public void resetChangeEvents() {
    synchronized (changeEvents) {
      changeEvents.clear();
    }
  }

  /**
   * Puts the events of the last getChangeEvents() back in front of the queue, and the version back
   * to the one before them, so that the next call sends them again as they were.
   */
  public void returnChangeEvents() {
    synchronized (changeEvents) {
      if (!sentChangeEvents.isEmpty()) {
        // For a batch numbered 11 to 13 the counter goes back to 10, so the next getChangeEvents
        // numbers them 11 to 13 again.
        userInfo.changeEventVersion = sentChangeEvents.get(0).version - 1;
        // The requeued batch goes ahead of events added since, which keep their order after it;
        // clearing sentChangeEvents makes a second call do nothing.
        changeEvents.addAll(0, sentChangeEvents);
        sentChangeEvents.clear();
      }
    }
  }

  /**
   * Removes events whose version is set and not greater than the user's current change event
   * version.
   */
  public void validateChangeEvents() {
    synchronized (changeEvents) {
      if (userInfo != null) {
        int version = userInfo.changeEventVersion;
        ArrayList<ChangeEvent> oldChangeEvents = new ArrayList<ChangeEvent>(changeEvents);
        // The same list is refilled in place, so every locker keeps using one monitor.
        changeEvents.clear();
        for (ChangeEvent ce : oldChangeEvents) {
          // With changeEventVersion 12, events numbered 11 and 12 are dropped, while 13 and any
          // unnumbered event with version 0 stay. When userInfo is null the queue is left
          // untouched.
          if (ce.version == 0 || ce.version > version) {
            changeEvents.add(ce);
          }
        }
      }
    }
  }

  /**
   * Returns the stored items, creating an empty map if none exists.
   */
  public HashMap<String, UserItem> storedItems() {
    if (storedItems == null) {
      storedItems = new HashMap<String, UserItem>();
    }
    return storedItems;
  }

  /**
   * A null argument is allowed; the next storedItems() call then creates an empty map in its
   * place.
   */
  public void setStoredItems(HashMap<String, UserItem> items) {
    storedItems = items;
  }

  public HashMap<String, UserItemMastery> userItemMastery() {
    // Same lazy pattern as storedItems(). It also rebuilds an empty map after mergeChanges has
    // cleared the public field to null.
    if (userItemMastery == null) {
      userItemMastery = new HashMap<String, UserItemMastery>();
    }
    return userItemMastery;
  }

  public HashMap<String, Object> userAttractions() {
    if (userAttractions == null) {
      userAttractions = new HashMap<String, Object>();
    }
    return userAttractions;
  }

  public ArrayList<Integer> saleItems() {
    if (saleItems == null) {
      saleItems = new ArrayList<Integer>();
    }
    return saleItems;
  }
}
