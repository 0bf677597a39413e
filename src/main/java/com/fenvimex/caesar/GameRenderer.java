package com.fenvimex.caesar;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL thread's surface and frame events to the engine; GameSurfaceView queues the
 * touches on the same thread.
 */
public class GameRenderer implements GLSurfaceView.Renderer
{
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// All three callbacks run on GLSurfaceView's render thread. onSurfaceCreated runs again
		// after the EGL context is lost, so the engine must rebuild its GL resources there.
		GlueOnSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GlueOnSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		GlueOnDrawFrame();
	}

	static native void GlueOnSurfaceCreated();

	static native void GlueOnSurfaceChanged(int width, int height);

	static native void GlueOnDrawFrame();

	/**
	 * pointerId ties a finger's began, moved and ended calls together.
	 */
	static native void GlueOnTouchBegan(int pointerId, float x, float y);

	static native void GlueOnTouchMoved(int pointerId, float x, float y);

	static native void GlueOnTouchEnded(int pointerId, float x, float y);
}
