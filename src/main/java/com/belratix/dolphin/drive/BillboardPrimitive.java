/*
 * Describes one camera-facing sprite and draws it with GL. The setters record texture, layer,
 * offset, scale and position and mark the current scene for redraw or re-sorting, while
 * getFarDistance and getLayer feed the scene's billboard ordering. getQuad and intersectsWithRay
 * both build the facing quad from the pulsed size and the drawn centre, one for drawing and one
 * for picking by a ray.
 */
package com.belratix.dolphin.drive;

import static javax.microedition.khronos.opengles.GL10.GL_COLOR_ARRAY;
import static javax.microedition.khronos.opengles.GL10.GL_FLOAT;
import static javax.microedition.khronos.opengles.GL10.GL_TRIANGLE_FAN;

import android.os.SystemClock;

import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.GeoCollision;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured quad that always faces the camera, width by height world units, centred on its
 * position plus offset. Its position is its owner's unless setPosition gives it one. It is in the
 * scene's draw list from its construction until dealloc.
 */
public class BillboardPrimitive extends Primitive {
	public float width = 1.0f;
	public float height = 1.0f;
	/** orders billboards with the same layer, far distance and position */
	public int priority;
	/** a layer other than 0 that replaces the own layer while set (the cursor's cell) */
	public int overrideLayer;
	public Color color = new Color(255, 255, 255, 255);
	public boolean horizontalFlip;
	/** the billboard grows and shrinks a little, once a second */
	public boolean pulsing;
	/** the texture's u and v range that is shown */
	public float u0 = 0, u1 = 1, v0 = 0, v1 = 1;
	/** 0 draws nothing (no texture or "empty") */
	public int texKey;

	protected Vertex offset = Vertex.make();
	protected Vertex scale = Vertex.make(1, 1, 1);
	private Vertex position;
	private int layer;
	private boolean hidden;
	private boolean modelIsAvatar;
	private boolean deallocated;
	private final Quad quad = new Quad();

	/**
	 * Shared by every billboard and rewritten on each draw with absolute puts, which leave the
	 * position at 0 as glVertexPointer needs, so draws must not overlap. The 12 floats hold four
	 * xyz corners; the 8 below hold four uv pairs.
	 */
	private static final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private static final FloatBuffer texBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	public BillboardPrimitive(DriveStar owner) {
		super(owner);
		DriveEngine.currentScene.registerBillboard(this);
	}

	@Override
	public void dealloc() {
		// The flag makes unregistering happen once, and keeps billboardClearedByGLRefresh from
		// putting a dead billboard back.
		if (!deallocated) {
			deallocated = true;
			DriveEngine.currentScene.unregisterBillboard(this);
		}
		super.dealloc();
	}

	/**
	 * The scene dropped its billboards with the GL resources; a live billboard joins again.
	 */
	public void billboardClearedByGLRefresh() {
		if (!deallocated) {
			DriveEngine.currentScene.registerBillboard(this);
		}
	}

	public void setTextureFile(String textureFile) {
		int newTexKey = TextureManager.instance.texKeyForTexFile(textureFile);
		// Only a changed key dirties the scene.
		if (newTexKey != texKey) {
			texKey = newTexKey;
			DriveEngine.currentScene.dirtyScene();
		}
	}

