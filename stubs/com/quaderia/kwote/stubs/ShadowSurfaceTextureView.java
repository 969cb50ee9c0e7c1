/*
 * Stand-in for Android's GL host, under Robolectric: a TextureView there never makes its
 * SurfaceTexture. This one hands its listener one after the first layout, as the real view does
 * at its first draw, and reports its destruction when the view leaves the window.
 */
package com.quaderia.kwote.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowSurfaceTextureView extends ShadowTextureView {
	@RealObject
	private TextureView textureView;
	private SurfaceTexture surface;

	@Implementation
	protected void onAttachedToWindow() {
		reflector(TextureViewReflector.class, textureView).onAttachedToWindow();
		textureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				textureView.post(new Runnable() {
					@Override
					public void run() {
						TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
						if (surface == null && listener != null && textureView.isAttachedToWindow()) {
							surface = new SurfaceTexture(0);
							listener.onSurfaceTextureAvailable(surface, textureView.getWidth(), textureView.getHeight());
						}
					}
				});
			}
		});
	}

	@Implementation
	protected void onDetachedFromWindowInternal() {
		if (surface != null && textureView.getSurfaceTextureListener() != null) {
			// The listener's return value is ignored and the surface is never released, where
			// Android's releases it when onSurfaceTextureDestroyed returns true.
			textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
			surface = null;
		}
		reflector(TextureViewReflector.class, textureView).onDetachedFromWindowInternal();
	}

	@ForType(TextureView.class)
	interface TextureViewReflector {
		@Direct
		void onAttachedToWindow();

		@Direct
		void onDetachedFromWindowInternal();
	}
}
