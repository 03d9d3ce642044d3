/*
 * Holds a mutable 3D vector and the maths the scene uses on it. add, subtract and multiply return
 * new vertices and leave this one as it was. set, snapToGrid, normalize, setWithServerPoint and
 * rotateQ change this vertex in place, so a vertex shared between holders moves for all of them.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * A point or direction in world space. One world unit is one board tile, which is 120 units on
 * the server.
 */
public class Vertex {
	public float x, y, z;

	/** server units per world unit */
	static final float SERVER_UNITS = 120.0f;

	protected Vertex(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vertex make() {
		return new Vertex(0, 0, 0);
	}

	public static Vertex make(float x, float y, float z) {
		return new Vertex(x, y, z);
	}

	public static Vertex make(Vertex v) {
		return new Vertex(v.x, v.y, v.z);
	}

	/**
	 * A board position given in server units (x and z) as a world point on the ground.
	 */
	public static Vertex serverPointToVertex(int x, int z) {
		// Example: server point (240, 360) becomes world point (2, 0, 3), and y is always 0 here.
		return new Vertex(x / SERVER_UNITS, 0, z / SERVER_UNITS);
	}

	/**
	 * Unlike serverPointToVertex, y is converted too, so (120, 240, 0) sets (1, 2, 0).
	 */
	public void setWithServerPoint(int x, int y, int z) {
		set(x / SERVER_UNITS, y / SERVER_UNITS, z / SERVER_UNITS);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Snaps x and z down to the whole-tile grid that cells lie on.
	 */
	public void snapToGrid() {
		snapToGrid(1, 1);
	}

	/**
	 * Snaps x and z down to steps of 1/xDenominator and 1/zDenominator of a tile.
	 */
	public void snapToGrid(int xDenominator, int zDenominator) {
		// floor rounds toward negative infinity and y is left alone. With denominator 2, x 2.7
		// becomes 2.5 and x -0.3 becomes -0.5.
		x = (float) (Math.floor(x * xDenominator) / xDenominator);
		z = (float) (Math.floor(z * zDenominator) / zDenominator);
	}

	public Vertex add(Vertex v) {
		return new Vertex(x + v.x, y + v.y, z + v.z);
	}

	public Vertex subtract(Vertex v) {
		return new Vertex(x - v.x, y - v.y, z - v.z);
	}

	public Vertex multiply(float f) {
		return new Vertex(x * f, y * f, z * f);
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public float distance(Vertex v) {
		return subtract(v).length();
	}

	public float dotProduct(Vertex v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/**
	 * Scales this vertex to unit length; a zero vertex stays as it is.
	 */
	public void normalize() {
		float length = length();
		// Without this guard a zero vertex would become NaN. Example: (3, 0, 4) has length 5 and
		// becomes (0.6, 0, 0.8).
		if (length != 0) {
			x /= length;
			y /= length;
			z /= length;
		}
	}

	/**
	 * The angle in radians between this direction and v.
	 */
	public double angle3DBetweenUsAnd(Vertex v) {
		double lengths = length() * v.length();
		// A vector of zero length has no direction, so 0 is returned instead of dividing by zero.
		if (lengths == 0) {
			return 0;
		}
		double cos = dotProduct(v) / lengths;
		// Rounding can push cos just past 1 or -1, where acos gives NaN, so it is clamped first.
		return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
	}

	/**
	 * Rotates this vertex about the origin by the given angles in degrees, about x, then y, then z.
	 */
	public void rotateQ(float angleX, float angleY, float angleZ) {
		Quaternion qx = new Quaternion(), qy = new Quaternion(), qz = new Quaternion();
		qx.create(1, 0, 0, angleX);
		qy.create(0, 1, 0, angleY);
		qz.create(0, 0, 1, angleZ);
		Quaternion q = new Quaternion();
		q.multiply(qz, qy);
		q.multiply(q, qx);
		float[] m = q.createMatrix().data;
		// Only the upper-left 3x3 of the 4x4 matrix data is used, since the rotation has no
		// translation part.
		float nx = m[0] * x + m[1] * y + m[2] * z;
		float ny = m[4] * x + m[5] * y + m[6] * z;
		float nz = m[8] * x + m[9] * y + m[10] * z;
		set(nx, ny, nz);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vertex)) {
			return false;
		}
		Vertex v = (Vertex) o;
		return x == v.x && y == v.y && z == v.z;
	}

	@Override
	public int hashCode() {
		return (Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
