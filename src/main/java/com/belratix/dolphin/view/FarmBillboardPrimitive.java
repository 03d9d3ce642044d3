/*
 * Stores its offset shifted by a fixed (0.65, 0.5, 0.65): setOffset adds the shift, and
 * originalOffset subtracts it again, giving back the vertex last passed to setOffset.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

public class FarmBillboardPrimitive extends BillboardPrimitive {
	public FarmBillboardPrimitive(DriveStar owner_) {
		super(owner_);
	}
	
	@Override
	public void setOffset(Vertex o) {
		Vertex newOffset = Vertex.make(o);
		newOffset.x += 0.65f;
		newOffset.y += 0.5f;
		newOffset.z += 0.65f;
		this.offset = newOffset;	
	}
	public Vertex originalOffset() {
		Vertex o = Vertex.make(offset);
		o.x -= 0.65f;
		o.y -= 0.5f;
		o.z -= 0.65f;
		return o;
	}
}
