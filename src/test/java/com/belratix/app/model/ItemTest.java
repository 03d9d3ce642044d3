/*
 * Checks rotation lookup and cursor keys on Item. Items in the same group and subgroup are
 * rotations whose ids step by 100 from the unrotated id, and the next rotation after the last one
 * wraps back to the first. An item without a group is its own only rotation. A cursor key gives
 * width and height in tiles of 120, with "_" in place of the decimal point. The key is computed
 * once and kept.
 */
package com.belratix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belratix.app.AppConfig;
import com.belratix.base.ModelObjectManager;
import com.belratix.dolphin.model.GameContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {
	@Test
	public void rotationsStepTheIdByAHundredAndWrapAround() throws Exception {
		AppConfig.init();
		// Ids 500, 600 and 700 share group 5 and subgroup 500 and so form one rotation set; 900
		// belongs to none.
		GameContext.instance().mergeChanges(new ModelObjectManager().parseHashMap(new JSONObject("{'items':{"
				+ "'500':{'type':'Item','id':500,'group':5,'subgroup':500},"
				+ "'600':{'type':'Item','id':600,'group':5,'subgroup':500},"
				+ "'700':{'type':'Item','id':700,'group':5,'subgroup':500},"
				+ "'900':{'type':'Item','id':900}}}")));
		Item first = Item.loadById(500);
		Item third = Item.loadById(700);
		// The rotation is derived from the id step: (700 - 500) / 100 = 2.
		assertEquals(2, third.getRotation());
		assertEquals(500, third.getUnrotatedItemId());
		// The rotated id is plain arithmetic, 500 + 3 * 100 = 800, even though no item 800 is
		// loaded.
		assertEquals(800, first.getRotatedItemId(3));
		assertSame(Item.loadById(600), first.getRotatedItem());
		// Rotating the last item of the set, 700, leads back to 500.
		assertSame(first, third.getRotatedItem());

		Item single = Item.loadById(900);
		assertEquals(900, single.getUnrotatedItemId());
		assertSame(single, single.getRotatedItem());
	}

	@Test
	public void cursorKeysNameTheFootprintInTiles() {
		assertEquals("1x1", item(0, 120, 120).cursorKey());
		// 180 / 120 = 1.5 becomes "1_5" and 240 / 120 = 2 becomes "2"; likewise 90 gives "0_75"
		// and 300 gives "2_5".
		assertEquals("1_5x2", item(0, 180, 240).cursorKey());
		assertEquals("0_75x2_5", item(0, 90, 300).cursorKey());
		// The cleared item always has key "1x1", whatever its size.
		assertEquals("1x1", item(Item.ITEM_ID_CLEARED, 240, 360).cursorKey());

		Item cached = item(0, 120, 120);
		cached.cursorKey();
		cached.width = 240;
		// Changing the width after the first call leaves the key unchanged, because the first
		// result is kept.
		assertEquals("1x1", cached.cursorKey());
	}

	private static Item item(int id, int width, int height) {
		Item item = new Item();
		item.id = id;
		item.width = width;
		item.height = height;
		return item;
	}
}
