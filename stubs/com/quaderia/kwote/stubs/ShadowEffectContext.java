/*
 * Stand-in for Android's GL host, under Robolectric: an EffectContext skips its attach to the
 * current GL context, which doesn't exist there, so that the real EffectFactory builds the real
 * effects.
 */
package com.quaderia.kwote.stubs;

import android.media.effect.EffectContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EffectContext.class)
public class ShadowEffectContext {
	/**
	 * Empty here; Android's throws when no GL context is current.
	 */
	@Implementation
	protected void initInCurrentGlContext() {
	}
}
