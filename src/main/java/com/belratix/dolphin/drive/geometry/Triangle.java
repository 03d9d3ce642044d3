/*
 * Holds three vertex positions with per-vertex normals, texture coordinates and colors, plus a
 * face normal and a bounding radius derived from the positions. Each interpolation method
 * recomputes the face normal and projects the triangle onto the two axes left after dropping the
 * axis where the normal is largest. It then solves for barycentric weights in that plane and
 * blends per-vertex data with them. pointInside decides containment by summing the angles the
 * point sees between vertex pairs; the collision code uses it after a plane hit.
 */
package com.belratix.dolphin.drive.geometry;

import com.belratix.dolphin.drive.images.Color;

/**
 * <code>Triangle</code> is used within primitive shapes and for calculating collision. It 
 * performs various operations on interpolating vertex data.
 */
public class Triangle 
{
	public Vertex[] vertex = new Vertex[3];
	public Vertex normal;
	public Vertex[] vnormal = new Vertex[3];
	/**
	 * Holds 0 until calculateRadius runs.
	 */
	float radius;
	
	/**
	 * Per-vertex texture coordinates, indexed like vertex.
	 */
	float[] u = new float[3];
	float[] v = new float[3];
	
	Color[] color = new Color[3];
	
	public Triangle()
	{
		this.normal = Vertex.make();
		
		for(int i = 0; i < 3; i++)
		{
			this.vertex[i] = Vertex.make();
			this.vnormal[i] = Vertex.make();
			// Each vertex starts white.
			this.color[i] = new Color(255, 255, 255);
		}
		
	}
	
	/**
	 * <code>calculateNormal</code> computes the face normal
	 * from the vertex data using a cross product
	 */
	public void calculateNormal()
	{
		float[] v1 = new float[3];
		float[] v2 = new float[3];
		
		// The normal follows the vertex order: (v0-v1) x (v1-v2). Swapping two vertices flips its
		// sign.
		v1[0] = vertex[0].x - vertex[1].x;
		v1[1] = vertex[0].y - vertex[1].y;
		v1[2] = vertex[0].z - vertex[1].z;
		v2[0] = vertex[1].x - vertex[2].x;
		v2[1] = vertex[1].y - vertex[2].y;
		v2[2] = vertex[1].z - vertex[2].z;
		
		this.normal.x = v1[1] * v2[2] - v1[2] * v2[1];
		this.normal.y = v1[2] * v2[0] - v1[0] * v2[2];
		this.normal.z = v1[0] * v2[1] - v1[1] * v2[0];
		
		this.normal.normalize();		
	}
	
	/**
	 * <code>calculateRadius</code> calculates the radius of the triangle
	 * as the largest distance from its centroid to a vertex
	 */
	public void calculateRadius()
	{
		this.radius = 0.0f;
		
		Vertex origin = Vertex.make();
		
		// The centroid. Example: vertices (0,0,0), (3,0,0) and (0,3,0) give (1,1,0), and the
		// radius is the largest distance, sqrt(5), about 2.236.
		origin.x = (vertex[0].x + vertex[1].x + vertex[2].x) / 3.0f;
		origin.y = (vertex[0].y + vertex[1].y + vertex[2].y) / 3.0f;
		origin.z = (vertex[0].z + vertex[1].z + vertex[2].z) / 3.0f;
		
		for(int ii = 0; ii < 3; ii++)
		{
			float d = origin.distance(vertex[ii]);
			
			if(d > this.radius)
			{
				this.radius = d;
			}
		}
	}
	
	public boolean pointInside(Vertex v)
	{		
		double Angle = 0;
		Vertex edgeA = Vertex.make(), edgeB = Vertex.make(), edgeC = Vertex.make();
		
		// Edges run from the tested point to each vertex, so the three angles are the ones seen
		// from the point.
		edgeA.x = vertex[0].x - v.x;
		edgeA.y = vertex[0].y - v.y;
		edgeA.z = vertex[0].z - v.z;
		
		edgeB.x = vertex[1].x - v.x;
		edgeB.y = vertex[1].y - v.y;
		edgeB.z = vertex[1].z - v.z;
		
		edgeC.x = vertex[2].x - v.x;
		edgeC.y = vertex[2].y - v.y;
		edgeC.z = vertex[2].z - v.z;
		
		Angle += edgeA.angle3DBetweenUsAnd(edgeB);
		Angle += edgeB.angle3DBetweenUsAnd(edgeC);
		Angle += edgeC.angle3DBetweenUsAnd(edgeA);
		
		// the angles around an inside point sum to roughly a full circle
		if (Angle >= 6.220353627204895)
			return true;
		return false;
	}
	
