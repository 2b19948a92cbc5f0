/*
 * Sets up the GL surface for the wave animation and picks the OpenGL ES version by checking the
 * device configuration.
 */
package com.calmevio.droidmaster.views;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Shows the moving sine wave of the loading screen. The renderer is set only where the device
 * offers OpenGL ES 2.0; without it the view stays an empty surface.
 */
public class OpenGLView extends GLSurfaceView {

	public OpenGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The upper 16 bits of reqGlEsVersion hold the major version. Any device that reports 2.0
		// or later passes this check.
		if (am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000) {
			// GLSurfaceView needs the client version set before setRenderer is called.
			setEGLContextClientVersion(2);
			setRenderer(new SceneRenderer());
		}
	}
}
