/*
 * Holds a sphere as a centre position and a radius.
 */
package com.belratix.dolphin.drive.geometry;

public class Sphere {
	public Vertex position = Vertex.make();
	public float radius;
}
