/*
 * Tests lines, rays, planes, triangles, quads and spheres for intersection, and keeps the last
 * plane hit point, the last quad sub-triangle hit and a hit flag as fields that later calls and
 * the getters read. A quad test splits the quad into two triangles. Each triangle test builds a
 * plane from its triangle and runs the plane test, which writes the shared intersection point that
 * the triangle test then checks for containment. The XY ray and segment tests are static helpers
 * that ignore z and write into a vertex the caller supplies.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * <code>GeoCollision</code> is used for checking various collisions
 */
public class GeoCollision
{
	/**
	 * Written in place by lineIntersectsPlane; the getter hands out this same object, so a caller
	 * holding it sees later hits.
	 */
	private Vertex intersection;
	/**
	 * Set only by lineIntersectsQuad: true on a hit, false on a miss.
	 */
	private boolean intersected;
	private Triangle triangle;
	
	public GeoCollision()
	{
		intersection = Vertex.make(); 
		intersected = false;
		triangle = new Triangle();
	}
	
	public Vertex getIntersectionPoint() 
	{
		// Returns the shared field itself, not a copy.
		return intersection;
	}
	
	public boolean getIntersected()
	{
		return intersected;
	}
	
	public Triangle getIntersectionTriangle()
	{
		return triangle;
	}
	
	public boolean rayIntersectsRayXY(Line ray1, Line ray2, Vertex out_intersection)
	{
		// Treats both lines as unbounded in XY; the result can lie beyond either segment.
		return rayIntersection(ray1.start, ray1.end, ray2.start, ray2.end, out_intersection);
	}
	
	public boolean lineIntersectsLineXY(Line line1, Line line2, Vertex out_intersection)
	{
		// Bounds the hit to segment line1 only; see lineIntersection.
		return lineIntersection(line1.start, line1.end, line2.start, line2.end, out_intersection);
	}
	
	public boolean lineIntersectsPlane(Line line, Plane plane)
	{
		// dist1 and dist2 evaluate the plane equation at each endpoint with D as the constant
		// term. With normal (0,0,1) and D 0, a line from (0,0,-1) to (0,0,3) gives -1 and 3.
		float D = plane.distanceFromOrigin();
		float dist1 = plane.normal.x * line.start.x + plane.normal.y * line.start.y + plane.normal.z * line.start.z + D;
		float dist2 = plane.normal.x * line.end.x + plane.normal.y * line.end.y + plane.normal.z * line.end.z + D;
		
		// A product at or above zero means both ends lie on one side or one end touches the plane,
		// so there is no crossing.
		if((dist1*dist2)>=0.0f) return false;
		
		Vertex lv = Vertex.make();
		lv.x = line.end.x - line.start.x;
		lv.y = line.end.y - line.start.y;
		lv.z = line.end.z - line.start.z;
		
		// With a unit direction, delta is the distance along the line. In the example above top is
		// 1 and bottom is 1, so the hit is (0,0,0).
		lv.normalize();
		
		float top = -(plane.normal.x * line.start.x + plane.normal.y * line.start.y + plane.normal.z * line.start.z + D);
		float bottom = plane.normal.dotProduct(lv);
		
		if (bottom==0.0) 
		{
			this.intersection = line.start;
			return false;
		}
		
		float delta = top / bottom;
		this.intersection.x = line.start.x + lv.x * delta;
		this.intersection.y = line.start.y + lv.y * delta;
		this.intersection.z = line.start.z + lv.z * delta;
		
		return true;
	}
	
	public boolean lineIntersectsTriangle(Line line, Triangle triangle)
	{
		// The plane shares the triangle's normal object, and calculateNormal overwrites that
		// normal on the caller's triangle.
		Plane plane = new Plane();
		triangle.calculateNormal();
		plane.normal = triangle.normal;
		plane.origin = triangle.vertex[0];
		
		if(this.lineIntersectsPlane(line, plane))
		{
			// Reads the point that lineIntersectsPlane just wrote into the shared field.
			return triangle.pointInside(this.intersection);
		}
		else
		{
			return false;
		}
	}

