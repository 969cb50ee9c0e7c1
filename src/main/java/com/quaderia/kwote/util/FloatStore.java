/*
 * Holds one media effect's parameters as Float values keyed by parameter name, filled by
 * setEffect.
 */
package com.quaderia.kwote.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one media effect, by parameter name. The effect framework takes them as
 * Floats only.
 */
public class FloatStore {
	public final Map<String, Float> values = new HashMap<String, Float>();
}
