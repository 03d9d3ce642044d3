/*
 * Base scene object that holds a model reference, a position and a removal flag, and answers line
 * hits by testing its billboards in order. Subclasses provide billboards by overriding
 * billboardList. The base version returns an empty array, so a plain instance never reports a hit.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

public class DriveStar {
	protected DriveModel model = null;
	protected Vertex		position = Vertex.make();
	
	protected boolean		taggedForRemoval;
	
	
	public DriveStar(DriveModel m) {
		setModel(m);
		taggedForRemoval = false;
	}
	
	public void dealloc() {
		this.model = null;
		this.position = null;
		this.taggedForRemoval = true;
	}

	public void refresh() {

	}

	public void clear() { 

	}

	/**
	 * Stops at the first billboard that is non-null, not hidden and whose own test reports a hit.
	 * Null entries and hidden billboards are skipped.
	 */
	public boolean intersectsWithRay(final Line line, Vertex intersection) {
		final BillboardPrimitive[] list = billboardList();
		if (list == null) return false;

		for (int i = 0; i < list.length; ++i) {
			BillboardPrimitive billboard = list[i];

			if (billboard != null) {
				if ((!billboard.isHidden()) && billboard.intersectsWithRay(line, intersection)) {
					return true;
				}
			}
		}
		return false;
	}

	public BillboardPrimitive[] billboardList() {
		return new BillboardPrimitive[0];
	}
	public void billboardClearedByGLRefresh(BillboardPrimitive p) {

	}
	
	public void setModel(DriveModel newModel) {
		model = newModel;
	}
	
	public DriveModel getModel() {
		return model;
	}

	public void setPosition(Vertex p) {
		position = Vertex.make(p);
	}

	public Vertex getPosition() {
		return Vertex.make(position);
	}

}
