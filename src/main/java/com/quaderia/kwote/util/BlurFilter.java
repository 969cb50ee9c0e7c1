/*
 * Blurs the lower part of a bitmap with a box filter run along rows and then along columns, which
 * averages each pixel over a square of side 2 × radius + 1. blurInPlace copies the rows out, runs
 * boxPass twice between two buffers and writes the result back.
 */
package com.quaderia.kwote.util;

import android.graphics.Bitmap;

/**
 * A box blur on the CPU, one horizontal and one vertical pass over the bitmap's own pixels.
 */
public final class BlurFilter {
	private BlurFilter() {
	}

	/**
	 * Blurs the rows from startRow to the bottom in place. The bitmap must be mutable.
	 *
	 * @param radius pixels on each side of the centre that are averaged
	 */
	public static void blurInPlace(Bitmap bitmap, int radius, int startRow) {
		int width = bitmap.getWidth();
		// Rows above startRow are neither read nor written.
		int height = bitmap.getHeight() - startRow;
		int[] pixels = new int[width * height];
		int[] pass = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, startRow, width, height);
		// Rows: neighbours 1 apart, lines width apart. Columns: the other way round.
		boxPass(pixels, pass, width, height, 1, width, radius);
		// The second pass writes back into pixels, which then holds the result.
		boxPass(pass, pixels, height, width, width, 1, radius);
		bitmap.setPixels(pixels, 0, width, 0, startRow, width, height);
	}

	/**
	 * Averages each pixel with the radius pixels on each side along its line, the edge pixels
	 * standing in for those beyond the edge.
	 */
	private static void boxPass(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
		int window = 2 * radius + 1;
		for (int line = 0; line < lines; ++line) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			// Primes the sums for pixel 0, with indices below 0 clamped to the first pixel.
			for (int i = -radius; i <= radius; ++i) {
				int pixel = in[base + Math.min(Math.max(i, 0), length - 1) * step];
				a += pixel >>> 24;
				r += (pixel >> 16) & 0xff;
				g += (pixel >> 8) & 0xff;
				b += pixel & 0xff;
			}
			// Each step writes the average, then slides the window by adding pixel i + radius + 1
			// and dropping pixel i - radius. Radius 1 over one channel [0, 30, 60]: sums 30, 90,
			// 150 give 10, 30, 50.
			for (int i = 0; i < length; ++i) {
				// Integer division truncates, so averages round down.
				out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				int added = in[base + Math.min(i + radius + 1, length - 1) * step];
				int removed = in[base + Math.max(i - radius, 0) * step];
				a += (added >>> 24) - (removed >>> 24);
				r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
				g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
				b += (added & 0xff) - (removed & 0xff);
			}
		}
	}
}
