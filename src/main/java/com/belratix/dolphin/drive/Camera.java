/*
 * Turns a focus point and zoom into GL view and orthographic projection matrices, and answers
 * picking and projection questions from those same matrices. setFocus and setZoomDiff set goals,
 * and setupNextFrame eases target and zoom toward them each frame and loads GL. getRay,
 * screenCoordinatesForVertex and cameraFacingQuad rebuild the matrices first, so they follow the
 * latest state. calculateFrustum reads whatever viewProjection was built last, so it belongs after
 * a frame's setup.
 */
package com.belratix.dolphin.drive;

import android.graphics.Point;
import android.opengl.Matrix;

import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Plane;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;

import javax.microedition.khronos.opengles.GL10;

/**
 * An orthographic camera that looks at target from the direction of its set-up position. The
 * matrices are kept here, so picking and projecting work whatever GL draws. The view shows
 * 4 * fovD world units per zoom screen pixels: a larger zoom brings the board closer.
 */
public class Camera {
	public float fovD = 1.0f;
	/** the eye; setupNextFrame places it on the view direction at EYE_DISTANCE from target */
	public Vertex position = Vertex.make(40f, 50f, 40f);
	public Vertex target = Vertex.make();
	/** the focus that target moves toward */
	public Vertex animateToPosition = Vertex.make();
	/** roll of the picture about the view axis, in degrees */
	public float screenAngle;
	public float zoom = 200f;
	public float animateToZoom = 200f;
	public float zoomMin = 100f;
	public float zoomMax = 800f;
	/** how far, in tiles, the focus may leave the board */
	public float scrollBorder = 2f;
	/** the device's interface orientation (1 portrait, 3 landscape); the GL surface already
	 * matches the screen, so it does not turn the picture */
	public int orientation = 1;
	/** the board size in tiles */
	public Point bounds = new Point(0, 0);
	/** extra room, in tiles, beyond the board's far edges (market mode) */
	public float maxBoundsModifier;
	/** the smallest board size, in tiles, the focus may roam over */
	public float minBoundsModifier;

	/** the direction from target to the eye, as setupCamera's (40, 50, 40) */
	private static final Vertex EYE_DIRECTION = unit(40f, 50f, 40f);
	/**
	 * The eye sits 100 units from target and the projection spans depths 1 to 200, so the focus
	 * lies mid-depth with room before and behind it.
	 */
	private static final float EYE_DISTANCE = 100f;
	/** seconds for the focus and zoom to cover about two thirds of the way */
	private static final double ANIMATION_TIME = 0.15;

	private final float[] view = new float[16];
	private final float[] projection = new float[16];
	private final float[] viewProjection = new float[16];
	private final float[] inverse = new float[16];
	private final float[][] frustum = new float[6][4];

	private static Vertex unit(float x, float y, float z) {
		Vertex v = Vertex.make(x, y, z);
		v.normalize();
		return v;
	}

	public void setOrientation(int orientation, double duration) {
		this.orientation = orientation;
	}

	public void setFovD(float value) {
		fovD = value;
	}

	public void setZoom(float value) {
		zoom = value;
	}

	public void setAnimateToZoom(float value) {
		animateToZoom = value;
	}

	public void setZoomMinByRatio(float ratio) {
		// Ties the farthest zoom to the surface size: a 1920 by 1080 surface with ratio 0.1 gives
		// 192.
		zoomMin = GLWrapper.largestDimension() * ratio;
	}

	/**
	 * How many times closer the view is than at the farthest zoom.
	 */
	public float zoomFactor() {
		return (zoomMin > 0) ? zoom / zoomMin : 1.0f;
	}

