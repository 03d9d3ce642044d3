/*
 * Turns each game action into a named server call with key-value parameters and passes it to
 * StormApiBase. Every method except the five in READ_METHODS counts as blocking. Before a blocking
 * call is queued, the board's cached sales are flushed, and when it is sent the pending change
 * events go with it, unless it is login. If such a call gets no answer, its events go back to
 * GameContext. When game data comes back, the events are validated before the controller applies
 * that data.
 */
package com.belratix.dolphin;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.BoardManager;
import com.belratix.base.ApiCall;
import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.HttpClient;

/**
 * The game's server calls. State-changing calls run one after another on the StormApiBase thread
 * and carry the pending change events; reads run on threads of their own.
 */
public class StormApi extends StormApiBase {
	private static StormApi instance = null;

	// Calls that only read, so they need no place in the ordered queue.
	private static final Set<String> READ_METHODS = new HashSet<String>(Arrays.asList(
			"storedItems", "getGroupData", "getNewsFeed", "getComments", "loadForeignBoard"));

	static {
		// Loaded once when the class initialises; without the library the class can't be used at
		// all.
		System.loadLibrary("stormapi");
	}

	/**
	 * Synchronized lazy singleton; the first call also triggers the library load above.
	 */
	public static synchronized StormApi instance() {
		if (instance == null) {
			instance = new StormApi();
		}
		return instance;
	}

	@Override
	protected void addPiggyBackedParameters(ApiCall apiCall) {
		// Reads and login carry no events; login is blocking but is excluded here.
		if (!isBlockingCall(apiCall.method) || apiCall.method.equals("login")) {
			return;
		}
		GameContext gameContext = GameContext.instance();
		if (gameContext.hasChangeEvents()) {
			// A call that had no parameters gets a map, so the events always have somewhere to go.
			if (apiCall.parameters == null) {
				apiCall.parameters = new StormHashMap();
			}
			apiCall.parameters.put("changeEvents", gameContext.getChangeEvents());
		}
	}

	@Override
	protected StormHashMap executeHttpRequest(HttpClient httpClient, ApiCall apiCall, String urlStr, String paramStr,
			int retries) {
		StormHashMap result = super.executeHttpRequest(httpClient, apiCall, urlStr, paramStr, retries);
		// the change events of a call that got no answer wait for the next call (Try Again)
		if (result == null && apiCall.parameters.containsKey("changeEvents")) {
			GameContext.instance().returnChangeEvents();
		}
		return result;
	}

	@Override
	protected boolean isBlockingCall(String method) {
		// Any method not listed as a read, including a new one, is treated as blocking; a new
		// read-only call must be added to READ_METHODS to run on its own thread.
		return !READ_METHODS.contains(method);
	}

	@Override
	protected String getApiContext() {
		// Three AppConfig values joined with colons: OS name, OS version, market source.
		return AppConfig.OS_NAME + ":" + AppConfig.OS_VERSION + ":" + AppConfig.MARKET_SOURCE;
	}

	@Override
	protected void updateGameData(StormHashMap newGameData) {
		// of the events given back, those that the server's userInfo has acknowledged are dropped
		GameContext.instance().validateChangeEvents();
		// Events are validated first, before the controller sees the new data.
		GameController.instance().postUpdateGameData(newGameData);
	}

	private void call(String method, StormApiRequestDelegate delegate, Object... keysAndValues) {
		StormHashMap parameters = new StormHashMap();
		// keysAndValues alternates key and value: call("buyItem", d, "itemId", 5, "count", 1)
		// gives {itemId=5, count=1}. An odd count throws on the last key, and a non-String key
		// throws ClassCastException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		// The flush runs here on the caller's thread, before the call is queued; the matching test
		// in addPiggyBackedParameters attaches the events when the call is sent.
		if (isBlockingCall(method) && !method.equals("login")) {
			// the customers' sales that the board holds go with the call, so that its answer counts them
			BoardManager.instance().flushCachedQuantityChanges();
		}
		// Reads and blocking calls both go through here; StormApiBase picks the queue or a thread
		// of their own through isBlockingCall.
		asyncCallMethod(method, parameters, delegate);
	}

