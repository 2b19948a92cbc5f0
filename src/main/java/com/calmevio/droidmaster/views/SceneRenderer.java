/*
 * Renders the loading wave with OpenGL ES 2.0. GLSurfaceView calls onSurfaceCreated first, then
 * onSurfaceChanged on every resize, then onDrawFrame for each frame, all on the GL thread. The
 * wave object is created in the first callback and used in the last. The static helpers compile a
 * shader and turn pending GL errors into exceptions.
 */
package com.calmevio.droidmaster.views;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one SineWaveRenderer per frame on a GLSurfaceView. The wave is made in onSurfaceCreated,
 * on the GL thread, because its constructor compiles shaders.
 */
public class SceneRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = "SceneRenderer";

	private final float[] mvpMatrix = new float[16];
	private SineWaveRenderer wave;

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// The clear colour is fully transparent, so whatever lies behind the surface shows through
		// around the wave.
		GLES20.glClearColor(0f, 0f, 0f, 0f);
		// A new wave is built each time the GL context is created, because shaders from a lost
		// context can't be reused.
		wave = new SineWaveRenderer(0.2);
		wave.setColor(1f, 1f, 1f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// The wave spans x -1..1, so an orthographic box of the same size fills the view.
		Matrix.orthoM(mvpMatrix, 0, -1, 1, -1, 1, -1, 1);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// Clearing every frame removes the previous wave before it is drawn again.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		wave.draw(mvpMatrix);
	}

	public static int loadShader(int type, String shaderCode) {
		// The shader handle is returned as soon as compilation is requested; nothing here reads
		// the compile status.
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public static void checkGlError(String op) {
		int error;
		// The method logs and throws on the first queued error, so any further queued errors stay
		// for later glGetError calls.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}
}
