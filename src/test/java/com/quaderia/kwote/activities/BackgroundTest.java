/*
 * Checks that each background choice reaches the renderer's input, as ShadowGLUtils.uploaded
 * reports it, and that Cancel brings back the last applied one. Gallery and camera results are
 * faked by writing a 1000 × 1200 image and passing its result through Robolectric; the decoded
 * input must fit the preview and keep the image's colour.
 */
package com.quaderia.kwote.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.quaderia.kwote.R;
import com.quaderia.kwote.stubs.ShadowGLUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BackgroundTest extends KwoteTestBase {
	/**
	 * Positions of the items in the background sheet.
	 */
	private static final int LIBRARY = 0, CAMERA = 1, COLOR = 2, GRADIENT = 3;

	private void open(int item) throws InterruptedException {
		open(R.id.controller_layout_background, R.id.controller_layout_background_items, item);
	}

	private int inputColour() {
		// A colour background is one colour throughout, so its corner pixel stands for it.
		return ShadowGLUtils.uploaded().getPixel(0, 0);
	}

	@Test
	public void appliedColourIsTheInputAndCancelBringsItBack() throws InterruptedException {
		open(COLOR);
		// Two colours tapped before Apply: the applied one is the last tapped.
		tapItem(R.id.controller_layout_background_colors, 3);
		tapItem(R.id.controller_layout_background_colors, 4);
		confirm(R.id.controller_layout_background_colors, true);
		int violet = activity.getResources().getColor(R.color.violet_two);
		assertEquals(violet, inputColour());

		// Tapping a colour uploads it at once, before Apply or Cancel.
		tapSheetItem(R.id.controller_layout_background_items, COLOR);
		tapItem(R.id.controller_layout_background_colors, 6);
		assertEquals(activity.getResources().getColor(R.color.grey), inputColour());
		confirm(R.id.controller_layout_background_colors, false);
		assertEquals(violet, inputColour());
	}

	@Test
	public void appliedGradientIsTheInputAndCancelInTheColourRowBringsItBack() throws InterruptedException {
		Bitmap gradient = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gradient2);
		open(GRADIENT);
		tapItem(R.id.controller_layout_background_gradients, 2);
		confirm(R.id.controller_layout_background_gradients, true);
		assertTrue(gradient.sameAs(ShadowGLUtils.uploaded()));
		// applyBackground takes frameWidth from the bitmap, so it must equal the resource's width.
		assertEquals(gradient.getWidth(), activity.renderer.frameWidth);

		tapSheetItem(R.id.controller_layout_background_items, COLOR);
		tapItem(R.id.controller_layout_background_colors, 5);
		confirm(R.id.controller_layout_background_colors, false);
		assertTrue(gradient.sameAs(ShadowGLUtils.uploaded()));
	}

	private static void writeImage(File file, int colour) throws IOException {
		Bitmap image = Bitmap.createBitmap(1000, 1200, Bitmap.Config.ARGB_8888);
		image.eraseColor(colour);
		try (OutputStream output = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
	}

	private void assertInputFitsThePreview(int colour) {
		Bitmap input = ShadowGLUtils.uploaded();
		View preview = activity.findViewById(R.id.kwote_preview);
		// decodeImage samples until the image fits, so the input must lie within the preview on
		// both sides.
		assertTrue(input.getWidth() <= preview.getWidth() && input.getHeight() <= preview.getHeight());
		// PNG is lossless and the image is one colour, so sampling leaves the centre pixel exact.
		assertEquals(colour, input.getPixel(input.getWidth() / 2, input.getHeight() / 2));
	}

	@Test
	public void galleryImageAndCameraPhotoBecomeTheInputFittingThePreview() throws Exception {
		open(LIBRARY);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(KwoteActivity.REQUEST_LIBRARY, pick.requestCode);
		File picked = new File(activity.getCacheDir(), "picked.png");
		writeImage(picked, Color.RED);
		// The file URI comes back as the result's data, which onActivityResult reads for
		// REQUEST_LIBRARY.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();
		assertInputFitsThePreview(Color.RED);

		tapSheetItem(R.id.controller_layout_background_items, CAMERA);
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(KwoteActivity.REQUEST_CAMERA, capture.requestCode);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(output.getPath());
		// The photo goes into the external cache dir, where share also writes.
		assertEquals(activity.getExternalCacheDir(), photo.getParentFile());
		writeImage(photo, Color.BLUE);
		// No data with the camera result: the activity decodes the photo from imageUri.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		settle();
		assertInputFitsThePreview(Color.BLUE);
	}

	@Test
	public void backingOutOfTheCameraKeepsTheBackgroundAndTheImage() throws InterruptedException {
		// Kept before the camera opens, to show that backing out uploads nothing new.
		Bitmap before = ShadowGLUtils.uploaded();
		Uri imageUri = activity.imageUri;
		open(CAMERA);
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		// imageUri is set for the photo before any result comes.
		assertNotNull(activity.imageUri);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		settle();
		assertSame(before, ShadowGLUtils.uploaded());
		// The cancel restores the URI from before the camera was opened.
		assertEquals(imageUri, activity.imageUri);
	}
}