	/**
	 * <code>getUVFromVertex</code> returns a texture coordinate from a point in the triangle
	 * using interpolation 
	 */
	public Vertex getUVFromVertex(Vertex point)
	{
		float[] vertex0 = new float[3];
    	float[] vertex1 = new float[3];
    	float[] vertex2 = new float[3];
    	
    	vertex0[0] = vertex[0].x;
    	vertex0[1] = vertex[0].y;
    	vertex0[2] = vertex[0].z;    	
    	vertex1[0] = vertex[1].x;
    	vertex1[1] = vertex[1].y;
    	vertex1[2] = vertex[1].z;
    	vertex2[0] = vertex[2].x;
    	vertex2[1] = vertex[2].y;
    	vertex2[2] = vertex[2].z;
    	
    	float[] pointValues = new float[3];
    	
    	pointValues[0] = point.x;
    	pointValues[1] = point.y;
    	pointValues[2] = point.z;
    	
    	this.calculateNormal();
    	
    	float x = Math.abs(this.normal.x);
    	float y = Math.abs(this.normal.y);
    	float z = Math.abs(this.normal.z);
    	
    	int i1, i2;
    	// Ties go to x, then y. Example: normal (0,0,1) picks z, so i1=0 and i2=1 and the test
    	// uses x and y.
    	if (x >= y && x >= z)
        {
   		   i1 = 1;
   		   i2 = 2;
   		}   		
    	else if (y >= x && y >= z)
   		{
   		   i1 = 0;
   		   i2 = 2;
   		}
   		else
   		{
   		   i1 = 0;
   		   i2 = 1;
   		}
    	
       	// Example: vertices (0,0,0), (1,0,0), (0,1,0) and point (0.25,0.5,0) give u1=1, u2=0,
       	// v1=0, v2=1, u0=0.25 and v0=0.5.
       	float u1 = vertex1[i1] - vertex0[i1];
    	float u2 = vertex2[i1] - vertex0[i1];
    	float v1 = vertex1[i2] - vertex0[i2];
    	float v2 = vertex2[i2] - vertex0[i2];
    	float u0 = pointValues[i1] - vertex0[i1];
    	float v0 = pointValues[i2] - vertex0[i2];
    	// For the example, beta = 0.25 and gamma = 0.5, so alpha = 0.25. A degenerate triangle
    	// makes the shared denominator zero, and float division then yields infinite or NaN
    	// weights instead of throwing.
    	float beta = (u0 * v2 - u2 * v0)/(u1 * v2 - v1 * u2);
    	float gamma = (v0 * u1 - u0 * v1)/(u1 * v2 - v1 * u2);
    	float alpha = 1.0f - (gamma + beta);    
    	Vertex texcoord = Vertex.make();
    	texcoord.x = this.u[0] * alpha + this.u[1] * beta + this.u[2] * gamma;
    	texcoord.y = this.v[0] * alpha + this.v[1] * beta + this.v[2] * gamma;
    	// The v coordinate is flipped. Example: an interpolated v of 0.2 becomes 0.8.
    	texcoord.y = 1.0f - texcoord.y;
    	    	
    	return texcoord;    		
	}
	
	/**
	 * <code>getNormalFromVertex</code> returns a normal from a point in the triangle
	 * using interpolation 
	 */
	public Vertex getNormalFromVertex(Vertex point)
	{
		float[] vertex0 = new float[3];
    	float[] vertex1 = new float[3];
    	float[] vertex2 = new float[3];
    	
    	vertex0[0] = vertex[0].x;
    	vertex0[1] = vertex[0].y;
    	vertex0[2] = vertex[0].z;    	
    	vertex1[0] = vertex[1].x;
    	vertex1[1] = vertex[1].y;
    	vertex1[2] = vertex[1].z;
    	vertex2[0] = vertex[2].x;
    	vertex2[1] = vertex[2].y;
    	vertex2[2] = vertex[2].z;
    	
    	float[] pointValues = new float[3];
    	
    	pointValues[0] = point.x;
    	pointValues[1] = point.y;
    	pointValues[2] = point.z;
    	
    	this.calculateNormal();
    	
    	float x = Math.abs(this.normal.x);
    	float y = Math.abs(this.normal.y);
    	float z = Math.abs(this.normal.z);
    	
    	int i1, i2;
    	if (x >= y && x >= z)
        {
   		   i1 = 1;
   		   i2 = 2;
   		}   		
    	else if (y >= x && y >= z)
   		{
   		   i1 = 0;
   		   i2 = 2;
   		}
   		else
   		{
   		   i1 = 0;
   		   i2 = 1;
   		}
    	
       	float u1 = vertex1[i1] - vertex0[i1];
    	float u2 = vertex2[i1] - vertex0[i1];
    	float v1 = vertex1[i2] - vertex0[i2];
    	float v2 = vertex2[i2] - vertex0[i2];
    	float u0 = pointValues[i1] - vertex0[i1];
    	float v0 = pointValues[i2] - vertex0[i2];
    	float beta = (u0 * v2 - u2 * v0)/(u1 * v2 - v1 * u2);
    	float gamma = (v0 * u1 - u0 * v1)/(u1 * v2 - v1 * u2);
    	float alpha = 1.0f - (gamma + beta);
    	
    	Vertex phongnormal = Vertex.make();

    	// The blended normal is not normalized, so its length can be below 1 between vertices.
    	phongnormal.x = vnormal[0].x * alpha + vnormal[1].x * beta + vnormal[2].x * gamma;
    	phongnormal.y = vnormal[0].y * alpha + vnormal[1].y * beta + vnormal[2].y * gamma;
    	phongnormal.z = vnormal[0].z * alpha + vnormal[1].z * beta + vnormal[2].z * gamma;
    	
    	return phongnormal;
	}
	
