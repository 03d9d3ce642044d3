/*
 * Holds four corner vertices and their u,v texture coordinates; reset zeroes the corners and maps
 * the full 0..1 texture.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * Four corners with texture coordinates: 0 top left, 1 top right, 2 bottom right, 3 bottom left,
 * so (0,1,2) and (0,2,3) are its two triangles.
 */
public class Quad {
	/** a scratch quad for callers on the GL or UI thread that reset it after use */
	public static final Quad sharedQuad = new Quad();

	public Vertex[] vertex = new Vertex[4];
	public float[] u = new float[4];
	public float[] v = new float[4];

	public Quad() {
		reset();
	}

	public void reset() {
		for (int i = 0; i < 4; i++) {
			// New vertex objects are made each time, so references taken before a reset stay
			// detached from the quad.
			vertex[i] = Vertex.make();
		}
		u[0] = 0; v[0] = 0;
		u[1] = 1; v[1] = 0;
		u[2] = 1; v[2] = 1;
		u[3] = 0; v[3] = 1;
	}
}
