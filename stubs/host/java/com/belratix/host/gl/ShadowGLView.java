// Stands in for GLSurfaceView's GL thread: under Robolectric no surface ever reaches it, so its
// renderer would never be called. Here a requested render, once the view has a size, calls the
// renderer on the main looper with a GLDevice: onSurfaceCreated the first time, onSurfaceChanged
// when the size changes, then onDrawFrame. queueEvent runs its runnable there too. Register it
// with @Config(shadows = ShadowGLView.class).
package com.belratix.host.gl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLView extends ShadowGLSurfaceView {
	@RealObject
	private GLSurfaceView view;

	private final Handler glLooper = new Handler(Looper.getMainLooper());
	private final GL10 gl = GLDevice.create();
	private GLSurfaceView.Renderer renderer;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean paused;
	private boolean renderPending;
	private boolean surfaceCreated;
	private int width;
	private int height;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	@Implementation
	protected int getRenderMode() {
		return renderMode;
	}

	@Implementation
	protected void requestRender() {
		if (!renderPending) {
			renderPending = true;
			glLooper.post(new Runnable() {
				public void run() {
					renderPending = false;
					render();
				}
			});
		}
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		glLooper.post(r);
	}

	@Implementation
	@Override
	protected void onPause() {
		paused = true;
	}

	@Implementation
	@Override
	protected void onResume() {
		paused = false;
		requestRender();
	}

	/**
	 * One frame, when the view is resumed and laid out (as a real surface needs a size).
	 */
	private void render() {
		if (renderer == null || paused || view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		if (!surfaceCreated) {
			surfaceCreated = true;
			// The EGLConfig is null here, whereas a real GLSurfaceView passes the config it chose.
			renderer.onSurfaceCreated(gl, null);
		}
		if (view.getWidth() != width || view.getHeight() != height) {
			width = view.getWidth();
			height = view.getHeight();
			renderer.onSurfaceChanged(gl, width, height);
		}
		renderer.onDrawFrame(gl);
	}
}
