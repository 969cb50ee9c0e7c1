/*
 * Draws a bitmap as a circle by painting a disc with a BitmapShader scaled to the disc's square,
 * then a white ring around it. onBoundsChange fixes the centre, radius and shader matrix; draw
 * reads them with the selected flag to choose the ring's distance and stroke.
 */
package com.quaderia.kwote.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap as a disc inside a thin ring, and a wider ring, further out, while selected.
 */
public class CircleDrawable extends Drawable {
	/**
	 * Read when drawing: the view showing this drawable has to be invalidated after a change.
	 */
	public boolean selected;

	private final Bitmap bitmap;
	private final BitmapShader shader;
	private final Paint discPaint, ringPaint;
	private final int padding, shadowRadius, selectedRadius;
	private final float strokeWidth, selectedStrokeWidth;
	/**
	 * Set by onBoundsChange; radius is 0 until then, so draw paints nothing before the first
	 * bounds.
	 */
	private float centerX, centerY, radius;

	/**
	 * @param padding space between the disc and the drawable's edge, which holds the rings
	 * @param shadowRadius distance from the disc to the ring
	 * @param selectedRadius distance from the disc to the ring while selected
	 */
	public CircleDrawable(Bitmap bitmap, int padding, int shadowRadius, int selectedRadius, float strokeWidth, float selectedStrokeWidth) {
		this.bitmap = bitmap;
		this.padding = padding;
		this.shadowRadius = shadowRadius;
		this.selectedRadius = selectedRadius;
		this.strokeWidth = strokeWidth;
		this.selectedStrokeWidth = selectedStrokeWidth;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		discPaint.setShader(shader);
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		centerX = bounds.exactCenterX();
		centerY = bounds.exactCenterY();
		// Bounds of 100 × 80 with padding 10 give radius 80 / 2 - 10 = 30, leaving 10 pixels for
		// the rings.
		radius = Math.min(bounds.width(), bounds.height()) / 2f - padding;
		Matrix matrix = new Matrix();
		// FILL maps the whole bitmap onto the disc's square, stretching a bitmap that is not
		// square.
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
				Matrix.ScaleToFit.FILL);
		shader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		// Padding at or above half the smaller side leaves no disc.
		if (radius <= 0) {
			return;
		}
		canvas.drawCircle(centerX, centerY, radius, discPaint);
		ringPaint.setStrokeWidth(selected ? selectedStrokeWidth : strokeWidth);
		// The ring sits outside the disc, at radius plus the chosen distance.
		canvas.drawCircle(centerX, centerY, radius + (selected ? selectedRadius : shadowRadius), ringPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		// At the intrinsic size the disc's diameter equals a square bitmap's side, so it draws
		// unscaled.
		return bitmap.getWidth() + 2 * padding;
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight() + 2 * padding;
	}

	@Override
	public void setAlpha(int alpha) {
		discPaint.setAlpha(alpha);
		ringPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		discPaint.setColorFilter(colorFilter);
		ringPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the disc stay clear.
		return PixelFormat.TRANSLUCENT;
	}
}
