/*
 * Polls pendingDraws every 5 ms and fails after 10 seconds, then idles Robolectric's main looper
 * once.
 */
package com.quaderia.kwote.util;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Waits for the render thread to draw every frame asked of it, then runs what it handed to the
 * main looper.
 */
public final class Frames {
	private Frames() {
	}

	public static void await(GlRenderThread renderer) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (renderer.pendingDraws.get() > 0) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("The render thread drew no frame");
			}
			Thread.sleep(5);
		}
		// This idle comes only after the count reaches zero, so work posted by the render thread
		// during its draws is already queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
