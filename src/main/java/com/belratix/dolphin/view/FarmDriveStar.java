/*
 * Represents a board cell as a drive star. refresh moves the star to the cell's tile position,
 * shows or hides a highlight halo, and builds or removes construction scaffolding billboards, in
 * that order, before the parent refresh. selfRefresh is empty, so updates happen only through
 * refresh. The halo is created on first request and cached. Its texture changes only when the
 * highlight state or the cell's frame id changes. dealloc releases the halo and the scaffolding
 * before the parent cleanup.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;
import java.util.List;

public class FarmDriveStar extends SelfRefreshDriveStar {
	protected FarmBillboardPrimitive halo;
	protected int showingHaloFrameId = 0;
	protected boolean showingHalo = false;
	
	public FarmDriveStar(DriveModel m) {
		super(m);
		// Starting at -1 makes the first updateHaloState apply a texture, unless the cell's frame
		// id is also -1.
		showingHaloFrameId = -1;
		showingHalo = false;		
		if (m instanceof Cell) {
			cell = (Cell)m;
		}
	}
	
	@Override
	public void setModel(DriveModel m) {
		// cell() returns null for a non-Cell model, and halo, updatePosition and
		// updateConstructableState dereference it, so refresh requires a Cell model.
		this.model = m;
		if (m instanceof Cell) {
			cell = (Cell)m;
		}
		else {
			cell = null;
		}
	}
	
	@Override
	public void dealloc() {
		if (halo != null) {
			halo.dealloc();
			halo = null;
		}
		if (constructableScaffolding != null) {
			for(BillboardPrimitive b : constructableScaffolding) {
				b.dealloc();
			}
			constructableScaffolding = null;
		}
		super.dealloc();
	}

	private Cell cell;
	public final Cell cell() {
		return this.cell;
	}

	public String haloTexture() {
		// The texture applied while the halo should show; here it is the same name used for the
		// hidden state.
		return "empty";		
	}

	public FarmBillboardPrimitive halo() {
		Cell cell = cell();
		// Items with id 0 get no halo, so halo() returns null and updateHaloState returns early.
		if (halo == null && !(cell.getItem().id == 0)) {
			halo = new FarmBillboardPrimitive(this);
			
			StormHashMap itemView = cell().getItem().itemView;
			if(itemView != null) {
				float offsetX = itemView.getFloat("offsetX");
				float offsetZ = itemView.getFloat("offsetZ");
				
				// While the cell is under construction, the halo takes the scaffolding's size with
				// a zero offset; otherwise it takes the item's size and offsets. With no itemView,
				// it keeps its default size and offset.
				if (cell.isUnderConstruction()) {
					StormHashMap constructableView = this.constructableScaffoldingItemView();
					halo.width = constructableView.getFloat("width");
					halo.height = constructableView.getFloat("height");
					halo.setOffset(Vertex.make());
				}
				else {
					halo.width = itemView.getFloat("width");
					halo.height = itemView.getFloat("height");
					halo.setOffset(Vertex.make(offsetX,0.0f,offsetZ));
				}
			}
			halo.color.set(255,215,0,255);
			// Scaling x and y by 1.08 makes the gold halo slightly larger than the item it
			// outlines.
			halo.setScale(Vertex.make(1.08f, 1.08f, 0.0f));
			halo.setLayer(100);
			halo.priority = 2;			
		}
		return halo;
	}
	
	public void updateHaloState() {
		FarmBillboardPrimitive halo = halo();
		if (halo == null)
			return;
		
		Cell cell = cell();
		boolean shouldBeShowingHalo = false;
		// The halo shows when the cell is selected, attached to the cursor, or highlighted by the
		// tutorial.
		if (GameController.instance().selectedCell == cell 
		|| Cursor.instance().getAttachedCell() == cell
		||	TutorialParser.instance().shouldBeHighlighted(cell)) {
			shouldBeShowingHalo = true;
		}
		
		int shouldBeShowingHaloFrameId = cell.frameId();
		
		// The texture is only reassigned on a change of highlight state or frame id, not on every
		// refresh.
		if (showingHalo != shouldBeShowingHalo || showingHaloFrameId != shouldBeShowingHaloFrameId) {
			if (shouldBeShowingHalo) {
				halo.setTextureFile(haloTexture());
			}
			else {
				halo.setTextureFile("empty");
			}
			
			showingHaloFrameId = shouldBeShowingHaloFrameId;
			showingHalo = shouldBeShowingHalo;
		}
	}
	
	public void updatePosition() {
		Cell cell = cell();
		// Cell coordinates are divided by 120 to get tile units: for example, x = 240 becomes 2.0.
		float tx = cell.x/120.0f;
		float tz = cell.z/120.0f;
		if (tx != position.x || tz != position.z) {
			Vertex p = Vertex.make(position);
			p.x = tx;
			p.z = tz;
			setPosition(p);	
			
			BillboardPrimitive[] list = billboardList();
			if (list != null) {
				for(int i=0;i<list.length;i++) {
					BillboardPrimitive b = list[i];
					// One visible billboard is enough to mark the scene's billboard sort dirty, so
					// the loop stops at the first one.
					if (b != null && !b.isHidden()) {
						DriveEngine.currentScene.dirtyBillboardSort();
						break;
					}
				}
			}
		}			
	}
	
	public StormHashMap itemView() {
		Cell cell = cell();
		// Falls back to a new empty map, so callers always receive a map, even without a cell or
		// item view.
		return cell != null && cell.getItem().itemView != null ? cell.getItem().itemView : new StormHashMap();
	}
	
	@Override
	public void refresh() {
		updatePosition();
		updateHaloState();
		updateConstructableState();
		super.refresh();
	}
	
	@Override
	public void selfRefresh() {
		// do nothing
	}

	//
	// Constructable Stuff
	//
	
	private List<BillboardPrimitive> constructableScaffolding;
	private boolean underConstruction;
	
	private void updateConstructableState() {
		boolean shouldShowConstruction = cell().isUnderConstruction();
		// Acts only on transitions. underConstruction starts false, so scaffolding is built the
		// first time a cell is seen under construction and freed when construction ends.
		if (shouldShowConstruction != underConstruction) {
			underConstruction = shouldShowConstruction;
			if (underConstruction) {
				constructableScaffolding = new ArrayList<BillboardPrimitive>();
				buildScaffolding();
			}
			else {
				if (constructableScaffolding != null) {
					for(BillboardPrimitive b : constructableScaffolding) {
						b.dealloc();
					}
					constructableScaffolding = null;
				}
			}
		}
	}
	
	public StormHashMap constructableScaffoldingItemView() {
		// get the key for the constructable scaffolding
		// in some stories we use different scaffolding images for different size stoves
		// items larger than 1x1 use a size specific key
		String key = "constructableScaffolds";
		
		if (AppBase.CITY_STORY() || AppBase.ZOO_STORY() || AppBase.RPG_STORY()) {
			Item item = cell().getItem();
			// Item sizes are in pixels and divided by 120 to get cells. For example, 240x360 gives
			// the key "constructableScaffolds2x3"; 1x1 items, and all items in other stories, use
			// the plain key.
			int width = item.width/120;
			int height = item.height/120;
			
			if (width > 1 || height > 1) {
				key+=String.format("%dx%d", width, height);
			}
		}
		
		// The result may be null; buildScaffolding checks for that before creating any billboard.
		StormHashMap view = GameContext.instance().driveStarData.getDictionary(key);
		return view;
	}
	
	private void buildScaffolding() {
		Item item = cell().getItem();
		int cellWidth = item.width/120;
		int cellHeight = item.height/120;
		int xLeft = cellWidth;
		int zLeft = cellHeight;
		
		// in these stories the 2x2 case is placed like a 1x1
		if (AppBase.CITY_STORY() || AppBase.ZOO_STORY() || AppBase.RPG_STORY()) {
			// Only the width is checked. For a 2x2 item, xLeft and zLeft drop to 1, and the later
			// decrement puts the corner at offset (0, 0, 0).
			if (cellWidth == 2) { // 2x2 Case
				xLeft-=1;
				zLeft-=1;
			}
		}
		
		StormHashMap scaffoldingView = constructableScaffoldingItemView();

		if (scaffoldingView != null) {
			FarmBillboardPrimitive p;	

			p = new FarmBillboardPrimitive(this);
			xLeft--;
			zLeft--;
			// For a 3x3 item outside those stories, the corner goes to (2, 0, 2), the far tile of
			// the footprint.
			p.setOffset(Vertex.make(xLeft, 0, zLeft));
			p.setLayer(100);
			p.priority = 2;
			p.setTextureFile(scaffoldingView.getString("cornerScaffold"));
			p.width = scaffoldingView.getInt("width");
			p.height = scaffoldingView.getInt("height");
			constructableScaffolding.add(p);
			
			// Edge pieces are added only in the farm story. For a 3x3 item, the bottom gets x = 1
			// and 0 at z = 2, and the right gets z = 1 and 0 at x = 2. Unlike the corner, they
			// keep their default width and height.
			if(AppBase.FARM_STORY()) {
				// bottom
				while(xLeft > 0) {
					p = new FarmBillboardPrimitive(this);
					xLeft--;
					p.setOffset(Vertex.make(xLeft, 0, cellHeight - 1));
					p.setTextureFile(scaffoldingView.getString("xScaffold"));
					p.setLayer(100);
					p.priority = 3;
					constructableScaffolding.add(p);
				}
				
				// right
				while(zLeft > 0) {
					p = new FarmBillboardPrimitive(this);
					zLeft--;
					p.setOffset(Vertex.make(cellWidth - 1, 0, zLeft));
					p.setLayer(100);
					p.priority = 3;
					p.setTextureFile(scaffoldingView.getString("zScaffold"));
					constructableScaffolding.add(p);
				}
			}			
		}
	}
}