	/**
	 * Moves the focus to point, kept within the board and its border; immediately (while a finger
	 * drags) or animated by the next frames.
	 */
	public void setFocus(Vertex point, boolean immediately) {
		float width = Math.max(bounds.x, minBoundsModifier);
		float height = Math.max(bounds.y, minBoundsModifier);
		// Clamp example: a 10 by 10 board with scrollBorder 2 and no modifiers allows x from -2 to
		// 12; minBoundsModifier 20 would widen that to 22, and maxBoundsModifier 3 on top of it to
		// 25.
		float x = Math.max(-scrollBorder, Math.min(width + scrollBorder + maxBoundsModifier, point.x));
		float z = Math.max(-scrollBorder, Math.min(height + scrollBorder + maxBoundsModifier, point.z));
		animateToPosition = Vertex.make(x, 0, z);
		if (immediately) {
			target = Vertex.make(animateToPosition);
		}
	}

	/**
	 * A pinch: zooms by scale (above 1 closer) and keeps the board point under center in place.
	 */
	public synchronized void setZoomDiff(CGPoint center, float scale) {
		// Touch points are in view pixels; GLWrapper.scale turns them into the GL pixels getRay
		// works in.
		Point p = new Point((int) (center.x * GLWrapper.scale), (int) (center.y * GLWrapper.scale));
		Vertex before = groundPoint(p);
		zoom = Math.max(zoomMin, Math.min(zoomMax, zoom * scale));
		// The goal is moved too, or the next frame would ease the zoom back.
		animateToZoom = zoom;
		Vertex after = groundPoint(p);
		if (before != null && after != null) {
			// Shifting target by before minus after brings the pinched board point back under the
			// fingers.
			setFocus(target.add(before).subtract(after), true);
		}
	}

	private Vertex groundPoint(Point p) {
		Plane plane = new Plane();
		plane.normal.set(0, 1, 0);
		Vertex result = Vertex.make();
		// null when the ray misses the plane, in which case setZoomDiff leaves the focus alone.
		return getRay(p).intersectsPlane(plane, result) ? result : null;
	}

