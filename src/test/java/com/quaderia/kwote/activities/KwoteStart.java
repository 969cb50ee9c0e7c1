/*
 * Draws the launched activity's whole window into a bitmap and saves it as a PNG, to look at the
 * first screen.
 */
package com.quaderia.kwote.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric: opens KwoteActivity, waits for the renderer's first frame
 * and writes what the window shows to target/kwote.png. Run it with
 * mvn -B test -Dtest=KwoteStart
 */
public class KwoteStart extends KwoteTestBase {
	@Test
	public void start() throws IOException {
		// The @Before launch has already settled, so the window is laid out.
		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// Relative to the working directory of the test run.
		File file = new File("target/kwote.png");
		try (OutputStream output = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		System.out.println("Kwote's window: " + file.getAbsolutePath());
	}
}
