/*
 * Checks BlurFilter.blurInPlace on a 20 by 10 bitmap that turns from black to white at x = 10.
 * Judging by the asserts, 2 is the radius of a five-pixel window and 4 is the first row blurred,
 * so rows 0 to 3 stay as drawn.
 */
package com.quaderia.kwote.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurFilterTest {
	/**
	 * Black on the left half, white on the right.
	 */
	private static Bitmap halves() {
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		for (int y = 0; y < 10; ++y) {
			for (int x = 10; x < 20; ++x) {
				bitmap.setPixel(x, y, Color.WHITE);
			}
		}
		return bitmap;
	}

	@Test
	public void blursAcrossTheEdgeFromTheStartRowOnAndKeepsFlatAreas() {
		Bitmap bitmap = halves();
		BlurFilter.blurInPlace(bitmap, 2, 4);
		// Above the start row: untouched
		assertEquals(Color.WHITE, bitmap.getPixel(10, 3));
		// At the edge, grey: two of five black pixels beside three white ones
		int edge = Color.red(bitmap.getPixel(10, 6));
		// 255 * 3 / 5 = 153, with a delta of 1 for rounding.
		assertEquals(255 * 3 / 5, edge, 1);
		// At x = 9 the window spans x = 7 to 11: three black pixels and two white, about 102, so
		// darker than at x = 10.
		assertTrue(Color.red(bitmap.getPixel(9, 6)) < edge);
		// Far from the edge, and in the corners where the edge pixels stand in: unchanged
		assertEquals(Color.BLACK, bitmap.getPixel(0, 9));
		assertEquals(Color.WHITE, bitmap.getPixel(19, 4));
		// Averaging opaque pixels keeps alpha at 0xFF.
		assertEquals(0xFF, Color.alpha(bitmap.getPixel(10, 6)));
	}
}