	public boolean lineIntersectsQuad(Line line, Quad quad, Triangle test_triangle)
	{
		// ti references the quad's Vertex objects rather than copies of them.
		Triangle ti = new Triangle();	
		
		ti.vertex[0] = quad.vertex[0];
		ti.vertex[1] = quad.vertex[1];
		ti.vertex[2] = quad.vertex[2];
		
		ti.u[0] = quad.u[0];
		ti.v[0] = quad.v[0];
		ti.u[1] = quad.u[1];
		ti.v[1] = quad.v[1];
		ti.u[2] = quad.u[2];
		ti.v[2] = quad.v[2];
		
		// The first half is vertices 0, 1 and 2.
		if(this.lineIntersectsTriangle(line, ti)) 
		{
			test_triangle = ti;
			this.triangle = test_triangle;
			this.intersected = true;
			
			return true;
		}
		
		// The second half is vertices 0, 2 and 3. Vertex 0 and its u and v stay in place from the
		// first test.
		ti.vertex[1] = quad.vertex[2];
		ti.vertex[2] = quad.vertex[3];
		
		ti.u[1] = quad.u[2];
		ti.v[1] = quad.v[2];
		ti.u[2] = quad.u[3];
		ti.v[2] = quad.v[3];
		
		if(this.lineIntersectsTriangle(line, ti)) 
		{
			test_triangle = ti;
			this.triangle = test_triangle;
			this.intersected = true;
			
			return true;
		}
		else
		{
			this.intersected = false;
			return false;
		}
	}
	
	public boolean pointInsideSphere(Sphere sphere, Vertex point)
	{
		float distance = sphere.position.distance(point);
		
		// A point exactly on the surface counts as inside.
		return(distance <= sphere.radius);
	}	
	
	/**
	 * Returns false when either pair of points is identical in XY, or when the lines are parallel.
	 * Copies of B, C and D are moved into a frame with A at the origin and AB along the x axis.
	 */
	static boolean rayIntersection(Vertex A, Vertex B, Vertex C, Vertex D, Vertex r)
	{
		// Example: A(0,0), B(2,0), C(0,-1), D(2,1) give cos 1 and sin 0. ABpos = 2 + (0-2)*1/(1+1)
		// = 1, so r = (1,0). Only r.x and r.y are written.
		float distAB,theCos,theSin,newX,ABpos;
		if ((A.x==B.x && A.y==B.y) || (C.x==D.x && C.y==D.y)) return false;
		B=Vertex.make(B); C=Vertex.make(C); D=Vertex.make(D);
		B.x-=A.x; B.y-=A.y;
		C.x-=A.x; C.y-=A.y;
		D.x-=A.x; D.y-=A.y;
		distAB=(float)Math.sqrt(B.x*B.x+B.y*B.y);
		theCos=B.x/distAB;
		theSin=B.y/distAB;
		newX=C.x*theCos+C.y*theSin;
		C.y =C.y*theCos-C.x*theSin; C.x=newX;
		newX=D.x*theCos+D.y*theSin;
		D.y=D.y*theCos-D.x*theSin; D.x=newX;
		
		if (C.y==D.y) return false;
		ABpos=D.x+(C.x-D.x)*D.y/(D.y-C.y);
		r.x=A.x+ABpos*theCos;
		r.y=A.y+ABpos*theSin;
		
		return true;
	}
	
	/**
	 * A point on line AB lies within segment AB exactly when it is no further than half of AB's
	 * length from AB's midpoint. Example: A(0,0), B(2,0) give center (1,0) and radius 1, so
	 * r=(1,0) passes and r=(3,0) fails. r is written even when the result is false.
	 */
	static boolean lineIntersection(Vertex A, Vertex B, Vertex C, Vertex D, Vertex r)
	{
		if(rayIntersection(A,B,C,D,r))
		{
			Vertex center = Vertex.make();
			center.x = (A.x+B.x)*0.5f;
			center.y = (A.y+B.y)*0.5f;
			float radius = (float)Math.sqrt((A.x-B.x)*(A.x-B.x)+(A.y-B.y)*(A.y-B.y))*0.5f;
			float t = (float)Math.sqrt((r.x-center.x)*(r.x-center.x)+(r.y-center.y)*(r.y-center.y));
			if (t>radius) return false;
			return true;
		}
		
		return false;
	}
}
