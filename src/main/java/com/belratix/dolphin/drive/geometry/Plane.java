/*
 * Represents a plane by one point on it and its normal, from which the constant D is derived.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * The plane through origin with the given normal.
 */
public class Plane {
	public Vertex origin = Vertex.make();
	public Vertex normal = Vertex.make();

	/**
	 * D in the plane equation n.p + D = 0.
	 */
	public float distanceFromOrigin() {
		return -normal.dotProduct(origin);
	}
}
