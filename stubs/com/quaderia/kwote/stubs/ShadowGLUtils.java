/*
 * Stand-in for Android's GL host, under Robolectric: GLUtils' uploads are GL work. This one
 * records the last bitmap uploaded, which is what the renderer draws from.
 */
package com.quaderia.kwote.stubs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GLUtils.class)
public class ShadowGLUtils {
	private static volatile Bitmap uploaded;

	@Implementation
	protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
		// Ignores target, level and border; Android's copies the pixels into the bound texture.
		uploaded = bitmap;
	}

	/**
	 * The last bitmap uploaded since the last reset, or null.
	 */
	public static Bitmap uploaded() {
		return uploaded;
	}

	@Resetter
	public static void reset() {
		uploaded = null;
	}
}
