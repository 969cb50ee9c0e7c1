/*
 * Shows the quote over a background that an EffectRenderer draws on a TextureView, and turns the
 * controller's choices into renderer state and text-view settings. Nothing reaches the renderer
 * before onSurfaceTextureAvailable creates it and setRegions gives it the two strips it captures
 * for the action bar and the controller. Background bitmaps are built on the UI thread and parked
 * in pendingBackground, and the render thread uploads them in onFrameStart. renderPreview and
 * showShareDialog ask for frames; the renderer answers through onLayersReady and onFrameReady,
 * which hop back with runOnUiThread before touching views.
 */
package com.quaderia.kwote.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.LayerDrawable;
import android.media.effect.EffectFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.TextureView;
import android.widget.EditText;

import com.quaderia.kwote.R;
import com.quaderia.kwote.util.EffectRenderer;
import com.quaderia.kwote.util.FloatStore;
import com.quaderia.kwote.views.KwoteControllerLayout;
import com.quaderia.kwote.views.KwoteControllerLayout.PanelControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The quote over its background: the preview that the renderer draws, the quote's text and the
 * controller. It hands the controller's choices to the renderer and the text view.
 */
@SuppressWarnings("nls")
public class KwoteActivity extends Activity implements TextureView.SurfaceTextureListener, EffectRenderer.FrameListener {
	private final static String TAG = KwoteActivity.class.getSimpleName();
	/**
	 * Request codes matched in onActivityResult; a result for any other code leaves the image and
	 * background as they are.
	 */
	public final static int REQUEST_LIBRARY = 1002;
	public final static int REQUEST_CAMERA = 1003;
	/**
	 * Blur step, in texture coordinates, for each step of the blur slider.
	 */
	private final static float BLUR_STEP_PER_VALUE = 0.0001f;

	/**
	 * Picks how applyBackground builds the bitmap: COLOR reads value as a colour, GRADIENT as a
	 * drawable resource id, and CAMERA_LIBRARY ignores value and decodes imageUri.
	 */
	public enum BackgroundType {
		COLOR,
		GRADIENT,
		CAMERA_LIBRARY
	}

	/**
	 * Each effect names its EffectFactory effect and its parameter, which takes
	 * (value - offset) / divisor for a slider value from 0 to 100. BLUR is the renderer's own.
	 */
	public enum EffectType {
		/**
		 * Worked values: BRIGHTNESS at 75 gives 75 / 50 = 1.5, SATURATION at 25 gives (25 - 50) /
		 * 50 = -0.5, VIGNETTE at 40 gives 0.4; at 50, brightness and contrast get 1.0 and
		 * saturation 0.
		 */
		BRIGHTNESS(EffectFactory.EFFECT_BRIGHTNESS, "brightness", 0, 50),
		CONTRAST(EffectFactory.EFFECT_CONTRAST, "contrast", 0, 50),
		SATURATION(EffectFactory.EFFECT_SATURATE, "scale", 50, 50),
		VIGNETTE(EffectFactory.EFFECT_VIGNETTE, "scale", 0, 100),
		/**
		 * No effect name: setEffect sends BLUR to the renderer's blurRadius instead of to the
		 * effect parameters.
		 */
		BLUR(null),
		/**
		 * Filters without a parameter get an empty parameter store, and setEffect never reads
		 * their offset and divisor.
		 */
		CROSSPROCESS(EffectFactory.EFFECT_CROSSPROCESS),
		DOCUMENTARY(EffectFactory.EFFECT_DOCUMENTARY),
		FILLIGHT(EffectFactory.EFFECT_FILLLIGHT, "strength", 0, 100),
		FISHEYE(EffectFactory.EFFECT_FISHEYE, "scale", 0, 100),
		GRAIN(EffectFactory.EFFECT_GRAIN, "strength", 0, 100),
		GRAYSCALE(EffectFactory.EFFECT_GRAYSCALE),
		LOMOISH(EffectFactory.EFFECT_LOMOISH),
		NEGATIVE(EffectFactory.EFFECT_NEGATIVE),
		POSTERIZE(EffectFactory.EFFECT_POSTERIZE),
		SEPIA(EffectFactory.EFFECT_SEPIA),
		// Warms the picture: the filter's value of 50 gives 1.0, and 0.5 would leave it unchanged
		TEMPERATURE(EffectFactory.EFFECT_TEMPERATURE, "scale", 0, 50);

		final String effectName;
		final String parameter;
		final float offset, divisor;

		EffectType(String effectName) {
			this(effectName, null, 0, 1);
		}

		EffectType(String effectName, String parameter, float offset, float divisor) {
			this.effectName = effectName;
			this.parameter = parameter;
			this.offset = offset;
			this.divisor = divisor;
		}
	}

	/**
	 * The quote, written by the user over the preview.
	 */
	public EditText textView;
	/**
	 * onActivityResult copies previousImageUri back into imageUri when the pick or capture is
	 * cancelled.
	 */
	public Uri imageUri, previousImageUri;
	/**
	 * True while the background comes from the library or the camera.
	 */
	public boolean isFromLibraryCamera;

