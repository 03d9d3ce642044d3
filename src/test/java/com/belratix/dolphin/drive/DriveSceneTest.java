/*
 * Tests screen-to-world picking and the billboard draw order of the drive scene. newScene builds a
 * scene with a renderer on an 800 by 480 surface and a 10 by 10 board, focuses the camera and sets
 * up one frame so projections are ready. DriveEngine.currentScene, the context's board and its
 * board type are shared statics, so each test saves them first and restores them in finally.
 * Picking is checked three ways: on plain ground, on a tall billboard standing in front of another
 * cell, and at a point off the board.
 */
package com.belratix.dolphin.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.belratix.app.AppConfig;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.ModelObjectManager;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.host.gl.GLDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class DriveSceneTest {
	/**
	 * A fresh scene with a 10 by 10 board, drawn on an 800 by 480 surface, looking at focus.
	 */
	private static DriveScene newScene(Vertex focus) {
		DriveEngine.currentScene = new DriveScene();
		GL10 gl = GLDevice.create();
		DemoRenderer renderer = new DemoRenderer();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		DriveEngine.currentScene.resize(10, 10);
		DriveEngine.currentScene.getCamera().setFocus(focus, true);
		// Sets up one frame with a 0.03 s step, so screen and world conversions use the camera
		// just focused.
		DriveEngine.setupNextFrame(0.03);
		return DriveEngine.currentScene;
	}

	@Test
	public void aScreenPointPicksTheCellWhoseBillboardOrGroundIsUnderIt() throws Exception {
		AppConfig.init();
		// Item 7's view is one wide and three high and item 8's one by one, so the shelf's
		// billboard stands well above its ground tile.
		GameContext.instance().mergeChanges(new ModelObjectManager().parseHashMap(new JSONObject("{'items':{"
				+ "'7':{'type':'Item','id':7,'width':120,'height':120,'itemView':{'textures':['shelf.s8i'],'width':1,'height':3}},"
				+ "'8':{'type':'Item','id':8,'width':120,'height':120,'itemView':{'textures':['plant.s8i'],'width':1,'height':1}}}}")));
		DriveScene saved = DriveEngine.currentScene;
		GameContext context = GameContext.instance();
		Board savedBoard = context.board;
		CurrentBoardType savedType = context.boardType();
		try {
			DriveScene scene = newScene(Vertex.make(3, 0, 3));
			Board board = new Board();
			// At 120 board units per tile, a 1200 by 1200 board is ten tiles a side: the cell at
			// (240,240) is tile (2,2) and the one at (600,120) is tile (5,1).
			board.width = 1200;
			board.height = 1200;
			context.board = board;
			context.setBoardType(CurrentBoardType.Home);
			Cell shelf = new Cell(240, 240, 7, 0);
			Cell aside = new Cell(600, 120, 8, 0);
			board.addCell(shelf);
			board.addCell(aside);
			// only the shelf's view is drawn; the other cell is found through the ground under the point
			DecorationDriveStar shelfView = (DecorationDriveStar) shelf.associatedView();
			// The shelf view's position and billboard are both updated before its quad is read and
			// before picking runs.
			shelfView.updatePosition();
			shelfView.updateBillboard();

			// A point a quarter tile into tile (5,1) is expected to come back as the ground point
			// (5,0,1), the aside cell's tile.
			CGPoint onAside = scene.screenCoordinatesForVertex(Vertex.make(5.25f, 0, 1.25f));
			assertEquals(Vertex.make(5, 0, 1), scene.worldPointFromScreenPoint(onAside));
			assertSame(aside, DriveEngine.selectAtScreenPoint(onAside));

			// high on the tall shelf the ground under the point is a tile behind it, yet the shelf wins
			Quad quad = shelfView.billboard().getQuad();
			// The center is the average of the four quad corners, and corners 0 and 1 are taken as
			// the top edge; nearTop lies 80% of the way from the center to the middle of that
			// edge.
			Vertex center = quad.vertex[0].add(quad.vertex[1]).add(quad.vertex[2]).add(quad.vertex[3]).multiply(0.25f);
			Vertex topMiddle = quad.vertex[0].add(quad.vertex[1]).multiply(0.5f);
			Vertex nearTop = center.add(topMiddle.subtract(center).multiply(0.8f));
			CGPoint onShelfTop = scene.screenCoordinatesForVertex(nearTop);
			Vertex groundBehind = scene.worldPointFromScreenPoint(onShelfTop);
			groundBehind.snapToGrid(1, 1);
			assertNotEquals(shelf.getPoint(), groundBehind);
			// Putting a cell on the tile behind, converted from tiles to board units by
			// multiplying by 120, means the ground lookup really finds a cell, so the shelf has to
			// win over it.
			Cell behind = new Cell((int) (groundBehind.x * 120), (int) (groundBehind.z * 120), 8, 0);
			board.addCell(behind);
			assertSame(behind, board.getCell(scene.worldPointFromScreenPoint(onShelfTop)));
			assertSame(shelf, DriveEngine.selectAtScreenPoint(onShelfTop));

			// The point (-1.5, 0, 4.5) lies left of the board, where there is neither a cell nor a
			// billboard, so nothing is selected.
			CGPoint offBoard = scene.screenCoordinatesForVertex(Vertex.make(-1.5f, 0, 4.5f));
			assertNull(DriveEngine.selectAtScreenPoint(offBoard));
		} finally {
			DriveEngine.currentScene = saved;
			context.board = savedBoard;
			context.setBoardType(savedType);
		}
	}

	/** records the order the scene draws it in */
	private static class DrawnBillboard extends BillboardPrimitive {
		private final List<BillboardPrimitive> drawn;

		/**
		 * Passes null to the superclass, then sets the layer, a ground position at (x, 0, z) and
		 * the priority directly.
		 */
		DrawnBillboard(List<BillboardPrimitive> drawn, int layer, float x, float z, int priority) {
			super(null);
			this.drawn = drawn;
			setLayer(layer);
			setPosition(Vertex.make(x, 0, z));
			this.priority = priority;
		}

		@Override
		public void draw() {
			// Appending instead of rendering lets the test read the draw order from the list.
			drawn.add(this);
		}
	}

	@Test
	public void billboardsAreDrawnByLayerThenFromFarToNearThenByXAndPriority() {
		DriveScene saved = DriveEngine.currentScene;
		try {
			newScene(Vertex.make(4, 0, 4));
			List<BillboardPrimitive> drawn = new ArrayList<BillboardPrimitive>();
			DrawnBillboard overlay = new DrawnBillboard(drawn, 150, 2, 2, 0);
			DrawnBillboard nearSecond = new DrawnBillboard(drawn, 100, 5, 5, 2);
			DrawnBillboard nearFirst = new DrawnBillboard(drawn, 100, 5, 5, 1);
			DrawnBillboard sameDepthFurtherRight = new DrawnBillboard(drawn, 100, 6, 4, 0);
			DrawnBillboard far = new DrawnBillboard(drawn, 100, 2, 2, 0);
			DrawnBillboard removed = new DrawnBillboard(drawn, 100, 3, 3, 0);
			// Deallocated before the frame is drawn, so it must not appear in the recorded order.
			removed.dealloc();

			DriveEngine.setupNextFrame(0.03);
			DriveEngine.drawFrame(0.03);

			// Layer 100 is drawn before 150. Within 100, the far billboard at (2,2) comes first.
			// Those at (5,5) and (6,4), both with x + z = 10, follow, with the lower x first. The
			// two at (5,5) are drawn by priority, 1 before 2.
			assertEquals(Arrays.asList(far, nearFirst, nearSecond, sameDepthFurtherRight, overlay), drawn);
		} finally {
			DriveEngine.currentScene = saved;
		}
	}
}
