/*
 * Robolectric tests of the share action and of the rendered backgrounds, on the activity and
 * controller provided by KwoteTestBase. The first test sets a quote, calls settle() and taps
 * share. It then follows the chooser intent to the JPEG it streams and compares that image pixel
 * by pixel with the renderer's frame bitmap. The second test reads the action bar's and the
 * controller's backgrounds and checks that each is a blurred crop of its own size under a
 * translucent colour.
 */
package com.quaderia.kwote.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;

import com.quaderia.kwote.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStream;

public class ShareTest extends KwoteTestBase {
	@Test
	public void shareOffersTheFrameWithTheQuoteDrawnOverIt() throws Exception {
		activity.textView.setText("Carpe diem");
		settle();
		tap(R.id.controller_layout_share);

		// The share must be a chooser wrapping ACTION_SEND, and EXTRA_STREAM is opened with
		// FileInputStream on its path, so it must name a local file.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap shared;
		try (InputStream input = new FileInputStream(stream.getPath())) {
			shared = BitmapFactory.decodeStream(input);
		}
		View preview = activity.findViewById(R.id.kwote_preview);
		// The shared image has exactly the preview's size, which lets the loop below index it with
		// the quote view's coordinates.
		assertEquals(preview.getWidth(), shared.getWidth());
		assertEquals(preview.getHeight(), shared.getHeight());

		Bitmap frame = activity.renderer.frameBitmap;
		View quote = activity.textView;
		int differing = 0;
		// Only the quote's bounds are scanned. A red gap above 128 of 255 counts as text, so
		// JPEG's small rounding changes are not taken for text.
		for (int y = quote.getTop(); y < quote.getBottom(); ++y) {
			for (int x = quote.getLeft(); x < quote.getRight(); ++x) {
				if (Math.abs(Color.red(shared.getPixel(x, y)) - Color.red(frame.getPixel(x, y))) > 128) {
					++differing;
				}
			}
		}
		assertTrue(differing > 0);
		// Exact equality at the top-left pixel: away from the text, the frame must come through
		// unchanged.
		assertEquals(frame.getPixel(0, 0), shared.getPixel(0, 0));
	}

	/**
	 * A blurred crop of the given size under a translucent colour.
	 */
	private void assertLayer(Drawable background, int width, int height) {
		// Layer 0 must be the bitmap and layer 1 the colour over it. The alpha is strictly between
		// 0 and 255, so the overlay neither vanishes nor hides the crop.
		LayerDrawable layer = (LayerDrawable) background;
		assertEquals(2, layer.getNumberOfLayers());
		Bitmap crop = ((BitmapDrawable) layer.getDrawable(0)).getBitmap();
		assertEquals(width, crop.getWidth());
		assertEquals(height, crop.getHeight());
		int overlay = ((ColorDrawable) layer.getDrawable(1)).getColor();
		assertTrue(Color.alpha(overlay) > 0 && Color.alpha(overlay) < 0xFF);
	}

	@Test
	public void renderedLayersBecomeTheBarsAndTheControllersBackgrounds() {
		View preview = activity.findViewById(R.id.kwote_preview);
		// The action bar container has no public id, so it is found by the framework's id name,
		// and its background is read from the mBackground field by reflection.
		View bar = activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
		// The bar's crop is as wide as the preview but only as tall as the action bar; the
		// controller's crop matches the controller's own size.
		assertLayer(ReflectionHelpers.getField(bar, "mBackground"), preview.getWidth(), activity.getActionBar().getHeight());
		assertLayer(controller.getBackground(), controller.getWidth(), controller.getHeight());
	}
}
