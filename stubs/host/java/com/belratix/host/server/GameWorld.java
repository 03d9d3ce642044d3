/*
 * Stand-in for the game server's data and rules behind api.php (used by GameServer): the world of
 * world.json (one player, the neighbours, the system data) and the state that later answers read
 * (session, cash and gems, unlocked items, stored items, gifts, part requests, walls, neighbours and
 * invites, the acknowledged change event version). The game rules themselves run in the client.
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
			putKarmaList(gameData);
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
				userInfo.put("cash", userInfo.getLong("cash") + rewardCash);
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
			result.put("sentGiftCount", sent).put("userInfoIncluded", gift);
			if (gift) {
				// the client adds sentGiftCount to the count in the userInfo it gets with it
				putUserInfo(gameData);
				putNews(gameData);
				userInfo.put("totalSentGifts", userInfo.optInt("totalSentGifts") + sent);
			}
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
				dialog(result, true, itemName(gift.getInt("itemId")) + " went to your storage.");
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
			userInfo.put("groupSize", neighbors.length());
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

	/** Records of "version,time,code,...", ';' between them; only "user" settings change state here. */
	private void applyChangeEvents(String events, JSONObject result) throws JSONException {
		int acknowledged = userInfo.optInt("changeEventVersion");
		for (String record : events.split(";")) {
			String[] fields = record.split(",");
			if (fields.length < 3 || Integer.parseInt(fields[0]) <= acknowledged) {
				continue;
			}
			acknowledged = Integer.parseInt(fields[0]);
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
				JSONObject parts = parts(fields[3]), missing = new JSONObject();
				int cost = 0;
				for (Iterator<String> it = parts.keys(); it.hasNext();) {
					String id = it.next();
					JSONObject stored = storedItems.optJSONObject(id);
					int count = parts.getJSONObject(id).getInt("quantity") - (stored == null ? 0 : stored.getInt("count"));
					if (count > 0) {
						missing.put(id, count);
						cost += count * system.getJSONObject("items").getJSONObject(id).getInt("favorCost");
					}
				}
				if (pay(0, cost, result)) {
					for (Iterator<String> it = missing.keys(); it.hasNext();) {
						String id = it.next();
						store(Integer.parseInt(id), missing.getInt(id));
					}
				}
			} else if (fields[2].equals("bc") && fields.length >= 6) {
				// building a constructable uses its parts up
				JSONObject parts = parts(fields[5]);
				for (Iterator<String> it = parts.keys(); it.hasNext();) {
					String id = it.next();
					store(Integer.parseInt(id), -parts.getJSONObject(id).getInt("quantity"));
				}
			}
		}
		userInfo.put("changeEventVersion", acknowledged);
		result.put("changeEventVersion", acknowledged);
	}

	private JSONObject parts(String itemId) throws JSONException {
		return system.getJSONObject("items").getJSONObject(itemId).getJSONObject("parts");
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
