/*
 * Builds a model from inline JSON and merges it into GameContext, then checks how Board decodes
 * its serialized strings into cells, ground tiles, wall strips and order slots. AppConfig.init
 * runs first so that the item offsets and types can be resolved. Positions are stored in units of
 * 120 per tile, so 240 maps to tile 2. The offsets in appConstants (100, 200 and 300) are added to
 * the small numbers in the ground and wall strings to give item ids.
 */
package com.belratix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.belratix.app.AppConfig;
import com.belratix.base.ModelObjectManager;
import com.belratix.dolphin.model.GameContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
	@Test
	public void serializedBoardBecomesCellsGroundWallsAndOrderSlots() throws Exception {
		AppConfig.init();
		// The JSON uses single quotes, which org.json's lenient parser accepts.
		GameContext.instance().mergeChanges(new ModelObjectManager().parseHashMap(new JSONObject("{"
				+ "'appConstants':{'type':'AppConstants','groundTileItemIdOffset':100,'wallItemIdOffset':200,'wallDecorationItemIdOffset':300},"
				+ "'items':{'101':{'type':'Item','id':101,'category':1},'102':{'type':'Item','id':102,'category':1},"
				+ "'201':{'type':'Item','id':201,'category':2},'301':{'type':'Item','id':301,'category':3,'subcategory':1},"
				+ "'302':{'type':'Item','id':302,'category':3,'subcategory':2},'601':{'type':'Item','id':601,'category':10},"
				+ "'701':{'type':'Item','id':701,'category':7,'flags':2048},'801':{'type':'Item','id':801,'category':8,'subcategory':1,'width':120,'height':120}},"
				+ "'board':{'type':'Board','width':240,'height':360,"
				+ "'serializedCells':'240,0,801,50,0,601,6;120,120,801,0,4;bad;0,240,801,0,0,601;-120,0,701,90,0,601,0',"
				+ "'serializedGroundTiles':'240;360;1;2;1;2;1;2','serializedWallx':'1;1,1','serializedWallz':'1,2;1;1'}}")));
		Board board = GameContext.instance().board;

		List<Cell> cells = board.getCells();
		// The cell string has five records split by ";". The record "bad" is dropped without
		// failing the load, so four cells remain.
		assertEquals(4, cells.size());
		Cell stocked = cells.get(0);
		assertEquals(601, stocked.secondaryItemId);
		// From the first record "240,0,801,50,0,601,6" the cell gets start time 50, secondary item
		// 601 and state 6.
		assertEquals(6, stocked.getState());
		assertEquals(50, stocked.getStartTime());
		// The shorter record "120,120,801,0,4" still gives a cell, with flags 4.
		assertEquals(4, cells.get(1).flags);
		assertEquals(0, cells.get(2).secondaryItemId);
		// x 240 divided by 120 is tile 2, so the first cell is the one found at Vertex (2, 0, 0).
		assertSame(stocked, board.getCell(com.belratix.dolphin.drive.geometry.Vertex.make(2, 0, 0)));

		Ground ground = board.getGround();
		assertEquals(2, ground.getWidth());
		// 240 by 360 units gives 2 by 3 tiles.
		assertEquals(3, ground.getHeight());
		assertEquals(102, ground.itemIdAt(0, 1));
		assertEquals(102, ground.itemIdAt(1, 0));
		// The tile values "1;2;1;2;1;2" are read column by column with index x*3+z, plus offset
		// 100. So (0,1) is index 1, giving 102; (1,0) is index 3, giving 102; and (1,1) is index
		// 4, giving 101.
		assertEquals(101, ground.itemIdAt(1, 1));
		// Two tile values cannot fill a 2 by 3 ground, so decoding returns null instead of a
		// partial ground.
		assertNull(Board.deserializeGroundTiles("240;360;1;2"));

		assertEquals(2, board.getWallx().getWidth());
		// wallx "1;1,1" has two entries. The second, "1,1", gives wall 1+200 = 201 and decoration
		// 1+300 = 301.
		assertEquals(201, board.getWallx().getItemId(1));
		assertEquals(301, board.getWallx().getDecorationItemId(1));
		// The first entry, "1", has no second field, so its decoration is 0.
		assertEquals(0, board.getWallx().getDecorationItemId(0));
		// The first wallz entry, "1,2", gives decoration 2+300 = 302.
		assertEquals(302, board.getWallz().getDecorationItemId(0));
		assertEquals(1, board.doorCount());
		assertEquals(1, board.mirrorCount());

		// Only the last cell record produces an order slot, which is keyed 1 and attached to that
		// fourth cell.
		assertEquals(1, board.orderSlotMap.size());
		OrderSlot slot = board.orderSlotMap.get(1);
		assertSame(cells.get(3), slot.attachedCell);
		assertEquals(601, slot.itemId());
	}
}