	public void setHidden(boolean newHidden) {
		if (hidden != newHidden) {
			hidden = newHidden;
			DriveEngine.currentScene.dirtyScene();
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setLayer(int layer) {
		this.layer = layer;
		// Layer only changes the draw order, so the sort is dirtied, not the whole scene.
		DriveEngine.currentScene.dirtyBillboardSort();
	}

	public int getLayer() {
		return (overrideLayer != 0) ? overrideLayer : layer;
	}

	public void setOffset(Vertex offset) {
		this.offset = Vertex.make(offset);
		// The offset moves the point getFarDistance measures, so the sort is dirtied.
		DriveEngine.currentScene.dirtyBillboardSort();
	}

	public Vertex getOffset() {
		return Vertex.make(offset);
	}

	public void setScale(Vertex scale) {
		this.scale = Vertex.make(scale);
		DriveEngine.currentScene.dirtyScene();
	}

	public Vertex getScale() {
		return Vertex.make(scale);
	}

	public void setPosition(Vertex position) {
		this.position = Vertex.make(position);
		DriveEngine.currentScene.dirtyScene();
	}

	/**
	 * An avatar's billboard is sorted by the spot the avatar stands on, not by its drawn offset.
	 */
	public void setModelIsAvatar() {
		modelIsAvatar = true;
	}

	private Vertex basePosition() {
		if (position != null) {
			return position;
		}
		// Falls back to the owner's position, then to the origin, so getPosition never meets a
		// null for a billboard without an owner.
		return (owner != null && owner.position != null) ? owner.position : Vertex.make();
	}

	/**
	 * Writes the drawn centre (position plus offset) into out.
	 */
	public void getPosition(Vertex out) {
		Vertex base = basePosition();
		out.set(base.x + offset.x, base.y + offset.y, base.z + offset.z);
	}

	public Vertex getPosition() {
		Vertex out = Vertex.make();
		getPosition(out);
		return out;
	}

	/**
	 * The ground point's place along the view direction; billboards are drawn from small to large.
	 */
	public float getFarDistance() {
		Vertex point = modelIsAvatar ? Vertex.make(basePosition()) : getPosition();
		// Height is dropped so a raised sprite sorts by the ground spot beneath it.
		point.y = 0;
		return DriveEngine.currentScene.getCamera().farDistance(point);
	}

	private CGPoint size() {
		// Size swings between 0.9 and 1.1 times with a one-second period: width 2 and scale.x 1.5
		// give 3 units at rest and 2.7 to 3.3 while pulsing.
		float pulse = pulsing ? (float) (1 + 0.1 * Math.sin(SystemClock.uptimeMillis() * 2 * Math.PI / 1000)) : 1;
		return new CGPoint(width * scale.x * pulse, height * scale.y * pulse);
	}

	/**
	 * The quad as it is drawn now.
	 */
	public Quad getQuad() {
		// Fills and returns the one quad field, which the next call overwrites.
		DriveEngine.billboard(size(), getPosition(), quad);
		return quad;
	}

	public boolean intersectsWithRay(Line line, Vertex intersection) {
		if (texKey == 0) {
			return false;
		}
		// A fresh quad here leaves the drawn one untouched.
		Quad q = new Quad();
		DriveEngine.billboard(size(), getPosition(), q);
		GeoCollision collision = new GeoCollision();
		if (collision.lineIntersectsQuad(line, q, new Triangle())) {
			Vertex hit = collision.getIntersectionPoint();
			intersection.set(hit.x, hit.y, hit.z);
			return true;
		}
		return false;
	}

	/**
	 * Draws the quad with its texture and colour; runs on the GL thread.
	 */
	public void draw() {
		if (hidden || texKey == 0) {
			return;
		}
		Quad q = getQuad();
		for (int i = 0; i < 4; i++) {
			vertexBuffer.put(i * 3, q.vertex[i].x);
			vertexBuffer.put(i * 3 + 1, q.vertex[i].y);
			vertexBuffer.put(i * 3 + 2, q.vertex[i].z);
		}
		// Texture coordinates follow corners 0 to 3, with v0 on the first two and v1 on the last
		// two; a flip swaps u0 and u1 to mirror the image.
		float left = horizontalFlip ? u1 : u0;
		float right = horizontalFlip ? u0 : u1;
		texBuffer.put(0, left);
		texBuffer.put(1, v0);
		texBuffer.put(2, right);
		texBuffer.put(3, v0);
		texBuffer.put(4, right);
		texBuffer.put(5, v1);
		texBuffer.put(6, left);
		texBuffer.put(7, v1);

		TextureManager.instance.use(texKey);
		// With the colour array off, glColor4f's constant colour tints every corner; 0-255
		// channels become 0-1, so alpha 128 is about 0.5.
		GLWrapper.gl.glDisableClientState(GL_COLOR_ARRAY);
		GLWrapper.gl.glColor4f(color.r / 255f, color.g / 255f, color.b / 255f, color.a / 255f);
		GLWrapper.gl.glVertexPointer(3, GL_FLOAT, 0, vertexBuffer);
		GLWrapper.gl.glTexCoordPointer(2, GL_FLOAT, 0, texBuffer);
		// A fan over the four corners draws the quad as two triangles.
		GLWrapper.gl.glDrawArrays(GL_TRIANGLE_FAN, 0, 4);
		if (pulsing) {
			// Keeps the scene dirty so the next frame draws the next pulse size.
			DriveEngine.currentScene.dirtyScene();
		}
	}
}