	public void login(StormApiRequestDelegate delegate) {
		call("login", delegate);
	}

	public void applyChanges(StormApiRequestDelegate delegate) {
		call("applyChanges", delegate);
	}

	public void storedItems(StormApiRequestDelegate delegate) {
		call("storedItems", delegate);
	}

	public void getGroupData(StormApiRequestDelegate delegate) {
		call("getGroupData", delegate);
	}

	public void getNewsFeed(StormApiRequestDelegate delegate) {
		call("getNewsFeed", delegate);
	}

	/** The wall of a player: callResult "comments" holds the rows. */
	public void getComments(String profileId, StormApiRequestDelegate delegate) {
		call("getComments", delegate, "profileId", profileId);
	}

	/** A neighbour's store: gameData foreignBoard and foreignProfileInfo. */
	public void loadForeignBoard(String profileId, StormApiRequestDelegate delegate) {
		call("loadForeignBoard", delegate, "profileId", profileId);
	}

	public void buyItem(int itemId, StormApiRequestDelegate delegate) {
		// A single-item purchase, with count 1.
		buyItem(itemId, 1, delegate);
	}

	public void buyItem(int itemId, int count, StormApiRequestDelegate delegate) {
		call("buyItem", delegate, "itemId", itemId, "count", count);
	}

	public void buyCash(int amount, StormApiRequestDelegate delegate) {
		call("buyCash", delegate, "amount", amount);
	}

	public void buyCrate(int itemId, StormApiRequestDelegate delegate) {
		call("buyCrate", delegate, "itemId", itemId);
	}

	public void sendGifts(int itemId, Set<String> profileIds, StormApiRequestDelegate delegate) {
		// The set is copied into a list, so the ids go to the server in the set's iteration order.
		call("sendGifts", delegate, "itemId", itemId, "profileIds", new ArrayList<String>(profileIds));
	}

	public void requestPart(int itemId, Set<String> profileIds, StormApiRequestDelegate delegate) {
		call("requestPart", delegate, "itemId", itemId, "profileIds", new ArrayList<String>(profileIds));
	}

	public void postComment(String comment, String profileId, StormApiRequestDelegate delegate) {
		call("postComment", delegate, "comment", comment, "profileId", profileId);
	}

	public void deleteComment(String commentId, StormApiRequestDelegate delegate) {
		call("deleteComment", delegate, "commentId", commentId);
	}

	public void acceptGift(String giftId, StormApiRequestDelegate delegate) {
		call("acceptGift", delegate, "giftId", giftId);
	}

	public void ignoreGift(String giftId, StormApiRequestDelegate delegate) {
		call("ignoreGift", delegate, "giftId", giftId);
	}

	public void setAvatar(String avatarItemKey, StormApiRequestDelegate delegate) {
		call("setAvatar", delegate, "avatarItemKey", avatarItemKey);
	}

	public void removeGroupMember(String profileId, StormApiRequestDelegate delegate) {
		call("removeGroupMember", delegate, "profileId", profileId);
	}

	public void acceptGroupInvite(String profileId, StormApiRequestDelegate delegate) {
		call("acceptGroupInvite", delegate, "profileId", profileId);
	}

	public void rejectGroupInvite(String profileId, StormApiRequestDelegate delegate) {
		call("rejectGroupInvite", delegate, "profileId", profileId);
	}

	public void inviteWithAccountName(String accountName, StormApiRequestDelegate delegate) {
		call("inviteWithAccountName", delegate, "accountName", accountName);
	}

	public void processAndroidMarketTransactions(int startId, String signedData, String signature,
			StormApiRequestDelegate delegate) {
		// The start id, the signed data and its signature are passed to the server unchanged.
		call("processAndroidMarketTransactions", delegate, "startId", startId, "signedData", signedData,
				"signature", signature);
	}
}