	/**
	 * Null until the surface is available; every method below that touches it relies on
	 * onSurfaceTextureAvailable having run.
	 */
	EffectRenderer renderer;
	private TextureView preview;
	private KwoteControllerLayout controller;
	/**
	 * The layout's text size in pixels, read once, so setTextScale always scales from it and never
	 * from a size it set earlier.
	 */
	private float textSize;
	/**
	 * A background waiting to be uploaded by the render thread.
	 */
	private final AtomicReference<Bitmap> pendingBackground = new AtomicReference<Bitmap>();
	/**
	 * Written on the UI thread by showShareDialog and read on the render thread by onFrameReady;
	 * volatile so each side sees the other's write.
	 */
	private volatile boolean shareWaiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kwote);
		preview = findViewById(R.id.kwote_preview);
		textView = findViewById(R.id.kwote_text);
		controller = findViewById(R.id.kwote_controller);
		textSize = textView.getTextSize();
		preview.setSurfaceTextureListener(this);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// This activity is the renderer's FrameListener, so the frame and layer callbacks below
		// come back here.
		renderer = new EffectRenderer(surface, width, height, this, getResources());
		setRegions(width, height);
		// The surface comes at the preview's first draw, after the controller's first layout
		// has filled its rows: show the colour that the controller picked.
		controller.panelSelections.get(PanelControl.BACKGROUND_COLOR).performClick();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		setRegions(width, height);
		renderPreview();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets TextureView release the SurfaceTexture itself; the renderer's
		// running flag is cleared first.
		renderer.running = false;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * The regions captured for the layers: the top of the preview behind the action bar, and
	 * the part behind the controller.
	 */
	private void setRegions(int width, int height) {
		renderer.setSurfaceSize(width, height);
		renderer.regionWidth = width;
		// The first strip spans the full width and the action bar's height from the top of the
		// preview.
		renderer.regionHeight = getActionBar().getHeight();
		renderer.secondRegionWidth = controller.getWidth();
		renderer.secondRegionHeight = controller.getHeight();
		// The controller's top in the preview's coordinates: a controller at 1400 over a preview
		// starting at 200 gives 1200.
		renderer.secondRegionY = controller.getTop() - preview.getTop();
	}

	public void applyBackground(BackgroundType type, int value) {
		Bitmap background;
		switch (type) {
		case COLOR:
			// A flat bitmap the size of the preview, so no sampling is needed for a colour.
			background = KwoteControllerLayout.createColorBitmap(preview.getWidth(), preview.getHeight(), value);
			break;
		case GRADIENT:
			background = BitmapFactory.decodeResource(getResources(), value);
			break;
		default:
			background = decodeImage(imageUri);
		}
		// An unreadable image leaves the frame size and the pending texture untouched.
		if (background == null) {
			return;
		}
		// The frame size and vertex buffer follow the new bitmap's dimensions before the bitmap is
		// handed over.
		renderer.frameWidth = background.getWidth();
		renderer.frameHeight = background.getHeight();
		renderer.updateVertexBuffer();
		// set replaces a bitmap not yet uploaded, so of two backgrounds applied between frames
		// only the second reaches the texture.
		pendingBackground.set(background);
	}

	/**
	 * Decodes the image, halved until it fits the preview: a camera photo is larger than GL's
	 * texture limit. Returns null when it can't be read.
	 */
	private Bitmap decodeImage(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass fills only outWidth and outHeight, without allocating pixels.
			options.inJustDecodeBounds = true;
			InputStream input = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(input, null, options);
			input.close();
			int sampleSize = 1;
			// Doubles the sample size until each side, rounded up, fits the preview: a 1000 × 1200
			// image in a 480 × 800 preview tries 1 (1000 > 480), 2 (500 > 480), then 4 (250 × 300
			// fits); the decoder honours powers of two exactly.
			while ((options.outWidth + sampleSize - 1) / sampleSize > preview.getWidth()
					|| (options.outHeight + sampleSize - 1) / sampleSize > preview.getHeight()) {
				sampleSize *= 2;
			}
			// Fresh options so inJustDecodeBounds is off and this decode returns pixels; the first
			// stream was consumed, hence the reopen below.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			input = getContentResolver().openInputStream(uri);
			Bitmap image = BitmapFactory.decodeStream(input, null, options);
			input.close();
			return image;
		} catch (IOException exception) {
			Log.e(TAG, "Could not read " + uri, exception);
			return null;
		}
	}

	/**
	 * Draws one frame, with both captures: the layers are cropped from the body capture.
	 */
	public void renderPreview() {
		renderer.requestCapture(true, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_LIBRARY && requestCode != REQUEST_CAMERA) {
			return;
		}
		if (resultCode != RESULT_OK) {
			// Backed out: the background stays as it was
			imageUri = previousImageUri;
			return;
		}
		if (requestCode == REQUEST_LIBRARY) {
			// For the camera, data is not read and imageUri is used as it stands.
			imageUri = data.getData();
		}
		// CAMERA_LIBRARY does not read the value argument, so -1 has no effect.
		applyBackground(BackgroundType.CAMERA_LIBRARY, -1);
		renderPreview();
		// Set only after a successful pick or capture; a cancel leaves it as it was.
		isFromLibraryCamera = true;
	}

	/**
	 * A new, uniquely named JPEG file in dir.
	 */
	public static File createImageFile(File dir) throws IOException {
		// createTempFile makes a new file each call, so repeated shares never overwrite one
		// another.
		return File.createTempFile("kwote_", ".jpg", dir);
	}

	/**
	 * @param value 0 to 100; 50 gives the layout's size
	 */
	public void setTextScale(int value) {
		// 50 gives (50 + 50) / 100 = 1.0 times the layout size, 0 gives half and 100 one and a
		// half; pixels, because textSize was read in pixels.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * (value + 50) / 100f);
	}

	public void setTextGravity(int gravity) {
		textView.setGravity(gravity);
	}

	/**
	 * @param value 0 to 100, from a slider or 50 for a filter
	 * @param render whether to render the preview now
	 */
	public void setEffect(EffectType type, int value, boolean render) {
		if (type == EffectType.BLUR) {
			// A slider at 60 gives 60 × 0.0001 = 0.006; 0 gives a radius of 0.
			renderer.blurRadius = value * BLUR_STEP_PER_VALUE;
		} else {
			// A new store each call, so no parameter survives from an earlier value.
			FloatStore params = new FloatStore();
			if (type.parameter != null) {
				// CONTRAST at 80 stores 80 / 50 = 1.6 under "contrast".
				params.values.put(type.parameter, (value - type.offset) / type.divisor);
			}
			// Keyed by effect name, the same name removeEffect takes out.
			renderer.effectParams.put(type.effectName, params);
		}
		// With render false a caller can set several effects and render once.
		if (render) {
			renderPreview();
		}
	}

	/**
	 * Takes the effect out and renders the preview. A null name removes nothing.
	 */
	public void removeEffect(String name) {
		if (name != null) {
			renderer.effectParams.remove(name);
		}
		renderPreview();
	}

	/**
	 * The share goes on in onFrameReady, with the frame that this asks for.
	 */
	public void showShareDialog() {
		// Set before the request, because onFrameReady can run on the render thread as soon as the
		// frame is done.
		shareWaiting = true;
		// Asks for the frame capture alone, without the second capture that renderPreview also
		// requests.
		renderer.requestCapture(true, false);
	}

	@Override
	public void onFrameStart() {
		// getAndSet takes the bitmap and empties the slot in one step, so none is uploaded twice
		// and one set meanwhile waits for the next frame.
		Bitmap background = pendingBackground.getAndSet(null);
		if (background != null) {
			// Texture 0 holds the background; texImage2D takes the bitmap's size and pixels.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.textures[0]);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, background, 0);
		}
		// The default mipmap filter would leave the textures incomplete, sampled as black
		for (int texture : renderer.textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// Clamping, with no mipmaps, also lets GLES 2.0 sample textures whose sides are not
			// powers of two.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

	@Override
	public void onFrameReady(final Bitmap fullFrame) {
		// Frames drawn for renderPreview arrive here too and are dropped when no share waits.
		if (!shareWaiting) {
			return;
		}
		// Cleared here, on the render thread, so a later frame cannot start a second share.
		shareWaiting = false;
		// share touches views and starts an activity, so it runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				share(fullFrame);
			}
		});
	}

	/**
	 * Draws the quote over the frame where it stands over the preview, and offers the JPEG to
	 * the apps that take one.
	 */
	private void share(Bitmap frame) {
		// A mutable copy, since a Canvas draws only into a mutable bitmap; the renderer's frame is
		// left as it was.
		Bitmap image = frame.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(image);
		// The preview's top-left is the frame's (0, 0), so the text lands where the user sees it.
		canvas.translate(textView.getLeft() - preview.getLeft(), textView.getTop() - preview.getTop());
		// Hidden for this one draw so the cursor stays out of the shared image.
		textView.setCursorVisible(false);
		textView.draw(canvas);
		textView.setCursorVisible(true);
		try {
			File file = createImageFile(getExternalCacheDir());
			OutputStream output = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 90, output);
			output.close();
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("image/jpeg");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(send, getString(R.string.share_with)));
		} catch (IOException exception) {
			Log.e(TAG, "Could not write the image to share", exception);
		}
	}

	@Override
	public void onLayersReady(final LayerDrawable frontLayer, final LayerDrawable backLayer) {
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// The front layer backs the action bar and the back layer the controller, the two
				// strips set in setRegions.
				getActionBar().setBackgroundDrawable(frontLayer);
				controller.setBackgroundDrawable(backLayer);
			}
		});
	}
}