	public Vertex getPointFromUV(Vertex uv)
	{
		float[] vertex0 = new float[3];
    	float[] vertex1 = new float[3];
    	float[] vertex2 = new float[3];
    	
    	vertex0[0] = vertex[0].x;
    	vertex0[1] = vertex[0].y;
    	vertex0[2] = vertex[0].z;    	
    	vertex1[0] = vertex[1].x;
    	vertex1[1] = vertex[1].y;
    	vertex1[2] = vertex[1].z;
    	vertex2[0] = vertex[2].x;
    	vertex2[1] = vertex[2].y;
    	vertex2[2] = vertex[2].z;
    	
    	float[] pointValues = new float[3];
    	
    	// The uv components are used as a position in the same projected axes, and the u and v
    	// arrays are never read.
    	pointValues[0] = uv.x;
    	pointValues[1] = uv.y;
    	pointValues[2] = uv.z;
    	
    	this.calculateNormal();
    	
    	float x = Math.abs(this.normal.x);
    	float y = Math.abs(this.normal.y);
    	float z = Math.abs(this.normal.z);
    	
    	int i1, i2;
    	if (x >= y && x >= z)
        {
   		   i1 = 1;
   		   i2 = 2;
   		}   		
    	else if (y >= x && y >= z)
   		{
   		   i1 = 0;
   		   i2 = 2;
   		}
   		else
   		{
   		   i1 = 0;
   		   i2 = 1;
   		}
    	
       	float u1 = vertex1[i1] - vertex0[i1];
    	float u2 = vertex2[i1] - vertex0[i1];
    	float v1 = vertex1[i2] - vertex0[i2];
    	float v2 = vertex2[i2] - vertex0[i2];
    	float u0 = pointValues[i1] - vertex0[i1];
    	float v0 = pointValues[i2] - vertex0[i2];
    	float beta = (u0 * v2 - u2 * v0)/(u1 * v2 - v1 * u2);
    	float gamma = (v0 * u1 - u0 * v1)/(u1 * v2 - v1 * u2);
    	float alpha = 1.0f - (gamma + beta);
    	
    	Vertex pointOnTriangle = Vertex.make();
    	
    	// The weights rebuild a point from the vertex positions, so the result lies in the
    	// triangle's plane.
    	pointOnTriangle.x = vertex[0].x * alpha + vertex[1].x * beta + vertex[2].x * gamma;
    	pointOnTriangle.y = vertex[0].y * alpha + vertex[1].y * beta + vertex[2].y * gamma;
    	pointOnTriangle.z = vertex[0].z * alpha + vertex[1].z * beta + vertex[2].z * gamma;
    	
    	return pointOnTriangle;
	}
	
	public void copy(Triangle triangle)
	{
		for(int i = 0; i < 3; i++)
		{
			// References are copied, so both triangles share the same Vertex and Color objects;
			// changing one changes the other.
			this.vertex[i] = triangle.vertex[i];
			this.vnormal[i] = triangle.vnormal[i];
			this.u[i] = triangle.u[i];
			this.v[i] = triangle.v[i];
			this.color[i] = triangle.color[i];
		}
		
		// The face normal is shared too, so calculateNormal on either triangle updates both.
		this.normal = triangle.normal;
		this.radius = triangle.radius;
	}
}
