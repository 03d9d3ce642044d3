package com.belratix.dolphin.activity;

import com.belratix.app.controllers.GameController;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ReceivedGiftItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class MessageSources implements PostGameDataUpdateDelegate {
    public List<?> groupInvites;
    public List<?> partRequests;
    public List<?> receivedGifts;
    public List<?> attacks;
    public List<?> protectionEvents;
    private int unreadNewsCount = -1;
    private int unreadGiftNewsCount = 0;
    private HashSet<String> readGroupInvites = new HashSet<String>();
    private int lastReadPartRequestTime = 0;
    private int lastReadReceivedGiftTime = 0;
    private int lastReadReceivedAttackTime = 0;
    private int lastReadProtectionTime = 0;

    public MessageSources() {
        GameController gc = GameController.instance();
        gc.registerPostGameDataUpdateDelegate("groupInvites", this);
        gc.registerPostGameDataUpdateDelegate("news", this);
    }

    /**
     * @return true if there is any new message to handle; false otherwise.
     */
    public boolean hasNewMessages() {
        if (groupInvites == null) {
            fetchAll();
        }
        return newMessagesCount() > 0;
    }

    /**
     * @return number of messages the user has not seen yet.
     */
    public int unreadNewsCount() {

        if (unreadNewsCount < 0) {
            unreadNewsCount = 0;
            unreadGiftNewsCount = 0;

            for (Object requestItemObj : groupInvites) {
                StormHashMap requestItem = (StormHashMap) requestItemObj;
                String profileId = requestItem.getString("profileId");
                if (profileId != null && !readGroupInvites.contains(profileId)) {
                    unreadNewsCount++;
                }
            }

            for (Object partRequestObj : partRequests) {
                StormHashMap partRequest = (StormHashMap) partRequestObj;
                int createdTime = partRequest.getInt("createdTime");
                if (createdTime > lastReadPartRequestTime) {
                    unreadNewsCount++;
                }
            }

            for (Object receivedGiftObj : receivedGifts) {
                ReceivedGiftItem receivedGift = (ReceivedGiftItem) receivedGiftObj;
                if (!receivedGift.hasAcceptedGift) {
                    int receivedTime = receivedGift.receivedTime;
                    if (receivedTime > lastReadReceivedGiftTime) {
                        unreadGiftNewsCount++;
                    }
                }
            }
            unreadNewsCount += unreadGiftNewsCount;

            for (Object attackObj : attacks) {
                StormHashMap attack = (StormHashMap) attackObj;
                int createdTime = attack.getInt("createdTime");
                if (createdTime > lastReadReceivedAttackTime) {
                    unreadNewsCount++;
                }
            }

            for (Object protectionEventObj : protectionEvents) {
                StormHashMap protectionEvent = (StormHashMap) protectionEventObj;
                int createdTime = protectionEvent.getInt("createdTime");
                if (createdTime > lastReadProtectionTime) {
                    unreadNewsCount++;
                }
            }
        }

        return unreadNewsCount;
    }

    /**
     * @return number of gifts sent by neighbors the user
     *     have not been seen yet.
     */
    public int unreadGiftNewsCount() {
        unreadNewsCount();
        return unreadGiftNewsCount;
    }

    /**
     * Fetch all kinds of data from GameContext.
     */
    public void fetchAll() {
        fetchGroupData();
        fetchGiftData();
        fetchPartRequests();
        fetchAttacks();
        fetchProtectionEvents();
    }

    private List<?> clearOldArrayIfNewArrayIsNull(List<?> newArray, List<?> oldArray) {
        List list;
        if (newArray == null) {
            if (oldArray != null) {
                oldArray.clear();
            }
            else {
                oldArray = new ArrayList(1);
            }
            list = oldArray;
        }
        else {
            list = newArray;
        }
        return list;
    }

    private void fetchGroupData() {
        GameContext gcontext = GameContext.instance();
        groupInvites = clearOldArrayIfNewArrayIsNull(gcontext.groupInvites, groupInvites);
    }

    private void fetchGiftData() {
        GameContext gcontext = GameContext.instance();
        StormHashMap news = gcontext.news;
        receivedGifts = clearOldArrayIfNewArrayIsNull(
            ((news != null)? news.getArray("receivedGifts") : null), receivedGifts);
    }

    private void fetchPartRequests() {
        GameContext gcontext = GameContext.instance();
        StormHashMap news = gcontext.news;
        partRequests = clearOldArrayIfNewArrayIsNull(
            ((news != null)? news.getArray("partRequests") : null), partRequests);
    }

    private void fetchAttacks() {
        GameContext gcontext = GameContext.instance();
        StormHashMap news = gcontext.news;
        attacks = clearOldArrayIfNewArrayIsNull(
            ((news != null)? news.getArray("receivedAttacks") : null), attacks);
    }

    private void fetchProtectionEvents() {
        GameContext gcontext = GameContext.instance();
        StormHashMap news = gcontext.news;
        protectionEvents = clearOldArrayIfNewArrayIsNull(
            ((news != null)? news.getArray("protectionEvents") : null), protectionEvents);
    }

    public int newMessagesCount() {
        return groupInvites.size() + receivedGifts.size() + partRequests.size()
             + attacks.size() + protectionEvents.size();
    }

    /**
     * Reset unreadNewsCount and record time stamp according to current data.
     */
    public void resetUnreadNewsCount() {
        for (Object requestItemObj : groupInvites) {
            StormHashMap requestItem = (StormHashMap) requestItemObj;
            String profileId = requestItem.getString("profileId");
            if (profileId != null) {
                readGroupInvites.add(profileId);
            }
        }

        for (Object partRequestObj : partRequests) {
            StormHashMap partRequest = (StormHashMap) partRequestObj;
            int createdTime = partRequest.getInt("createdTime");
            if (createdTime > lastReadPartRequestTime) {
                lastReadPartRequestTime = createdTime;
            }
        }

        for (Object receivedGiftObj : receivedGifts) {
            ReceivedGiftItem receivedGift = (ReceivedGiftItem) receivedGiftObj;
            if (!receivedGift.hasAcceptedGift) {
                int receivedTime = receivedGift.receivedTime;
                if (receivedTime > lastReadReceivedGiftTime) {
                    lastReadReceivedGiftTime = receivedTime;
                }
            }
        }

        for (Object attackObj : attacks) {
            StormHashMap attack = (StormHashMap) attackObj;
            int createdTime = attack.getInt("createdTime");
            if (createdTime > lastReadReceivedAttackTime) {
                lastReadReceivedAttackTime = createdTime;
            }
        }

        for (Object protectionEventObj : protectionEvents) {
            StormHashMap protectionEvent = (StormHashMap) protectionEventObj;
            int createdTime = protectionEvent.getInt("createdTime");
            if (createdTime > lastReadProtectionTime) {
                lastReadProtectionTime = createdTime;
            }
        }

        unreadNewsCount = 0;
        unreadGiftNewsCount = 0;
    }

    // From PostGameDataUpdateDelegate:
    public void gameDataDidUpdate(String updatedDataName) {
        unreadNewsCount = -1;

        S8Activity currentActivity = AppBase.instance().currentActivity();
        if (currentActivity instanceof MessageCenterActivity) {
            currentActivity.refresh();
        } else {
            fetchAll();
        }
    }
}
