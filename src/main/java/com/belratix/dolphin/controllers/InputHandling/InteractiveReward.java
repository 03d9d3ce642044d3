/*
 * Grants rewards and, when the type is enabled, shows them as collectible objects through an
 * InteractiveRewardDriveStar; otherwise it reports them straight to the delegate. Experience goes
 * into the user info and Item rewards are stored through BoardManager as soon as they are awarded,
 * before anything is shown. The bulk collect, instant collect and cancel methods each cover five
 * types, leaving out Collection. The pile amount and showing period come from appConstants, with
 * defaults when unset.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.InteractiveRewardDriveStar;

public class InteractiveReward extends DriveModel {

	/**
	 * The flags are single bits, so rewardEnableFlags can combine them; toString gives the flag
	 * number.
	 */
	public static enum RewardType {
		Cash(1), Experience(2), Collection(4), Karma(8), Food(
				16), Item(32);

		private int flag;

		private RewardType(int flag) {
			this.flag = flag;
		}

		public int flag() {
			return this.flag;
		}

		public String toString() {
			return String.valueOf(this.flag);
		}
	}

	public interface Delegate {

		void rewardCollected(RewardType type, int amount);
	}

	private static final int DEFAULT_REWARD_SHOWING_PERIOD = 15 * 1000;
	private static final int DEFAULT_CASH_REWARD_PILE_AMOUNT = 2000;

	private static InteractiveReward instance;

	public static InteractiveReward instance() {
		if (instance == null) {
			instance = new InteractiveReward();
		}
		return instance;
	}

	public Delegate delegate;

	/**
	 * For example, rewardEnableFlags 6 (2 | 4) enables Experience and Collection but not Cash.
	 */
	public boolean isEnabled(RewardType type) {
		return (GameContext.instance().appConstants.rewardEnableFlags & type
				.flag()) != 0;
	}

	/**
	 * Builds a rect in grid units from the cell's x and z: an item 240 wide and 120 high gives
	 * width 2 and height 1.
	 */
	public void addReward(RewardType type, int amount, Cell cell) {
		Item item = cell.getItem();
		Rect rect = new Rect();
		Vertex point = cell.getPoint();
		rect.x = point.x;
		rect.y = point.z;
		rect.width = item.width / 120.0f;
		rect.height = item.height / 120.0f;

		this.addReward(type, amount, rect);
	}

	public void addReward(RewardType type, int amount, Rect rect) {
		// Zero or negative amounts do nothing. Cash, Karma and Food are not applied here. When a
		// type is disabled or rect is null, delegate must be set.
		if (amount > 0) {
			GameContext gc = GameContext.instance();
			UserInfo info = gc.userInfo;
			if (type == RewardType.Experience) {
				info.setExperience(info.experience + amount, false);
			} else if (type == RewardType.Item) {
				BoardManager.instance().storeItem(amount);
			}

			if (this.isEnabled(type) && rect != null) {
				this.interactiveRewardDriveStar().showReward(type, amount, rect);
			} else {
				this.delegate.rewardCollected(type, amount);
			}
		}
	}

	public void collectAll() {
		this.collectAll(RewardType.Cash);
		this.collectAll(RewardType.Experience);
		this.collectAll(RewardType.Karma);
		this.collectAll(RewardType.Food);
		this.collectAll(RewardType.Item);
	}

	public void collectAll(RewardType type) {

		this.interactiveRewardDriveStar().collectAll(type);

	}

	// instantly_collect
	public void instantlyCollectAll() {
		this.instantlyCollectAll(RewardType.Cash);
		this.instantlyCollectAll(RewardType.Experience);
		this.instantlyCollectAll(RewardType.Karma);
		this.instantlyCollectAll(RewardType.Food);
		this.instantlyCollectAll(RewardType.Item);
	}

	public void instantlyCollectAll(RewardType type) {

		this.interactiveRewardDriveStar().instantlyCollectAll(type);
	}

	public void cancelAll() {
		this.cancelAll(RewardType.Cash);
		this.cancelAll(RewardType.Experience);
		this.cancelAll(RewardType.Karma);
		this.cancelAll(RewardType.Food);
		this.cancelAll(RewardType.Item);
	}

	public void cancelAll(RewardType type) {
		this.interactiveRewardDriveStar().cancelAll(type);
	}

	public InteractiveRewardDriveStar interactiveRewardDriveStar() {
		// The cast holds because driveStarInstanceForThisModel creates this view type.
		return (InteractiveRewardDriveStar) this.associatedView();
	}

	public static int cashRewardPileAmount() {
		GameContext gc = GameContext.instance();
		int amount = gc.appConstants.cashRewardPileAmount;
		// 0 means unset in appConstants, so the default pile of 2000 is used.
		if (amount == 0) {
			amount = DEFAULT_CASH_REWARD_PILE_AMOUNT;
		}
		return amount;
	}

	public static float rewardShowingPeriod() {
		GameContext gc = GameContext.instance();
		float period = gc.appConstants.rewardShowingPeriod;
		// A zero or negative period falls back to 15 * 1000 = 15000.
		if (period <= 0) {
			period = DEFAULT_REWARD_SHOWING_PERIOD;
		}
		return period;
	}

	@Override
	public InteractiveRewardDriveStar driveStarInstanceForThisModel() {
		return new InteractiveRewardDriveStar(this);
	}

}
