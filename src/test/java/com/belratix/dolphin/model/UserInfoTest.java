/*
 * Checks the user profile's level, displayed experience, factory limit and item mastery. load
 * initializes the app config and merges a JSON game state, written with single quotes, into the
 * shared GameContext. GameContextTest uses it too. The context is a singleton, so each test loads
 * the whole state it needs before reading UserInfo.
 */
package com.belratix.dolphin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.AppConfig;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.ModelObjectManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
	static void load(String gameData) throws Exception {
		AppConfig.init();
		GameContext.instance().mergeChanges(new ModelObjectManager().parseHashMap(new JSONObject(gameData)));
	}

	@Test
	public void levelFollowsTheScheduleAndDisplayExperienceNeverPassesExperience() throws Exception {
		// With the schedule [10,30,60], 25 experience has passed only the first threshold, giving
		// level 2; 60 reaches all three, giving level 4, and 9 reaches none, giving level 1.
		load("{'levelSchedule':[10,30,60],'userInfo':{'type':'UserInfo','experience':25,'displayExperience':20}}");
		UserInfo user = GameContext.instance().userInfo;
		assertEquals(2, user.getLevel());

		user.setExperience(60);
		assertEquals(4, user.getLevel());
		// setExperience(60) moves displayExperience from 20 to 55, still below the new experience.
		assertEquals(55, user.displayExperience);

		// With false, the display value stays at 55 even though experience drops to 9; a plain
		// setExperience(12) then pulls it down to 12, and setDisplayExperience keeps 5 but caps 40
		// at 12.
		user.setExperience(9, false);
		assertEquals(1, user.getLevel());
		assertEquals(55, user.displayExperience);
		user.setExperience(12);
		assertEquals(12, user.displayExperience);
		user.setDisplayExperience(5);
		assertEquals(5, user.displayExperience);
		user.setDisplayExperience(40);
		assertEquals(12, user.displayExperience);
	}

	@Test
	public void factoryLimitComesFromTheHighestScheduledLevelReached() throws Exception {
		// Experience 15 is level 2, and the highest factory-schedule key reached is 1, allowing
		// two factories; the board already holds two cells of item 701, so the limit counts as
		// reached.
		load("{'levelSchedule':[10,30,60,100],'factorySchedule':{'1':2,'3':3,'5':4},"
				+ "'items':{'701':{'type':'Item','id':701,'category':7,'flags':2048}},"
				+ "'board':{'type':'Board','width':240,'height':240,'serializedCells':'-120,0,701,0;-240,0,701,0'},"
				+ "'userInfo':{'type':'UserInfo','experience':15}}");
		UserInfo user = GameContext.instance().userInfo;
		assertEquals(2, user.maxFactories());
		assertEquals(3, user.nextFactoryIncreaseLevel());
		assertTrue(BoardManager.instance().hasMaxFactories());

		// 35 is level 3, so key 3 allows three factories and the next raise comes at level 5; 200
		// passes all four thresholds (level 5), allowing four factories, with no further raise
		// reported as -1.
		user.setExperience(35);
		assertEquals(3, user.maxFactories());
		assertEquals(5, user.nextFactoryIncreaseLevel());
		assertFalse(BoardManager.instance().hasMaxFactories());

		user.setExperience(200);
		assertEquals(4, user.maxFactories());
		assertEquals(-1, user.nextFactoryIncreaseLevel());
	}

	@Test
	public void masteryRanksUpAtTheThresholdAndRaisesTheIncome() throws Exception {
		// Item 601 earns 120 over a quantity of 10, which is the 12 per unit asserted below; its
		// mastery ranks sit at 2 and 3 points.
		load("{'levelSchedule':[10],'userItemMastery':'[empty]',"
				+ "'appConstants':{'type':'AppConstants','minimumLevelForItemMastery':1},"
				+ "'items':{'601':{'type':'Item','id':601,'category':10,'income':120,'quantity':10}},"
				+ "'itemMastery':{'601':[{'type':'ItemMastery','masteryThreshold':2,'rewardCash':10,'rewardRecurringPercent':10},"
				+ "{'type':'ItemMastery','masteryThreshold':3,'rewardRecurringPercent':20}]},"
				+ "'userInfo':{'type':'UserInfo','cash':100}}");
		UserInfo user = GameContext.instance().userInfo;
		Item shirts = Item.loadById(601);
		assertEquals(12, shirts.getIncomePerUnit());

		UserInfo.GainMasteryResult first = user.gainMastery(601, 1);
		assertTrue(first.success);
		assertFalse(first.rankedUp);
		// One of the two points needed for the first rank gives progress 0.5.
		assertEquals(0.5f, UserItemMastery.readUserMasteryLevel(601).progress, 0.001f);

		// Two more points reach the first rank: its 10 cash reward takes cash to 110, and its 10%
		// recurring bonus makes the multiplier 1.1, lifting 12 per unit to 13.
		assertTrue(user.gainMastery(601, 2).rankedUp);
		assertEquals(110, user.cash);
		UserItemMastery.MasteryLevelResult rank = UserItemMastery.readUserMasteryLevel(601);
		assertEquals(1, rank.level);
		assertEquals(0f, rank.progress, 0.001f);
		assertEquals(1.1f, UserItemMastery.incomeMultiplier(601), 0.001f);
		assertEquals(13, shirts.getIncomePerUnit());
	}
}
