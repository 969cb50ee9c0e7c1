/*
 * Checks the state right after launch: a renderer exists, an opaque colour that is neither white
 * nor black was uploaded, and each sub-panel is moved down by the controller's height.
 */
package com.quaderia.kwote.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quaderia.kwote.stubs.ShadowGLUtils;

import org.junit.Test;

public class KwoteActivityTest extends KwoteTestBase {
	@Test
	public void startRendersARandomPaletteColourWithTheSubPanelsOutOfSight() {
		assertNotNull(activity.renderer);
		Bitmap input = ShadowGLUtils.uploaded();
		assertNotNull(input);
		int colour = input.getPixel(0, 0);
		assertEquals(0xFF, Color.alpha(colour));
		assertNotEquals(Color.WHITE, colour);
		assertNotEquals(Color.BLACK, colour);
		// Starts at 1, leaving child 0 unchecked.
		for (int i = 1; i < controller.getChildCount(); ++i) {
			assertEquals(controller.getHeight(), controller.getChildAt(i).getTranslationY(), 0f);
		}
	}
}
