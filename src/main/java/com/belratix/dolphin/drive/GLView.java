/*
 * OpenGL surface that drives a DemoRenderer on demand and passes touch events to the shared raw
 * input handler. The constructor links the renderer to the view in both directions and sets a
 * target of 30 frames per second. stopRendering pauses the GL thread and then frees scene and
 * texture resources. startRendering only resumes, and reloading is left to refreshResource.
 */
package com.belratix.dolphin.drive;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;

public class GLView extends GLSurfaceView {
	
	public static final float NORMAL_FRAME_RATE = 30.0f;
	
	private DemoRenderer mRenderer = new DemoRenderer();
	
	public GLView(Context context) {
		super(context);
		setRenderer(mRenderer);
		mRenderer.setParent(this);
		mRenderer.setFrameRate(NORMAL_FRAME_RATE);
		
		// In RENDERMODE_WHEN_DIRTY the GL thread draws only after requestRender, not in a
		// continuous loop.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	public void setViewSize(int width, int height) {
		mRenderer.setViewSize(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Masking removes the pointer-index bits, so down and up events from extra fingers match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// the first one
			RawInputHandler.instance().touchesBegan(event);
			break;
		case MotionEvent.ACTION_UP:// last one goes up
			RawInputHandler.instance().touchesEnded(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN: // more one goes down
			RawInputHandler.instance().multiTouchBegan(event);
			break;
			
		case MotionEvent.ACTION_POINTER_UP: // more one goes up
			break;
		case MotionEvent.ACTION_MOVE:
			RawInputHandler.instance().touchesMoved(event);
			break;
		// Any other action, such as ACTION_CANCEL, is reported to the input handler as a cancel.
		default:
			RawInputHandler.instance().touchesCancelled(event);
			break;
		}
		// Returning true claims every event, so the rest of the gesture keeps arriving at this
		// view.
		return true;
	}
	
	public void refreshResource() {
		DriveEngine.currentScene.refreshResource();
	}
	
	public void releaseResource() {
		DriveEngine.currentScene.releaseResource();
		TextureManager.instance.releaseResource();
	}
	
	public boolean isCurrentGLThread() {
		// Until the renderer has recorded its GL thread, any calling thread counts as the current
		// GL thread.
		return ((mRenderer.glThread == null) || (Thread.currentThread() == mRenderer.glThread));
	}
	
	public void setFrameRate(float frameRate) {
		mRenderer.setFrameRate(frameRate);
	}

	public float getCurrentFrameRate() {
		return mRenderer.currentFrameRate;
	}
	
	public void stopRendering() {
		this.onPause();
		this.releaseResource();
	}
	
	public void startRendering() {
		this.onResume();
	}
	
}
