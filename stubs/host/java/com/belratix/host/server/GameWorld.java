/*
 * Stand-in for the game server's data and rules behind api.php (used by GameServer): the world of
 * world.json (one player, the neighbours, the system data) and the state that later answers read
 * (session, cash and gems, unlocked items, stored items, gifts, part requests, walls, neighbours and
 * invites, the acknowledged change event version). The game rules run in the client; the change
 * events it sends are applied here with the same amounts (coins, gems, experience, quest progress,
 * item mastery, stored items and the store's cells, floor and walls), so later answers agree.
 */
package com.belratix.host.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameWorld {
	final String base;
	private final JSONObject world;
	private final JSONObject system;
	private final JSONObject players;
	private final JSONObject userInfo;
	private final JSONObject board;
	private final String me;
	private final JSONObject storedItems = new JSONObject();
	private final JSONArray receivedGifts;
	private final JSONArray partRequests;
	private final JSONObject walls;
	private final JSONArray neighbors, invites, suggested, sentInvites = new JSONArray();
	private final JSONObject giftedToday = new JSONObject(), visitedToday = new JSONObject(), orders = new JSONObject();
	private final int startTime = now();
	private String token;
	private int serial;

	GameWorld(String base) {
		this.base = base;
		try {
			String text = new String(GameServer.readAll(GameWorld.class.getResourceAsStream("world.json")),
					StandardCharsets.UTF_8);
			// "{now-600}" is a time 600 seconds before the start
			Matcher time = Pattern.compile("\\{now(?:-(\\d+))?\\}").matcher(text.replace("{base}", base));
			StringBuffer resolved = new StringBuffer();
			while (time.find()) {
				time.appendReplacement(resolved, String.valueOf(startTime
						- (time.group(1) == null ? 0 : Integer.parseInt(time.group(1)))));
			}
			world = new JSONObject(time.appendTail(resolved).toString());
			system = world.getJSONObject("system");
			expandItems(system.getJSONObject("items"), world.getJSONObject("itemDefaults"));
			players = world.getJSONObject("players");
			// the setting world.player names another player of world.json to log in (README), e.g. newPlayer
			JSONObject player = world.put("player", world.getJSONObject(System.getProperty("world.player", "player"))).getJSONObject("player");
			me = player.getString("profileId");
			userInfo = player.getJSONObject("userInfo");
			userInfo.put("type", "UserInfo").put("helpUrl", base + "/help.html");
			board = player.getJSONObject("board");
			JSONObject stock = player.getJSONObject("storedItems");
			for (Iterator<String> it = stock.keys(); it.hasNext();) {
				String id = it.next();
				store(Integer.parseInt(id), stock.getInt(id));
			}
			receivedGifts = player.getJSONArray("receivedGifts");
			for (int i = 0; i < receivedGifts.length(); i++) {
				JSONObject gift = receivedGifts.getJSONObject(i);
				gift.put("receivedTime", startTime - gift.getInt("ago")).put("hasAcceptedGift", false);
			}
			partRequests = player.getJSONArray("partRequests");
			for (int i = 0; i < partRequests.length(); i++) {
				JSONObject request = partRequests.getJSONObject(i);
				request.put("createdTime", startTime - request.getInt("ago"))
						.put("fromName", players.getJSONObject(request.getString("fromId")).getString("name"));
			}
			walls = world.getJSONObject("walls");
			for (Iterator<String> it = walls.keys(); it.hasNext();) {
				JSONArray wall = walls.getJSONArray(it.next());
				for (int i = 0; i < wall.length(); i++) {
					JSONObject comment = wall.getJSONObject(i);
					comment.put("createdTime", startTime - comment.getInt("ago"));
				}
			}
			neighbors = player.getJSONArray("neighbors");
			invites = player.getJSONArray("invites");
			suggested = player.getJSONArray("suggested");
		} catch (Exception e) {
			throw new IllegalStateException("world.json", e);
		}
	}

	static JSONObject refused(int requestErrorCode, String why) {
		try {
			return new JSONObject().put("callResult", new JSONObject().put("success", false)
					.put("requestErrorCode", requestErrorCode).put("errorMessage", why));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One api.php call: st is the session token the client sent, p its parameters. */
	synchronized JSONObject call(String method, String st, String p) {
		try {
			JSONObject params = new JSONObject(p);
			if (!method.equals("login") && (token == null || !token.equals(st))) {
				return new JSONObject().put("callResult",
						new JSONObject().put("success", false).put("serverErrorCode", "sessionTimeOut"));
			}
			JSONObject result = new JSONObject().put("success", true);
			JSONObject gameData = new JSONObject();
			if (params.has("changeEvents")) {
				applyChangeEvents(params.getString("changeEvents"), result);
			}
			if (!answer(method, params, result, gameData)) {
				return refused(2, "unknown method " + method);
			}
			return new JSONObject().put("callResult", result).put("gameData", gameData);
		} catch (JSONException e) {
			return refused(3, e.getMessage());
		}
	}

	private boolean answer(String method, JSONObject params, JSONObject result, JSONObject gameData)
			throws JSONException {
		String profileId = params.optString("profileId");
		if (profileId.equals("me")) {
			profileId = me;
		}
		int itemId = params.optInt("itemId");
		JSONObject item = system.getJSONObject("items").optJSONObject(String.valueOf(itemId));
		if (method.equals("login")) {
			token = "s" + Long.toString(System.nanoTime(), 36) + "t";
			for (Iterator<String> it = system.keys(); it.hasNext();) {
				String key = it.next();
				gameData.put(key, system.get(key));
			}
			gameData.put("session", new JSONObject().put("token", token))
					.put("cdnVersion", world.getString("cdnVersion"))
					.put("contentCdnVersion", world.getString("contentCdnVersion"))
					.put("board", board(world.getJSONObject("player")));
			putUserInfo(gameData);
			putStoredItems(gameData);
			putGroupData(gameData);
			putNews(gameData);
		} else if (method.equals("applyChanges")) {
			// the change events were taken above; the answer is their acknowledgement
		} else if (method.equals("storedItems")) {
			putStoredItems(gameData);
		} else if (method.equals("getGroupData")) {
			putGroupData(gameData);
		} else if (method.equals("getNewsFeed")) {
			putNews(gameData);
		} else if (method.equals("getComments")) {
			JSONArray rows = new JSONArray();
			JSONArray wall = walls.optJSONArray(profileId);
			for (int i = 0; wall != null && i < wall.length(); i++) {
				JSONObject comment = wall.getJSONObject(i);
				rows.put(comment(comment).put("richText", comment.getString("text")));
			}
			result.put("comments", rows);
		} else if (method.equals("loadForeignBoard")) {
			JSONObject profile = players.optJSONObject(profileId);
			if (profile == null || !profile.has("board")) {
				return fail(result, "That store can not be visited.");
			}
			gameData.put("foreignBoard", board(profile)).put("foreignProfileInfo", profileInfo(profileId));
			boolean bonus = contains(neighbors, profileId) && !visitedToday.has(profileId);
			JSONObject visitBonus = world.getJSONObject("neighborVisitBonus");
			int rewardCash = bonus ? visitBonus.getInt("rewardCash") : 0;
			result.put("neighborVisitBonus", new JSONObject().put("rewardCash", rewardCash)
					.put("rewardExperience", bonus ? visitBonus.getInt("rewardExperience") : 0)
					.put("forceToShowDialog", false));
			if (bonus) {
				visitedToday.put(profileId, true);
				earn(rewardCash, 0, visitBonus.getInt("rewardExperience"));
			}
		} else if (method.equals("buyItem") || method.equals("buyCrate")) {
			int count = method.equals("buyItem") ? params.optInt("count", 1) : 1;
			if (item == null || count < 1) {
				return fail(result, "That item is not for sale.");
			}
			if (!pay(item.getLong("cost") * count, item.getInt("favorCost") * count, result)) {
				return true;
			}
			int gotId = itemId;
			if (method.equals("buyCrate")) {
				// each purchase of a crate gives the next of the items it holds
				JSONArray contents = world.getJSONObject("crates").getJSONArray(String.valueOf(itemId));
				gotId = contents.getInt(serial++ % contents.length());
				result.put("dialogMessageDictionary", new JSONObject().put("dialogType", "CrateResultView")
						.put("headerImage", "header_success.png").put("itemId", gotId)
						.put("description", "The crate held " + itemName(gotId) + "."));
			} else {
				dialog(result, true, "You bought " + count + " " + item.getString("name") + ".");
			}
			if (item.getInt("rewardType") == 2) {
				userInfo.put("cash", userInfo.getLong("cash") + (long) item.getInt("rewardValue") * count);
			} else if (item.getInt("rewardType") == 1) {
				// an expansion: the client grows the store to the board it gets back
				expand(board, Math.max(board.getInt("width"), item.getInt("rewardValue")),
						Math.max(board.getInt("height"), item.getInt("rewardValue2")));
				gameData.put("board", board(world.getJSONObject("player")));
				dialog(result, true, "Your store is now " + board.getInt("width") / 120 + "x" + board.getInt("height") / 120 + ".");
			} else {
				store(gotId, count);
			}
			putUserInfo(gameData);
			putStoredItems(gameData);
		} else if (method.equals("buyCash")) {
			int favors = params.getInt("amount");
			JSONObject offer = system.getJSONObject("appResources").getJSONObject("dialogInsufficientCash")
					.getJSONObject("dialogMessageDictionary");
			long cash = (long) favors / offer.getInt("favorsPerBundle") * offer.getInt("cashPerFavorsBundle");
			if (favors < 1 || !pay(0, favors, result)) {
				return true;
			}
			userInfo.put("cash", userInfo.getLong("cash") + cash);
			dialog(result, true, "You got " + cash + " coins.");
			putUserInfo(gameData);
		} else if (method.equals("sendGifts") || method.equals("requestPart")) {
			JSONArray to = params.getJSONArray("profileIds");
			boolean gift = method.equals("sendGifts");
			if (item == null || to.length() == 0) {
				return fail(result, "Nothing was sent.");
			}
			int sent = 0;
			for (int i = 0; i < to.length(); i++) {
				String id = to.getString(i);
				if (!contains(neighbors, id)) {
					continue;
				}
				if (gift && !removeRequest(id, itemId)) {
					if (giftedToday.has(id)) {
						continue;
					}
					giftedToday.put(id, true);
				}
				sent++;
			}
			if (sent == 0) {
				return fail(result, "None of them can get it today.");
			}
			// with the user info included the client counts no quest part itself, and it adds
			// sentGiftCount to the count in that user info: a part request is no gift
			result.put("sentGiftCount", gift ? sent : 0).put("userInfoIncluded", true);
			if (gift) {
				// the "send a gift" quest part is counted here
				quest(itemId, 11, now());
				putNews(gameData);
			}
			putUserInfo(gameData);
			userInfo.put("totalSentGifts", userInfo.optInt("totalSentGifts") + (gift ? sent : 0));
			dialog(result, true, (gift ? "You sent " : "You asked for ") + item.getString("name") + " ("
					+ sent + (sent == 1 ? " neighbor)." : " neighbors)."));
		} else if (method.equals("postComment")) {
			String text = params.optString("comment").trim();
			if (!players.has(profileId) && !profileId.equals(me) || text.length() == 0) {
				return fail(result, "The comment was not posted.");
			}
			// the newest comment comes first
			JSONArray wall = new JSONArray().put(new JSONObject().put("id", "c" + (++serial) + "n")
					.put("fromId", me).put("text", text).put("createdTime", now()));
			JSONArray old = walls.optJSONArray(profileId);
			for (int i = 0; old != null && i < old.length(); i++) {
				wall.put(old.get(i));
			}
			walls.put(profileId, wall);
			dialog(result, true, "Your comment was posted.");
		} else if (method.equals("deleteComment")) {
			String commentId = params.optString("commentId");
			for (Iterator<String> it = walls.keys(); it.hasNext();) {
				String owner = it.next();
				JSONArray wall = walls.getJSONArray(owner);
				for (int i = 0; i < wall.length(); i++) {
					JSONObject comment = wall.getJSONObject(i);
					if (comment.getString("id").equals(commentId)
							&& (owner.equals(me) || comment.getString("fromId").equals(me))) {
						wall.remove(i);
						dialog(result, true, "The comment was deleted.");
						putNews(gameData);
						return true;
					}
				}
			}
			return fail(result, "That comment is gone.");
		} else if (method.equals("acceptGift") || method.equals("ignoreGift")) {
			int index = indexOf(receivedGifts, "id", params.optString("giftId"));
			JSONObject gift = index < 0 ? null : receivedGifts.getJSONObject(index);
			if (gift == null || gift.getBoolean("hasAcceptedGift")) {
				return fail(result, "That gift is gone.");
			}
			if (method.equals("acceptGift")) {
				result.put("senderAccountId", players.getJSONObject(gift.getString("fromId")).getInt("accountId"));
				gift.put("hasAcceptedGift", true);
				store(gift.getInt("itemId"), 1);
				userInfo.put("totalCollectedGifts", userInfo.optInt("totalCollectedGifts") + 1);
				// the thank-you button opens the gift screen, which the client has readied for the sender
				boolean thank = !giftedToday.has(gift.getString("fromId"));
				dialog(result, true, itemName(gift.getInt("itemId")) + " went to your storage." + (thank ? " Send "
						+ players.getJSONObject(gift.getString("fromId")).getString("name") + " a gift to say thank you!" : ""));
				if (thank) {
					result.getJSONObject("dialogMessageDictionary").put("buttonImage", "dialog_button_send.png")
							.put("action", "navigateToViewController:GiftActivity");
				}
				putUserInfo(gameData);
				putStoredItems(gameData);
			} else {
				receivedGifts.remove(index);
			}
			putNews(gameData);
		} else if (method.equals("setAvatar")) {
			// a JSON object of body location to avatar item id
			String avatar = params.optString("avatarItemKey");
			JSONObject worn = new JSONObject(avatar.length() == 0 ? "{}" : avatar);
			for (Iterator<String> it = worn.keys(); it.hasNext();) {
				JSONObject avatarItem = system.getJSONObject("items").optJSONObject(worn.getString(it.next()));
				if (avatarItem == null || avatarItem.getInt("rewardType") != 9) {
					return fail(result, "That is nothing to wear.");
				}
				// an item with a price is worn only once bought (the purchase stores it)
				if ((avatarItem.getLong("cost") > 0 || avatarItem.getInt("favorCost") > 0)
						&& !storedItems.has(avatarItem.getString("id"))) {
					return fail(result, "Buy the " + avatarItem.getString("name") + " before you wear it.");
				}
			}
			userInfo.put("avatar", avatar);
			putUserInfo(gameData);
		} else if (method.equals("removeGroupMember") || method.equals("acceptGroupInvite")
				|| method.equals("rejectGroupInvite")) {
			JSONArray from = method.equals("removeGroupMember") ? neighbors : invites;
			int index = indexOf(from, null, profileId);
			if (index < 0) {
				return fail(result, "That player is not on your list.");
			}
			from.remove(index);
			String name = players.getJSONObject(profileId).getString("name");
			if (method.equals("acceptGroupInvite")) {
				neighbors.put(profileId);
				dialog(result, true, name + " is now your neighbor.");
			} else {
				dialog(result, true, method.equals("removeGroupMember") ? name + " is no longer your neighbor."
						: "You turned down " + name + ".");
			}
			userInfo.put("groupSize", neighbors.length() + 1); // the player counts in the group too
			putUserInfo(gameData);
			putGroupData(gameData);
		} else if (method.equals("inviteWithAccountName")) {
			String accountName = params.optString("accountName");
			String found = null;
			for (Iterator<String> it = players.keys(); it.hasNext();) {
				String id = it.next();
				if (players.getJSONObject(id).getString("accountName").equalsIgnoreCase(accountName)) {
					found = id;
				}
			}
			if (found == null) {
				return fail(result, "No player is called " + accountName + ".");
			}
			if (contains(neighbors, found) || contains(sentInvites, found)) {
				return fail(result, accountName + " is already your neighbor or invited.");
			}
			sentInvites.put(found);
			int index = indexOf(suggested, null, found);
			if (index >= 0) {
				suggested.remove(index);
			}
			dialog(result, true, "Your invitation was sent to " + accountName + ".");
			putGroupData(gameData);
		} else if (method.equals("processAndroidMarketTransactions")) {
			JSONArray signed = new JSONObject(params.getString("signedData")).optJSONArray("orders");
			JSONArray notificationIds = new JSONArray();
			for (int i = 0; signed != null && i < signed.length(); i++) {
				JSONObject order = signed.getJSONObject(i);
				if (order.has("notificationId")) {
					notificationIds.put(order.getString("notificationId"));
				}
				// only a purchased order (state 0) is paid for, and each order once
				String orderId = order.optString("orderId", order.optString("notificationId"));
				if (order.optInt("purchaseState", -1) == 0 && !orders.has(orderId)) {
					orders.put(orderId, true);
					userInfo.put("favorAmount", userInfo.getInt("favorAmount") + points(order.optString("productId")));
				}
			}
			result.put("id", params.getInt("startId")).put("notificationIds", notificationIds);
			putUserInfo(gameData);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Records of "version,time,code,...", ';' between them, each applied to the state kept here with
	 * the amounts that the client's own rules use for it.
	 */
	private void applyChangeEvents(String events, JSONObject result) throws JSONException {
		int acknowledged = userInfo.optInt("changeEventVersion");
		List<int[]> cells = cells();
		for (String record : events.split(";")) {
			String[] fields = record.split(",");
			if (fields.length < 3 || Integer.parseInt(fields[0]) <= acknowledged) {
				continue;
			}
			acknowledged = Integer.parseInt(fields[0]);
			int time = Integer.parseInt(fields[1]);
			int[] n = numbers(fields);
			if (fields[2].equals("user") && fields.length >= 5) {
				String[] path = fields[3].split("\\.");
				JSONObject target = userInfo;
				for (int i = 0; i < path.length - 1; i++) {
					if (target.optJSONObject(path[i]) == null) {
						target.put(path[i], new JSONObject());
					}
					target = target.getJSONObject(path[i]);
				}
				String value = fields[4];
				target.put(path[path.length - 1], value.matches("-?\\d+") ? (Object) Long.parseLong(value) : value);
			} else if (fields[2].equals("ui") && fields.length >= 4) {
				// an item unlocked before its level: the gems for it are paid here too
				JSONObject item = system.getJSONObject("items").optJSONObject(fields[3]);
				JSONArray unlocked = userInfo.getJSONArray("unlockedItemIds");
				if (item != null && !contains(unlocked, fields[3]) && pay(0, item.optInt("unlockFp"), result)) {
					unlocked.put(Integer.parseInt(fields[3]));
				}
			} else if (fields[2].equals("bacp") && fields.length >= 4) {
				// the parts short in storage are paid with gems and go to storage
				JSONObject missing = missingParts(item(n[3]));
				int cost = 0;
				for (Iterator<String> it = missing.keys(); it.hasNext();) {
					String id = it.next();
					cost += missing.getInt(id) * item(Integer.parseInt(id)).getInt("favorCost");
				}
				if (pay(0, cost, result)) {
					for (Iterator<String> it = missing.keys(); it.hasNext();) {
						String id = it.next();
						store(Integer.parseInt(id), missing.getInt(id));
					}
				}
			} else if (fields[2].equals("a") || fields[2].equals("ust")) {
				// a cell bought (a: x,z,itemId) or taken out of storage (ust: x,z,itemId)
				JSONObject item = item(n[5]);
				boolean bought = fields[2].equals("a");
				int flags = bought ? (constructable(item) ? 8 | 0x100 : 8) : 0;
				cells.add(new int[] {n[3], n[4], n[5], bought || item.getInt("maturity") > 0 ? time : 0, flags, 0, 0});
				if (bought) {
					earn(-item.getLong("cost"), -item.getInt("favorCost"), constructable(item) ? 0 : item.getInt("experience"));
					quest(unrotated(item), 5, time);
				} else {
					store(n[5], -1);
				}
			} else if (fields[2].equals("m")) {
				// x,z,itemId moved to newX,newZ, turned into newItemId when that is set
				int[] cell = cellAt(cells, n[3], n[4]);
				cell[0] = n[6];
				cell[1] = n[7];
				cell[2] = n[8] > 0 ? n[8] : cell[2];
			} else if (fields[2].equals("u")) {
				// x,z,itemId made into newItemId and paid for
				int[] cell = cellAt(cells, n[3], n[4]);
				JSONObject item = item(n[6]);
				cell[2] = n[6];
				cell[3] = item.getInt("maturity") == 0 ? 0 : time;
				cell[4] = missingParts(item).length() > 0 ? 0x100 : 0;
				earn(-item.getLong("cost"), -item.getInt("favorCost"), item.getInt("experience"));
				mastery(n[6], "masteryPointsForPlantingItem");
				quest(unrotated(item), n[6] == 2 ? 5 : 10, time);
			} else if (fields[2].equals("s") || fields[2].equals("st")) {
				// x,z,itemId sold for its selling price or put into storage
				cells.remove(cellAt(cells, n[3], n[4]));
				if (fields[2].equals("s")) {
					earn(item(n[5]).getLong("sellingPrice"), 0, 0);
				} else {
					store(n[5], 1);
				}
			} else if (fields[2].equals("swd") || fields[2].equals("stw")) {
				// the decoration at offset,wallType sold for its selling price or put into storage
				int[][] wall = wall(n[4]);
				if (fields[2].equals("swd")) {
					earn(item(wall[n[3]][1]).getLong("sellingPrice"), 0, 0);
				} else {
					store(wall[n[3]][1], 1);
				}
				wall[n[3]][1] = 0;
				putWall(n[4], wall);
			} else if (fields[2].equals("rw")) {
				// x|z,offset,itemId: a wall tile replaced (the old one is stored) or a decoration hung
				int type = fields[3].equals("x") ? 1 : 2;
				int[][] wall = wall(type);
				JSONObject item = item(n[5]);
				boolean bought = charge(item);
				if (item.getInt("category") == 2) {
					store(wall[n[4]][0], 1);
					wall[n[4]][0] = n[5];
				} else {
					storeOverlappingDecorations(wall, type, n[4] * 120, item);
					wall[n[4]][1] = n[5];
				}
				earn(0, 0, bought ? item.getInt("experience") : 0);
				putWall(type, wall);
			} else if (fields[2].equals("rg")) {
				// the floor tile at x,z replaced by itemId, the old one stored
				String[] ground = board.getString("serializedGroundTiles").split(";");
				int index = n[3] * (Integer.parseInt(ground[1]) / 120) + n[4] + 2;
				int offset = system.getJSONObject("appConstants").getInt("groundTileItemIdOffset");
				JSONObject item = item(n[5]);
				earn(0, 0, charge(item) ? item.getInt("experience") : 0);
				store(Integer.parseInt(ground[index]) + offset, 1);
				ground[index] = String.valueOf(n[5] - offset);
				board.put("serializedGroundTiles", String.join(";", ground));
			} else if (fields[2].equals("bi")) {
				// itemId,quantity bought into storage
				JSONObject item = item(n[3]);
				earn(-item.getLong("cost") * n[4], -item.getInt("favorCost") * n[4], 0);
				if ((item.getInt("flags") & 8) != 0) {
					store(n[3], n[4]);
				}
			} else if (fields[2].equals("sfc")) {
				// the order slot x,z,itemId orders the clothes secondaryItemId
				int[] slot = cellAt(cells, n[3], n[4]);
				JSONObject clothes = item(n[6]);
				earn(-clothes.getLong("cost"), -clothes.getInt("favorCost"), 0);
				mastery(n[6], "masteryPointsForPlantingItem");
				quest(n[6], 4, time);
				earn(0, 0, clothes.getInt("experience"));
				slot[3] = time;
				slot[5] = n[6];
				slot[6] = 0;
			} else if (fields[2].equals("hcfc")) {
				// the clothes of the order slot x,z,itemId go onto the counter counterX,counterZ
				int[] slot = cellAt(cells, n[3], n[4]), counter = cellAt(cells, n[6], n[7]);
				JSONObject clothes = item(slot[5]);
				counter[5] = slot[5];
				counter[6] += slot[6] > 0 ? slot[6] : clothes.getInt("quantity");
				empty(slot);
				earn(0, 0, clothes.getInt("harvestExperience"));
				mastery(counter[5], "masteryPointsForHarvestingItem");
			} else if (fields[2].equals("sifi")) {
				// the whole stack of the clothes itemId in storage goes onto the counter x,z
				int[] counter = cellAt(cells, n[3], n[4]);
				JSONObject stored = storedItems.optJSONObject(fields[5]);
				counter[5] = n[5];
				counter[6] += stored == null ? 0 : stored.getInt("count");
				storedItems.remove(fields[5]);
			} else if (fields[2].equals("msc")) {
				// x,z,itemId,delta: the pieces on a counter change; each piece taken off was paid for
				int[] counter = cellAt(cells, n[3], n[4]);
				if (counter[5] > 0) {
					earn(-n[6] * incomePerUnit(counter[5]), 0, 0);
				}
				counter[6] += n[6];
				if (counter[6] <= 0) {
					empty(counter);
				}
			} else if (fields[2].equals("cfc") || fields[2].equals("clearfc") || fields[2].equals("ccc")) {
				// an order cancelled (part of its cost back) or cleared, a counter cleared
				int[] cell = cellAt(cells, n[3], n[4]);
				if (fields[2].equals("cfc")) {
					earn(item(cell[5]).getLong("cost")
							* system.getJSONObject("appConstants").getInt("cancelFactoryContractRefundPercentage") / 100, 0, 0);
				}
				empty(cell);
			} else if (fields[2].equals("f")) {
				// x,z,itemId finished with gems, or restored with gems when it had expired
				int[] cell = cellAt(cells, n[3], n[4]);
				JSONObject item = item(cell[5] > 0 ? cell[5] : cell[2]);
				boolean expired = expired(cell, time);
				earn(0, -item.optInt(expired ? "restoreFp" : "completeFp"), 0);
				cell[4] |= 2;
				if (!expired) {
					quest(unrotated(item), 3, time);
				}
			} else if (fields[2].equals("fqpwf")) {
				// questId,partId finished with gems: the part advances to its threshold
				JSONObject part = system.getJSONObject("quests").getJSONObject(fields[3]).getJSONObject("parts")
						.getJSONObject(fields[4]);
				int progress = progress(fields[3], fields[4]), threshold = part.getInt("threshold");
				earn(0, -(int) Math.ceil((double) part.getInt("totalFpCost") * (threshold - Math.max(progress, 0)) / threshold), 0);
				for (int i = progress; i < threshold; i++) {
					quest(part.optInt("itemId"), part.getInt("questType"), time);
				}
			} else if (fields[2].equals("dbce")) {
				// profileId,boardType: a visit to a neighbour (2) or to another player's store
				quest(0, n[4] == 2 ? 9 : 7, time);
			} else if (fields[2].equals("bc") && fields.length >= 6) {
				// building a constructable uses its parts up
				int[] cell = cellAt(cells, n[3], n[4]);
				cell[3] = time;
				cell[4] &= ~0x100;
				quest(n[5], 15, time);
				earn(0, 0, item(n[5]).getInt("experience"));
				JSONObject parts = parts(fields[5]);
				for (Iterator<String> it = parts.keys(); it.hasNext();) {
					String id = it.next();
					store(Integer.parseInt(id), -parts.getJSONObject(id).getInt("quantity"));
				}
			} else if (fields[2].equals("w") && fields.length >= 7 && players.has(fields[6])
					&& players.getJSONObject(fields[6]).has("board")) {
				// helping at a counter of a neighbour with water left: the water goes down, the
				// cell is marked helped (flag 1) and the helper earns the waterAction bonuses
				JSONObject profile = players.getJSONObject(fields[6]);
				JSONObject theirBoard = profile.getJSONObject("board");
				String[] theirCells = theirBoard.getString("serializedCells").split(";");
				for (int i = 0; i < theirCells.length; i++) {
					String[] cell = theirCells[i].split(",");
					if (cell.length >= 5 && cell[0].equals(fields[3]) && cell[1].equals(fields[4])
							&& (Integer.parseInt(cell[4]) & 1) == 0 && profile.optInt("water") > 0) {
						cell[4] = String.valueOf(Integer.parseInt(cell[4]) | 1);
						theirCells[i] = String.join(",", cell);
						theirBoard.put("serializedCells", String.join(";", theirCells));
						profile.put("water", profile.getInt("water") - 1);
						JSONObject constants = system.getJSONObject("appConstants");
						earn(constants.getLong("waterActionCashBonus"), 0, constants.getInt("waterActionExpBonus"));
						userInfo.put("karmaAmount", userInfo.optInt("karmaAmount") + constants.getInt("waterActionKarmaBonus"));
					}
				}
			}
		}
		userInfo.put("changeEventVersion", acknowledged);
		result.put("changeEventVersion", acknowledged);
		StringBuilder serialized = new StringBuilder();
		for (int[] cell : cells) {
			serialized.append(serialized.length() == 0 ? "" : ";").append(cell[0]);
			for (int i = 1; i < cell.length; i++) {
				serialized.append(',').append(cell[i]);
			}
		}
		board.put("serializedCells", serialized.toString());
	}

	private JSONObject parts(String itemId) throws JSONException {
		return system.getJSONObject("items").getJSONObject(itemId).getJSONObject("parts");
	}

	/** The record's fields as numbers where they are numbers, at their own indexes (else 0). */
	private static int[] numbers(String[] fields) {
		int[] numbers = new int[fields.length];
		for (int i = 3; i < fields.length; i++) {
			numbers[i] = fields[i].matches("-?\\d+") ? Integer.parseInt(fields[i]) : 0;
		}
		return numbers;
	}

	/** The store's cells as x, z, itemId, startTime, flags, secondaryItemId, state. */
	private List<int[]> cells() throws JSONException {
		List<int[]> cells = new ArrayList<int[]>();
		for (String text : board.getString("serializedCells").split(";")) {
			String[] fields = text.split(",");
			if (fields.length >= 4) {
				int[] cell = new int[7];
				for (int i = 0; i < fields.length && i < cell.length; i++) {
					cell[i] = Integer.parseInt(fields[i]);
				}
				cells.add(cell);
			}
		}
		return cells;
	}

	/** The cell with its corner at x,z; a blank one on no board when the store has none there. */
	private static int[] cellAt(List<int[]> cells, int x, int z) {
		for (int[] cell : cells) {
			if (cell[0] == x && cell[1] == z) {
				return cell;
			}
		}
		return new int[] {x, z, 0, 0, 0, 0, 0};
	}

	/** An order slot or counter without clothes, as the client leaves it. */
	private static void empty(int[] cell) {
		cell[3] = cell[4] = cell[5] = cell[6] = 0;
	}

	private JSONObject item(int itemId) throws JSONException {
		return system.getJSONObject("items").getJSONObject(String.valueOf(itemId));
	}

	private static int unrotated(JSONObject item) throws JSONException {
		return item.optInt("subgroup") > 0 ? item.getInt("subgroup")
				: item.optInt("group") > 0 ? item.getInt("group") : item.getInt("id");
	}

	private static boolean constructable(JSONObject item) {
		return item.optJSONObject("parts") != null && item.optJSONObject("parts").length() > 0;
	}

	/** The parts of the item that storage is short of, part id to count. */
	private JSONObject missingParts(JSONObject item) throws JSONException {
		JSONObject parts = item.optJSONObject("parts"), missing = new JSONObject();
		for (Iterator<String> it = parts == null ? Collections.<String>emptyIterator() : parts.keys(); it.hasNext();) {
			String id = it.next();
			JSONObject stored = storedItems.optJSONObject(id);
			int count = parts.getJSONObject(id).getInt("quantity") - (stored == null ? 0 : stored.getInt("count"));
			if (count > 0) {
				missing.put(id, count);
			}
		}
		return missing;
	}

	/** Coins, gems and experience (which the header shows at once) change by these amounts. */
	private void earn(long cash, int favors, int experience) throws JSONException {
		int total = userInfo.getInt("experience") + experience;
		userInfo.put("cash", userInfo.getLong("cash") + cash).put("favorAmount", userInfo.getInt("favorAmount") + favors)
				.put("experience", total).put("displayExperience", total);
	}

	/** As the client's chargeItemCost: one from storage when there is one, else bought (true). */
	private boolean charge(JSONObject item) throws JSONException {
		JSONObject stored = storedItems.optJSONObject(item.getString("id"));
		if (stored != null && stored.getInt("count") > 0) {
			store(item.getInt("id"), -1);
			return false;
		}
		earn(-item.getLong("cost"), -item.getInt("favorCost"), 0);
		return true;
	}

	/** The wall along x (type 1) or z (2): per tile its item id and its decoration's (or 0). */
	private int[][] wall(int wallType) throws JSONException {
		JSONObject constants = system.getJSONObject("appConstants");
		String[] tiles = board.getString(wallType == 1 ? "serializedWallx" : "serializedWallz").split(";");
		int[][] wall = new int[tiles.length][2];
		for (int i = 0; i < tiles.length; i++) {
			String[] ids = tiles[i].split(",");
			wall[i][0] = Integer.parseInt(ids[0]) + constants.getInt("wallItemIdOffset");
			wall[i][1] = ids.length > 1 ? Integer.parseInt(ids[1]) + constants.getInt("wallDecorationItemIdOffset") : 0;
		}
		return wall;
	}

	private void putWall(int wallType, int[][] wall) throws JSONException {
		JSONObject constants = system.getJSONObject("appConstants");
		StringBuilder text = new StringBuilder();
		for (int[] tile : wall) {
			text.append(text.length() == 0 ? "" : ";").append(tile[0] - constants.getInt("wallItemIdOffset"));
			if (tile[1] > 0) {
				text.append(',').append(tile[1] - constants.getInt("wallDecorationItemIdOffset"));
			}
		}
		board.put(wallType == 1 ? "serializedWallx" : "serializedWallz", text.toString());
	}

	/**
	 * As the client's storeOverlappingDecorations: the decorations that the new one overlaps go to
	 * storage (on the wall along z the spans reach back from their offsets).
	 */
	private void storeOverlappingDecorations(int[][] wall, int wallType, int offset, JSONObject item)
			throws JSONException {
		float left = offset - (wallType == 2 ? item.getInt("width") : 0), right = left + item.getInt("width");
		float bottom = item.getInt("height");
		for (int i = 0; i < wall.length; i++) {
			if (wall[i][1] <= 0) {
				continue;
			}
			JSONObject decoration = item(wall[i][1]);
			float left2 = i * 120 - (wallType == 2 ? decoration.getInt("width") : 0);
			float right2 = left2 + decoration.getInt("width"), bottom2 = decoration.getInt("height");
			if (left < right2 && left2 < right && 0 < bottom2 && 0 < bottom) {
				store(wall[i][1], 1);
				wall[i][1] = 0;
			}
		}
	}

	/** As Item.getIncomePerUnit: the order's income with the player's mastery bonus, per piece. */
	private long incomePerUnit(int itemId) throws JSONException {
		JSONObject item = item(itemId);
		float multiplier = 1.0f;
		JSONObject held = system.getJSONObject("userItemMastery").optJSONObject(String.valueOf(itemId));
		JSONArray ranks = system.getJSONObject("itemMastery").optJSONArray(String.valueOf(itemId));
		if (held != null && ranks != null) {
			JSONObject rank = ranks.optJSONObject(Math.min(Math.max(held.getInt("masteryLevel") - 1, 0), 3));
			multiplier += rank == null ? 0 : rank.optInt("rewardRecurringPercent") / 100.0f;
		}
		long total = (long) (item.getLong("income") * multiplier);
		return item.getInt("quantity") > 0 ? total / item.getInt("quantity") : total;
	}

	/** As UserInfo.gainMastery: the item's mastery progress, and the reward of a rank reached. */
	private void mastery(int itemId, String pointsKey) throws JSONException {
		JSONObject constants = system.getJSONObject("appConstants");
		JSONArray ranks = system.getJSONObject("itemMastery").optJSONArray(String.valueOf(itemId));
		if (level(userInfo.getInt("experience")) < constants.getInt("minimumLevelForItemMastery") || ranks == null) {
			return;
		}
		JSONObject held = system.getJSONObject("userItemMastery").optJSONObject(String.valueOf(itemId));
		if (held == null) {
			held = new JSONObject().put("type", "UserItemMastery").put("itemId", itemId).put("masteryLevel", 0);
			system.getJSONObject("userItemMastery").put(String.valueOf(itemId), held);
		}
		int rankIndex = held.getInt("masteryLevel"), progress = held.optInt("masteryProgress") + constants.getInt(pointsKey);
		held.put("masteryProgress", progress);
		JSONObject rank = rankIndex >= 0 ? ranks.optJSONObject(rankIndex) : null;
		if (rank != null && progress >= rank.getInt("masteryThreshold")) {
			earn(rank.optLong("rewardCash"), rank.optInt("rewardFavorPoints"), rank.optInt("rewardExperience"));
			if (rank.optInt("rewardItemId") > 0) {
				store(rank.getInt("rewardItemId"), 1);
			}
			held.put("masteryLevel", rankIndex + 1).put("masteryProgress", 0);
		}
	}

	/**
	 * As UserInfo.gainQuestMasteryForItemId (not during the tutorial): the first part of the
	 * current quests (by id) for this action and item advances by one, and a quest whose parts are
	 * all done pays its reward.
	 */
	private void quest(int itemId, int questType, int time) throws JSONException {
		JSONObject constants = system.getJSONObject("appConstants"), quests = system.getJSONObject("quests");
		JSONObject completed = userMap("completedQuestIdMap");
		int level = level(userInfo.getInt("experience"));
		JSONArray tutorial = system.optJSONArray("tutorialData");
		if (!constants.optBoolean("isTutorialDisabled") && level < 4 && tutorial != null
				&& userInfo.optInt("tutorialState") < tutorial.length() || level < constants.getInt("minimumLevelForQuestMastery")) {
			return;
		}
		List<JSONObject> current = new ArrayList<JSONObject>();
		for (Iterator<String> it = quests.keys(); it.hasNext();) {
			JSONObject quest = quests.getJSONObject(it.next());
			if (!completed.has(quest.getString("id")) && level >= quest.getInt("minLevel")
					&& (quest.getInt("parentId") < 1 || completed.has(quest.getString("parentId")))) {
				current.add(quest);
			}
		}
		Collections.sort(current, (a, b) -> a.optInt("id") - b.optInt("id"));
		JSONObject matched = null;
		search: for (JSONObject quest : current) {
			JSONObject parts = quest.getJSONObject("parts");
			for (Iterator<String> it = parts.keys(); it.hasNext();) {
				String partId = it.next();
				JSONObject part = parts.getJSONObject(partId);
				if (part.getInt("questType") != questType || part.optInt("itemId") > 0 && part.optInt("itemId") != itemId) {
					continue;
				}
				matched = matched == null ? quest : matched;
				int progress = progress(quest.getString("id"), partId);
				if (progress < part.getInt("threshold")) {
					JSONObject progressMap = userMap("questProgressMap").optJSONObject(quest.getString("id"));
					if (progressMap == null) {
						userMap("questProgressMap").put(quest.getString("id"), progressMap = new JSONObject());
					}
					if (progressMap.optJSONObject("progress") == null) {
						progressMap.put("progress", new JSONObject());
					}
					progressMap.getJSONObject("progress").put(partId, progress + 1);
					matched = quest;
					break search;
				}
			}
		}
		if (matched == null) {
			return;
		}
		String questId = matched.getString("id");
		for (Iterator<String> it = matched.getJSONObject("parts").keys(); it.hasNext();) {
			String partId = it.next();
			if (progress(questId, partId) < matched.getJSONObject("parts").getJSONObject(partId).getInt("threshold")) {
				return;
			}
		}
		// all parts done: the reward, with the bonus while the quest's bonus time lasts
		JSONObject progressMap = userMap("questProgressMap").optJSONObject(questId);
		int startTime = progressMap == null ? 0 : progressMap.optInt("startTime");
		boolean bonus = matched.optInt("bonusLifespan") > 0 && startTime > 0 && time <= matched.optInt("bonusLifespan") + startTime;
		earn(matched.optLong("rewardCash") + (bonus ? matched.optLong("bonusCash") : 0), matched.optInt("rewardFavorPoints"),
				matched.optInt("rewardExperience"));
		if (matched.optInt("rewardItemId") > 0 && (item(matched.getInt("rewardItemId")).getInt("flags") & 8) != 0) {
			store(matched.getInt("rewardItemId"), 1);
		}
		completed.put(questId, 1);
		userMap("questProgressMap").remove(questId);
	}

	private int progress(String questId, String partId) throws JSONException {
		JSONObject quest = userMap("questProgressMap").optJSONObject(questId);
		JSONObject progress = quest == null ? null : quest.optJSONObject("progress");
		return progress == null ? 0 : progress.optInt(partId);
	}

	private JSONObject userMap(String key) throws JSONException {
		if (userInfo.optJSONObject(key) == null) {
			userInfo.put(key, new JSONObject());
		}
		return userInfo.getJSONObject(key);
	}

	/** As CellBase.isDead at that time: the order (else the item) past its lifespan, above level 1. */
	private boolean expired(int[] cell, int time) throws JSONException {
		JSONObject clothes = cell[5] > 0 ? item(cell[5]) : null, item = item(cell[2]);
		if (level(userInfo.getInt("experience")) <= 1 || (cell[4] & 2) != 0) {
			return false;
		} else if (clothes != null && clothes.getInt("lifespan") > 0) {
			return time >= cell[3] + clothes.getInt("lifespan");
		}
		return item.getInt("lifespan") > 0 && cell[3] > 0 && time >= cell[3] + item.getInt("lifespan");
	}

	private boolean pay(long cash, int favors, JSONObject result) throws JSONException {
		if (userInfo.getLong("cash") < cash) {
			result.put("success", false).put("dialogMessageResourceKey", "dialogInsufficientCash");
			return false;
		}
		if (userInfo.getInt("favorAmount") < favors) {
			result.put("success", false).put("dialogMessageResourceKey", "dialogInsufficientFP");
			return false;
		}
		userInfo.put("cash", userInfo.getLong("cash") - cash).put("favorAmount", userInfo.getInt("favorAmount") - favors);
		return true;
	}

	private boolean fail(JSONObject result, String why) throws JSONException {
		dialog(result.put("success", false), false, why);
		return true;
	}

	private static void dialog(JSONObject result, boolean good, String text) throws JSONException {
		result.put("dialogMessageDictionary", new JSONObject().put("dialogType", "MessageDialogView")
				.put("headerImage", good ? "header_success.png" : "header_failure.png").put("title", "")
				.put("description", text));
	}

	private void putUserInfo(JSONObject gameData) throws JSONException {
		userInfo.put("serverTime", now());
		gameData.put("userInfo", new JSONObject(userInfo.toString()));
	}

	private void putStoredItems(JSONObject gameData) throws JSONException {
		gameData.put("storedItems", new JSONObject(storedItems.toString()));
	}

	private void putGroupData(JSONObject gameData) throws JSONException {
		JSONArray members = new JSONArray();
		for (int i = 0; i < neighbors.length(); i++) {
			String id = neighbors.getString(i);
			members.put(profileRow(id).put("canSendGift", !giftedToday.has(id)));
		}
		gameData.put("groupMembers", members).put("groupInvites", profileRows(invites))
				.put("suggestedGroupInvites", profileRows(suggested)).put("groupMarker", "g" + now());
		putKarmaList(gameData);
	}

	private void putNews(JSONObject gameData) throws JSONException {
		JSONArray content = new JSONArray();
		JSONArray wall = walls.optJSONArray(me);
		for (int i = 0; wall != null && i < wall.length(); i++) {
			JSONObject comment = wall.getJSONObject(i);
			content.put(comment(comment).put("content", comment.getString("text")));
		}
		JSONArray gifts = new JSONArray();
		for (int i = 0; i < receivedGifts.length(); i++) {
			JSONObject gift = receivedGifts.getJSONObject(i);
			JSONObject sender = players.getJSONObject(gift.getString("fromId"));
			gifts.put(new JSONObject(gift.toString()).put("type", "ReceivedGiftItem")
					.put("senderName", sender.getString("name")).put("senderAccountId", sender.getInt("accountId")));
		}
		gameData.put("news", new JSONObject().put("content", content).put("receivedGifts", gifts)
				.put("partRequests", new JSONArray(partRequests.toString())));
	}

	/** The player and the neighbours, most karma first. */
	private void putKarmaList(JSONObject gameData) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		rows.add(new JSONObject().put("name", userInfo.getString("name")).put("karma", userInfo.optInt("karmaAmount"))
				.put("level", level(userInfo.getInt("experience"))).put("avatar", userInfo.getString("avatar")));
		for (int i = 0; i < neighbors.length(); i++) {
			rows.add(profileRow(neighbors.getString(i)));
		}
		Collections.sort(rows, (a, b) -> b.optInt("karma") - a.optInt("karma"));
		gameData.put("karmaList", new JSONArray(rows));
	}

	/** As the client counts it: one more than the level schedule entries the experience has reached. */
	private int level(int experience) throws JSONException {
		JSONArray schedule = system.getJSONArray("levelSchedule");
		int level = 1;
		while (level <= schedule.length() && experience >= schedule.getInt(level - 1)) {
			level++;
		}
		return level;
	}

	private JSONObject comment(JSONObject comment) throws JSONException {
		String fromId = comment.getString("fromId");
		String fromName = fromId.equals(me) ? userInfo.getString("name")
				: players.getJSONObject(fromId).getString("name");
		return new JSONObject().put("fromId", fromId).put("fromName", fromName)
				.put("storyId", comment.getString("id")).put("createdTime", comment.getInt("createdTime"));
	}

	private JSONObject profileRow(String profileId) throws JSONException {
		JSONObject profile = players.getJSONObject(profileId);
		return new JSONObject().put("profileId", profileId).put("accountId", profile.getInt("accountId"))
				.put("accountName", profile.getString("accountName")).put("name", profile.getString("name"))
				.put("level", profile.getInt("level")).put("avatar", profile.getString("avatar"))
				.put("karma", profile.optInt("karma"));
	}

	private JSONArray profileRows(JSONArray profileIds) throws JSONException {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < profileIds.length(); i++) {
			rows.put(profileRow(profileIds.getString(i)));
		}
		return rows;
	}

	private JSONObject profileInfo(String profileId) throws JSONException {
		JSONObject profile = players.getJSONObject(profileId);
		return profileRow(profileId).put("type", "ProfileInfo").put("water", profile.optInt("water"))
				.put("rating", profile.optInt("rating"));
	}

	private JSONObject board(JSONObject owner) throws JSONException {
		return new JSONObject(owner.getJSONObject("board").toString()).put("type", "Board");
	}

	/** The floor goes on in the pattern of its tiles, the walls with their plain pieces. */
	private static void expand(JSONObject board, int width, int height) throws JSONException {
		String[] tiles = board.getString("serializedGroundTiles").split(";");
		int columns = Integer.parseInt(tiles[0]) / 120, rows = Integer.parseInt(tiles[1]) / 120;
		StringBuilder ground = new StringBuilder(width + ";" + height);
		for (int x = 0; x < width / 120; x++) {
			for (int z = 0; z < height / 120; z++) {
				ground.append(';').append(tiles[x % columns * rows + z % rows + 2]);
			}
		}
		board.put("width", width).put("height", height).put("serializedGroundTiles", ground.toString())
				.put("serializedWallx", longer(board.getString("serializedWallx"), width / 120))
				.put("serializedWallz", longer(board.getString("serializedWallz"), height / 120));
	}

	private static String longer(String wall, int length) {
		String[] pieces = wall.split(";");
		StringBuilder longer = new StringBuilder(wall);
		for (int i = pieces.length; i < length; i++) {
			longer.append(';').append(pieces[i % pieces.length].split(",")[0]);
		}
		return longer.toString();
	}

	private void store(int itemId, int count) throws JSONException {
		JSONObject item = system.getJSONObject("items").getJSONObject(String.valueOf(itemId));
		int unrotated = item.optInt("subgroup") > 0 ? item.getInt("subgroup")
				: item.optInt("group") > 0 ? item.getInt("group") : itemId;
		JSONObject stored = storedItems.optJSONObject(String.valueOf(unrotated));
		if (stored == null) {
			stored = new JSONObject().put("type", "UserItem").put("itemId", unrotated).put("count", 0);
			storedItems.put(String.valueOf(unrotated), stored);
		}
		stored.put("count", stored.getInt("count") + count).put("lastStoredTime", now());
		if (stored.getInt("count") == 0) {
			storedItems.remove(String.valueOf(unrotated)); // as the client drops what is used up
		}
	}

	private boolean removeRequest(String fromId, int itemId) throws JSONException {
		for (int i = 0; i < partRequests.length(); i++) {
			JSONObject request = partRequests.getJSONObject(i);
			if (request.getString("fromId").equals(fromId) && request.getInt("itemId") == itemId) {
				partRequests.remove(i);
				return true;
			}
		}
		return false;
	}

	private int points(String productId) throws JSONException {
		JSONArray products = system.getJSONArray("androidMarketProductInfos");
		int index = indexOf(products, "id", productId);
		return index < 0 ? 0 : products.getJSONObject(index).getInt("points");
	}

	private String itemName(int itemId) throws JSONException {
		return system.getJSONObject("items").getJSONObject(String.valueOf(itemId)).getString("name");
	}

	private static int indexOf(JSONArray array, String key, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			Object element = key == null ? array.get(i) : array.getJSONObject(i).get(key);
			if (String.valueOf(element).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		return indexOf(array, null, value) >= 0;
	}

	/** Each item is its defaults overlaid by its own fields, with its id and the model type added. */
	private static void expandItems(JSONObject items, JSONObject defaults) throws JSONException {
		for (Iterator<String> it = items.keys(); it.hasNext();) {
			String id = it.next();
			JSONObject item = new JSONObject(defaults.toString());
			JSONObject own = items.getJSONObject(id);
			for (Iterator<String> keys = own.keys(); keys.hasNext();) {
				String key = keys.next();
				item.put(key, own.get(key));
			}
			// the thumbnail is named after the item's first texture
			if (!item.has("imagePath")) {
				item.put("imagePath", item.getJSONObject("itemView").getJSONArray("textures").getString(0)
						.replace(".s8i", ".png"));
			}
			items.put(id, item.put("type", "Item").put("id", Integer.parseInt(id)));
		}
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}
}
