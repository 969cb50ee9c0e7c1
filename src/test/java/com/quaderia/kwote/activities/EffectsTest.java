/*
 * Checks that effect sliders and filters reach the renderer with the values EffectType maps them
 * to, and that Cancel restores the state before. ShadowSingleFilterEffect records each effect
 * applied with its parameters; each test resets it just before the step it checks and reads it
 * back.
 */
package com.quaderia.kwote.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.effect.EffectFactory;

import com.quaderia.kwote.R;
import com.quaderia.kwote.stubs.ShadowSingleFilterEffect;
import com.quaderia.kwote.stubs.ShadowSingleFilterEffect.Applied;

import org.junit.Test;

import java.util.List;

public class EffectsTest extends KwoteTestBase {
	/**
	 * Positions of the items in the effects sheet.
	 */
	private static final int FILTERS = 0, BRIGHTNESS = 1, CONTRAST = 2, SATURATION = 3, VIGNETTE = 4, BLUR = 5;

	private void open(int item) throws InterruptedException {
		open(R.id.controller_layout_effects, R.id.controller_layout_effect_items, item);
	}

	/**
	 * The value of the effect's parameter in the last frame drawn since the last reset.
	 */
	private static Object lastApplied(String effect, String parameter) {
		Object value = null;
		// Later entries overwrite earlier ones, so the last match wins; null when the effect never
		// ran.
		for (Applied applied : ShadowSingleFilterEffect.applied()) {
			if (applied.name.equals(effect)) {
				value = applied.parameters.get(parameter);
			}
		}
		return value;
	}

	/**
	 * Effects were applied since the last reset, and all of them were the given one.
	 */
	private static void assertOnlyApplied(String effect) {
		List<Applied> applied = ShadowSingleFilterEffect.applied();
		// Checked first so that a frame applying nothing can't pass.
		assertFalse(applied.isEmpty());
		for (Applied each : applied) {
			assertEquals(effect, each.name);
		}
	}

	@Test
	public void brightnessSliderIsAppliedOnReleaseAndCancelRestoresIt() throws InterruptedException {
		open(BRIGHTNESS);
		ShadowSingleFilterEffect.reset();
		slide(75);
		// 75 / 50 under BRIGHTNESS's mapping.
		assertEquals(1.5f, lastApplied(EffectFactory.EFFECT_BRIGHTNESS, "brightness"));
		confirm(R.id.controller_layout_slider, false);
		// 1.0 is what slider value 50 maps to.
		assertEquals(1.0f, lastApplied(EffectFactory.EFFECT_BRIGHTNESS, "brightness"));
	}

	@Test
	public void oneFilterAtATimeAndCancelLeavesNone() throws InterruptedException {
		open(FILTERS);
		// Going by the assertions in this class, index 9 is sepia and index 7 negative.
		tapItem(R.id.controller_layout_effect_filters, 9);
		// Reset after the first filter so only frames from the second tap are checked.
		ShadowSingleFilterEffect.reset();
		tapItem(R.id.controller_layout_effect_filters, 7);
		// Only negative: picking a filter drops the previous one.
		assertOnlyApplied(EffectFactory.EFFECT_NEGATIVE);
		confirm(R.id.controller_layout_effect_filters, false);
		// The reset and fresh render check what Cancel left, not frames drawn along the way.
		ShadowSingleFilterEffect.reset();
		activity.renderPreview();
		settle();
		assertTrue(ShadowSingleFilterEffect.applied().isEmpty());
	}

	@Test
	public void cancelInTheFilterRowBringsBackTheAppliedFilter() throws InterruptedException {
		open(FILTERS);
		tapItem(R.id.controller_layout_effect_filters, 9);
		confirm(R.id.controller_layout_effect_filters, true);
		tapSheetItem(R.id.controller_layout_effect_items, FILTERS);
		tapItem(R.id.controller_layout_effect_filters, 7);
		confirm(R.id.controller_layout_effect_filters, false);
		ShadowSingleFilterEffect.reset();
		activity.renderPreview();
		settle();
		// Cancel in the row restores the filter applied before, not none.
		assertOnlyApplied(EffectFactory.EFFECT_SEPIA);
	}

	@Test
	public void contrastSaturationAndVignetteApplyTheirMappedValues() throws InterruptedException {
		open(CONTRAST);
		slide(80);
		confirm(R.id.controller_layout_slider, true);
		tapSheetItem(R.id.controller_layout_effect_items, SATURATION);
		slide(25);
		confirm(R.id.controller_layout_slider, true);
		tapSheetItem(R.id.controller_layout_effect_items, VIGNETTE);
		ShadowSingleFilterEffect.reset();
		slide(40);
		// Contrast and saturation, applied earlier, take part in the vignette frame: 80 / 50 =
		// 1.6, (25 - 50) / 50 = -0.5, 40 / 100 = 0.4.
		assertEquals(1.6f, lastApplied(EffectFactory.EFFECT_CONTRAST, "contrast"));
		assertEquals(-0.5f, lastApplied(EffectFactory.EFFECT_SATURATE, "scale"));
		assertEquals(0.4f, lastApplied(EffectFactory.EFFECT_VIGNETTE, "scale"));
	}

	@Test
	public void blurSliderSetsTheRadiusAndCancelClearsIt() throws InterruptedException {
		open(BLUR);
		slide(60);
		// 60 × 0.0001 = 0.006.
		assertTrue(activity.renderer.blurRadius > 0);
		confirm(R.id.controller_layout_slider, false);
		assertEquals(0f, activity.renderer.blurRadius, 0f);
	}
}
