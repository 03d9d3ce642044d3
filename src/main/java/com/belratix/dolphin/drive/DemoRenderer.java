/*
 * Implements GLSurfaceView.Renderer, and each callback first stores the GL it is given in
 * GLWrapper. The surface size feeds GLWrapper and ScreenMetrics, and the first size change sets up
 * the scene's camera. Every frame advances and draws DriveEngine by the measured time step.
 */
package com.belratix.dolphin.drive;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLView's renderer: sets up the engine's GL state and draws the scene each requested frame.
 */
public class DemoRenderer implements GLSurfaceView.Renderer {
	/** the thread GL calls happen on, known from the first callback */
	volatile Thread glThread;
	/** frames per second, measured over the last frame */
	volatile float currentFrameRate;

	private GLView parent;
	private float frameRate;
	private boolean cameraSetUp;
	private long lastFrameTime;

	void setParent(GLView parent) {
		this.parent = parent;
	}

	/**
	 * The rate the frames are meant to come at; the first frame's time step assumes it.
	 */
	void setFrameRate(float frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * Sets the size the scene is drawn for, as a surface change does.
	 */
	void setViewSize(int width, int height) {
		GLWrapper.width = width;
		GLWrapper.height = height;
		ScreenMetrics.nativeWidth = width;
		ScreenMetrics.nativeHeight = height;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLWrapper.gl = gl;
		glThread = Thread.currentThread();
		DriveEngine.setupInitialOpenGLState();
		// a new context has none of the old textures and model buffers
		if (cameraSetUp) {
			TextureManager.instance.releaseResource();
			parent.refreshResource();
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLWrapper.gl = gl;
		gl.glViewport(0, 0, width, height);
		setViewSize(width, height);
		if (!cameraSetUp) {
			cameraSetUp = true;
			DriveEngine.currentScene.setupCamera();
		}
		// A resize always forces the next frame to be drawn.
		DriveEngine.currentScene.dirtyScene();
	}

	public void onDrawFrame(GL10 gl) {
		GLWrapper.gl = gl;
		long now = SystemClock.uptimeMillis();
		// The first frame has no previous time and assumes the set rate: 30 gives about 0.0333 s.
		double dt = (lastFrameTime == 0) ? 1.0 / frameRate : (now - lastFrameTime) / 1000.0;
		lastFrameTime = now;
		DriveEngine.setupNextFrame(dt);
		DriveEngine.drawFrame(dt);
		// A frame of 0.02 s reports 50.
		currentFrameRate = (dt > 0) ? (float) (1.0 / dt) : frameRate;
	}
}
