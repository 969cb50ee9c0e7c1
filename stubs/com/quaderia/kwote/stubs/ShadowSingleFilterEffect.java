/*
 * Stand-in for Android's GL host, under Robolectric: every effect the app uses is a
 * SingleFilterEffect, whose apply is GL work. This one records which effect would have been
 * applied, with the parameters that the real setParameter accepted.
 */
package com.quaderia.kwote.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.effect.Effect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "android.media.effect.SingleFilterEffect", isInAndroidSdk = false)
public class ShadowSingleFilterEffect {
	/**
	 * An effect applied to a frame: its name and its parameters.
	 */
	public static final class Applied {
		public final String name;
		public final Map<String, Object> parameters;

		Applied(String name, Map<String, Object> parameters) {
			this.name = name;
			this.parameters = parameters;
		}
	}

	private static final List<Applied> applied = Collections.synchronizedList(new ArrayList<Applied>());

	@RealObject
	private Effect realEffect;
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	@Implementation
	protected void setParameter(String key, Object value) {
		reflector(EffectReflector.class, realEffect).setParameter(key, value);
		parameters.put(key, value);
	}

	@Implementation
	protected void apply(int inputTexId, int width, int height, int outputTexId) {
		// Ignores the texture ids and the size and draws nothing, where Android's runs the filter
		// from the input texture to the output texture; it only appends the name and a copy of the
		// parameters set so far.
		applied.add(new Applied(realEffect.getName(), new HashMap<String, Object>(parameters)));
	}

	/**
	 * The effects applied since the last reset, in order.
	 */
	public static List<Applied> applied() {
		synchronized (applied) {
			return new ArrayList<Applied>(applied);
		}
	}

	@Resetter
	public static void reset() {
		applied.clear();
	}

	@ForType(className = "android.media.effect.SingleFilterEffect")
	interface EffectReflector {
		@Direct
		void setParameter(String key, Object value);
	}
}
