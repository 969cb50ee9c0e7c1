/*
 * Stand-in for Android's GL host, on the test class path only: the real one builds a GL whose
 * calls are natives that don't run under Robolectric. EGL10's constants are made of it.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	final long handle;

	public EGLContextImpl(long handle) {
		this.handle = handle;
	}

	@Override
	public GL getGL() {
		// Null here; Android's hands back its GL object.
		return null;
	}
}
