/*
 * Holds a segment as two endpoints and tests it against a plane or a triangle, writing the hit
 * point into a vertex the caller passes in instead of into shared state; the triangle test builds
 * a plane from the triangle and hands it to the plane test.
 */
package com.belratix.dolphin.drive.geometry;

public class Line
{
	public Vertex start, end;
	
	public Line()
	{
		this.start = Vertex.make();
		this.end = Vertex.make();
	}
	
	public boolean intersectsPlane(Plane plane, Vertex out_intersection)
	{
		float D = plane.distanceFromOrigin();
		float dist1 = plane.normal.x * this.start.x + plane.normal.y * this.start.y + plane.normal.z * this.start.z + D;
		float dist2 = plane.normal.x * end.x + plane.normal.y * end.y + plane.normal.z * end.z + D;
		
		// A non-negative product means the endpoints do not lie on opposite sides, so no crossing
		// is reported.
		if((dist1*dist2)>=0.0f) return false;
		
		Vertex lv = Vertex.make();
		
		lv.x = end.x - this.start.x;
		lv.y = end.y - this.start.y;
		lv.z = end.z - this.start.z;
		
		lv.normalize();
		
		float top = -(plane.normal.x * this.start.x + plane.normal.y * this.start.y + plane.normal.z * this.start.z + D);
		float bottom = plane.normal.dotProduct(lv);
		if (bottom==0.0) 
		{
			out_intersection = this.start;
			return false;
		} 
		else 
		{
			// Because lv is unit length, delta is the distance from start to the hit along the
			// line.
			float delta = top / bottom;
			out_intersection.x = this.start.x + lv.x * delta;
			out_intersection.y = this.start.y + lv.y * delta;
			out_intersection.z = this.start.z + lv.z * delta;
			
			return true;
		}
	}
	
	public boolean intersectsTriangle(Triangle triangle, Vertex out_intersection)
	{
		Plane plane = new Plane();
		// This overwrites the caller's triangle.normal, and the plane shares that object.
		triangle.calculateNormal();
		plane.normal = triangle.normal;
		plane.origin = triangle.vertex[0];
		
		if(intersectsPlane(plane, out_intersection))
		{
			return triangle.pointInside(out_intersection);
		}
		else
		{
			return false;
		}
	}
}