	/**
	 * Moves target and zoom toward their goals and loads the matrices into GL.
	 */
	public synchronized void setupNextFrame(double dt) {
		// Eases by a share of the remaining way: at 60 frames a second f is about 0.11, so each
		// frame covers 11% of what is left, and a frame of 0.15 s or more jumps straight to the
		// goal.
		float f = (float) Math.min(1.0, dt / ANIMATION_TIME);
		target = Vertex.make(target.x + (animateToPosition.x - target.x) * f,
				target.y + (animateToPosition.y - target.y) * f,
				target.z + (animateToPosition.z - target.z) * f);
		// Snapping ends the shrinking steps once the gap is too small to see.
		if (target.distance(animateToPosition) < 0.001f) {
			target = Vertex.make(animateToPosition);
		}
		zoom += (animateToZoom - zoom) * f;
		if (Math.abs(animateToZoom - zoom) < 0.01f) {
			zoom = animateToZoom;
		}
		updateMatrices();
		GL10 gl = GLWrapper.gl;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(projection, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(view, 0);
	}

	private synchronized void updateMatrices() {
		position = target.add(EYE_DIRECTION.multiply(EYE_DISTANCE));
		Matrix.setLookAtM(view, 0, position.x, position.y, position.z, target.x, target.y, target.z, 0, 1, 0);
		if (screenAngle != 0) {
			// The roll is applied after the view transform, turning the picture about the screen
			// centre.
			float[] roll = new float[16];
			Matrix.setRotateM(roll, 0, screenAngle, 0, 0, 1);
			float[] rolled = new float[16];
			Matrix.multiplyMM(rolled, 0, roll, 0, view, 0);
			System.arraycopy(rolled, 0, view, 0, 16);
		}
		// A floor of 1 keeps the projection finite before the surface size is known.
		float w = Math.max(1, GLWrapper.width);
		float h = Math.max(1, GLWrapper.height);
		// fovD 1 and zoom 200 give 0.02 units per pixel, so a 1080-pixel-wide surface shows 21.6
		// units; zoom 400 halves that.
		float unitsPerPixel = 4 * fovD / Math.max(1f, zoom);
		float halfW = w * unitsPerPixel / 2;
		float halfH = h * unitsPerPixel / 2;
		Matrix.orthoM(projection, 0, -halfW, halfW, -halfH, halfH, 1f, 2 * EYE_DISTANCE);
		Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
		// The inverse lets unproject map screen points back into the world.
		Matrix.invertM(inverse, 0, viewProjection, 0);
	}

	private Vertex unproject(float x, float y, float ndcZ) {
		// Screen x from 0 to width maps to -1..1, and y is flipped because screen rows grow
		// downward while clip-space y grows upward.
		float[] in = { 2 * x / Math.max(1, GLWrapper.width) - 1, 1 - 2 * y / Math.max(1, GLWrapper.height), ndcZ, 1 };
		float[] out = new float[4];
		Matrix.multiplyMV(out, 0, inverse, 0, in, 0);
		return Vertex.make(out[0] / out[3], out[1] / out[3], out[2] / out[3]);
	}

	/**
	 * The line through the scene under a point of the GL surface (from the top left), from the
	 * near plane to the far plane.
	 */
	public synchronized Line getRay(Point p) {
		updateMatrices();
		Line line = new Line();
		line.start = unproject(p.x, p.y, -1);
		line.end = unproject(p.x, p.y, 1);
		return line;
	}

	/**
	 * Where vertex appears on the screen, in view pixels from the top left.
	 */
	public synchronized CGPoint screenCoordinatesForVertex(Vertex vertex) {
		updateMatrices();
		float[] out = new float[4];
		Matrix.multiplyMV(out, 0, viewProjection, 0, new float[] { vertex.x, vertex.y, vertex.z, 1 }, 0);
		// Reverses unproject's mapping; dividing by GLWrapper.scale undoes the touch conversion
		// used in setZoomDiff.
		float x = (out[0] / out[3] + 1) / 2 * GLWrapper.width;
		float y = (1 - out[1] / out[3]) / 2 * GLWrapper.height;
		return new CGPoint(x / GLWrapper.scale, y / GLWrapper.scale);
	}

	/**
	 * Fills output with a size.x by size.y quad centred on position that faces the camera, its
	 * corners as Quad orders them.
	 */
	public synchronized void cameraFacingQuad(CGPoint size, Vertex position, Quad output) {
		updateMatrices();
		// the view matrix's first two rows are the camera's right and up directions
		Vertex right = Vertex.make(view[0], view[4], view[8]).multiply(size.x / 2);
		Vertex up = Vertex.make(view[1], view[5], view[9]).multiply(size.y / 2);
		output.vertex[0] = position.subtract(right).add(up);
		output.vertex[1] = position.add(right).add(up);
		output.vertex[2] = position.add(right).subtract(up);
		output.vertex[3] = position.subtract(right).subtract(up);
	}

	/**
	 * Takes the six clipping planes from the current matrices.
	 */
	public synchronized void calculateFrustum() {
		float[] m = viewProjection;
		for (int i = 0; i < 6; i++) {
			int row = i / 2;
			float sign = (i % 2 == 0) ? 1 : -1;
			for (int c = 0; c < 4; c++) {
				// In the column-major array, m[c * 4 + row] is row row, column c; adding it to or
				// subtracting it from the fourth row gives the left, right, bottom, top, near and
				// far planes in turn.
				frustum[i][c] = m[c * 4 + 3] + sign * m[c * 4 + row];
			}
			float length = (float) Math.sqrt(frustum[i][0] * frustum[i][0] + frustum[i][1] * frustum[i][1] + frustum[i][2] * frustum[i][2]);
			for (int c = 0; c < 4; c++) {
				// Normalising makes each plane equation give true distances, which the radius test
				// needs.
				frustum[i][c] /= length;
			}
		}
	}

	public synchronized boolean sphereInFrustum(Vertex center, float radius) {
		for (int i = 0; i < 6; i++) {
			// A sphere is dropped only when it lies wholly behind one plane: with radius 1, a
			// centre 1.5 behind is culled and one 0.5 behind is kept.
			if (frustum[i][0] * center.x + frustum[i][1] * center.y + frustum[i][2] * center.z + frustum[i][3] <= -radius) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Position along the view direction: larger means nearer the eye, farther from the far plane.
	 */
	float farDistance(Vertex point) {
		return point.dotProduct(EYE_DIRECTION);
	}
}
