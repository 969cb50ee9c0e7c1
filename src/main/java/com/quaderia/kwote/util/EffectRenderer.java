/*
 * Runs on the render thread set up by GlRenderThread. Each requested frame passes the source
 * texture through the media effects named in effectParams, alternating between two work textures,
 * then through four one-directional blur passes, and draws the result letterboxed onto the window
 * surface. requestCapture adds a draw request plus optional capture counters; drawFrame uses up
 * one draw per frame and, while a counter is positive, reads the drawn pixels back into
 * frameBitmap and passes it to the listener. A layer capture crops two regions of frameBitmap,
 * blurs them on the CPU and tops each with a translucent tint chosen from the frame's average
 * colour.
 */
package com.quaderia.kwote.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.opengl.GLES20;

import com.quaderia.kwote.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Renders frames through a chain of media effects followed by a blur, and captures the result on request.
 */
@SuppressWarnings("nls")
public class EffectRenderer extends GlRenderThread{
	private final static String TAG = EffectRenderer.class.getSimpleName();

	// Stuff to draw an OpenGL rectangle
	private static final float TEXTURE_COORDS[] = {
	    0.0f, 1.0f,
	    1.0f, 1.0f,
	    0.0f, 0.0f,
	    1.0f, 0.0f
	};
	/**
	 * Quad drawn as a triangle strip; each vertex pairs with the texture coordinate at the same
	 * index, and since (-1,-1) gets (0,1) the image is flipped vertically when drawn.
	 */
	private static final float VERTEX_COORDS[] = {
	    -1.0f, -1.0f,
	     1.0f, -1.0f,
	    -1.0f,  1.0f,
	     1.0f,  1.0f
	};
	
	/**
	 * Every callback runs on the render thread inside drawFrame, not on the caller's thread.
	 */
	public interface FrameListener {
		void onFrameStart();
		
		void onFrameReady(Bitmap fullFrame);
		
		void onLayersReady(LayerDrawable frontLayer, LayerDrawable backLayer);
	}

	// GL Stuff
	private FloatBuffer textureCoordBuffer;
	private FloatBuffer vertexCoordBuffer;
	/**
	 * Size of the effect and blur textures; updateVertexBuffer and renderPass read these, so set
	 * them before drawing.
	 */
	public int frameWidth, frameHeight;
	private int copyProgram;
	private int blurProgram;
	private int copyTextureLocation;
	private int copyTexCoordLocation;
	private int copyPositionLocation;
	private int blurDirectionLocation;
	private int blurRadiusLocation;
	private int blurTextureLocation;
	private int blurTexCoordLocation;
	private int blurPositionLocation;
	private EffectContext effectContext;
	/**
	 * Stays null until onGlInit has run on the render thread. Keys are effect names for the
	 * EffectFactory, and values hold that effect's parameters.
	 */
	public Map<String, FloatStore> effectParams;
	private int[] framebuffers;
	/**
	 * textures[0] holds the source image and nothing here writes to it; textures[1] and
	 * textures[2] are work buffers for effects and blur.
	 */
	public int[] textures;
	private int surfaceWidth, surfaceHeight;
	
	public int regionWidth, regionHeight;
	/**
	 * The second crop starts at (0, secondRegionY); the first starts at the origin.
	 */
	public int secondRegionWidth, secondRegionHeight, secondRegionY;
	public Bitmap frameBitmap;
	/**
	 * Added to texture coordinates in the shader, so it is in texture units (0 to 1), not pixels;
	 * 0 makes every tap sample the same point and the image passes through unchanged.
	 */
	public float blurRadius;
	private FrameListener listener;
	/**
	 * Raised by requestCapture from any thread and lowered by one per drawn frame, so two requests
	 * capture two consecutive frames.
	 */
	private AtomicInteger pendingCaptures, pendingLayerCaptures;
	private Resources resources;

	private LayerDrawable firstLayer;

	private LayerDrawable secondLayer;
	
	/**
	 * The superclass constructor already starts the render thread, so GL setup can begin before
	 * listener and resources are assigned here.
	 */
	public EffectRenderer(SurfaceTexture st, int w, int h, FrameListener listener, Resources resources) {
		super(st, w, h);
		this.listener = listener;
		this.resources = resources;
		this.pendingCaptures = new AtomicInteger(0);
		this.pendingLayerCaptures = new AtomicInteger(0);
	}

	public final void setSurfaceSize(int width, int height) {
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		// Has no effect until onGlInit has created the vertex buffer, so the surface size must be
		// set after init to get the aspect fit.
		updateVertexBuffer();
	}

	/**
	 * Render a pass of the blur shader to the given texture. 
	 * @param input input texture
	 * @param output output texture
	 * @param radius blur radius
	 * @param x blur X vector
	 * @param y blur Y vector
	 */
	private void renderPass(int input, int output, float radius, float x, float y) {
		// Passing null reallocates the output storage at frame size on every pass, so the texture
		// always matches frameWidth by frameHeight.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, output);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		ShaderHelper.logGlErrors();
		ShaderHelper.checkGlError("glTexImage2D");
	    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
	    ShaderHelper.checkGlError("glBindFramebuffer");
	    GLES20.glViewport(0, 0, frameWidth, frameHeight);
	    ShaderHelper.checkGlError("glViewport");
	    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, output, 0);
	    ShaderHelper.checkGlError("glFramebufferTexture2D");
	    int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
	    // When the framebuffer is incomplete nothing is drawn, and the output keeps the freshly
	    // allocated, unspecified contents.
	    if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
	    	// Paint to this buffer
	    	GLES20.glUseProgram(blurProgram);
	    	ShaderHelper.checkGlError("glUseProgram");
	    	GLES20.glDisable(GLES20.GL_BLEND);
	    	GLES20.glVertexAttribPointer(blurTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
	    	GLES20.glEnableVertexAttribArray(blurTexCoordLocation);
	    	GLES20.glVertexAttribPointer(blurPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexCoordBuffer);
	    	GLES20.glEnableVertexAttribArray(blurPositionLocation);
	    	ShaderHelper.checkGlError("vertex attribute setup");
	    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    	ShaderHelper.checkGlError("glActiveTexture");
	    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, input);
	    	ShaderHelper.checkGlError("glBindTexture");
	    	GLES20.glUniform1i(blurTextureLocation, 0);
	    	GLES20.glUniform2f(blurDirectionLocation, x, y);
	    	GLES20.glUniform1f(blurRadiusLocation, radius);
	    	// Blending is off and the quad covers the whole target, so the clear only shows where
	    	// the quad does not reach.
	    	GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	    	ShaderHelper.checkGlError("glClear");
	    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	    	ShaderHelper.checkGlError("glDrawArrays");
	   }
	}
	
	
	/**
	 * Fits the frame inside the surface without distortion. Example: frame 1000x500 (ratio 2) on
	 * surface 1000x1000 (ratio 1) gives ratio 0.5, so y and beginY become 0.5 and -0.5 and the
	 * quad keeps full width and half height; on a 2000x500 surface ratio is 2 and x shrinks to 0.5
	 * instead.
	 */
	public final void updateVertexBuffer() {
		if (vertexCoordBuffer!= null) {			
			float texRatio = ((float)frameWidth)/((float)frameHeight);
			float vpRatio = ((float)surfaceWidth)/((float)surfaceHeight);
			float x = 1f, y = 1f, beginX = -1f, beginY = -1f;
		    float ratio = vpRatio/texRatio;
		    if (ratio > 1f) {
		        x /= ratio;
		        beginX /= ratio;
		    } else {
		        y *= ratio;
		        beginY *= ratio;
		    }
			float transformed_vertices[]= new float[] {
				    beginX, beginY,
				    x, beginY,
				    beginX, y,
				    x, y
				};
			
			vertexCoordBuffer.put(transformed_vertices).position(0);
		}
	}

	@Override
	protected final boolean drawFrame() {
		// Draws only while requests are pending and returns true so the base loop swaps buffers;
		// otherwise the loop idles.
		if (pendingDraws.get() > 0) {
			listener.onFrameStart();
			
			// Get the effects, if present, and apply them
			int inputTex = 0;
			int outputTex = 0;
			
			int effectsTotal = 0;
			
			inputTex = textures[0];
			outputTex = textures[1];			
			
			// Effects run in the map's iteration order. Each is created and released within the
			// frame, so changed parameters apply on the next frame.
			for (String effectName: effectParams.keySet()) {
				Effect currentEffect = effectContext.getFactory().createEffect(effectName);
				FloatStore params = effectParams.get(effectName);
				// A concurrent map cannot hold null values, so null only comes from a key removed
				// during the loop; that effect is skipped but still released.
				if (params != null) {
					for (String paramName: params.values.keySet()) {
						currentEffect.setParameter(paramName, params.values.get(paramName));
					}
					// Alternate the textures
					if (effectsTotal > 0 && effectsTotal % 2 == 1) {
						inputTex = textures[1];
						outputTex = textures[2];
					} else if (effectsTotal > 0 && effectsTotal % 2 == 0) {
						inputTex = textures[2];
						outputTex = textures[1];
					}
					
					// Apply the effect changing the textures
					currentEffect.apply(inputTex, frameWidth, frameHeight, outputTex);
					
					effectsTotal++;
				}
				// Clean
				currentEffect.release();
			}
			// The blur starts from outputTex and ends in blurTex
			int blurTex;
			// From here outputTex is the blur source, inputTex the scratch target and blurTex the
			// final result. With no effects, textures[0] is blurred through [1] into [2]; with one
			// effect the result in [1] is blurred in place using [2] as scratch; with more, the
			// last input texture is the scratch.
			if (effectsTotal == 0) {
				// Only blur
				outputTex = textures[0];
				inputTex = textures[1];
				blurTex = textures[2];
			} else if (effectsTotal == 1) {
				outputTex = textures[1];
				inputTex = textures[2];
				blurTex = outputTex;
			} else {
				blurTex = outputTex;
			}
			// Two rounds of horizontal then vertical passes, each ending in blurTex. Example with
			// two effects: [2] to [1], [1] to [2], [2] to [1], [1] to [2].
			renderPass(outputTex, inputTex, blurRadius, 1.0f, 0.0f);
			renderPass(inputTex, blurTex, blurRadius, 0.0f, 1.0f);
			renderPass(blurTex, inputTex, blurRadius, 1.0f, 0.0f);
			renderPass(inputTex, blurTex, blurRadius, 0.0f, 1.0f);
			// Back to normal
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	        ShaderHelper.checkGlError("glBindFramebuffer");
	        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
	        ShaderHelper.checkGlError("glViewport");
			GLES20.glUseProgram(copyProgram);
	    	ShaderHelper.checkGlError("glUseProgram");
	    	GLES20.glDisable(GLES20.GL_BLEND);
	    	GLES20.glVertexAttribPointer(copyTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
	    	GLES20.glEnableVertexAttribArray(copyTexCoordLocation);
	    	GLES20.glVertexAttribPointer(copyPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexCoordBuffer);
	    	GLES20.glEnableVertexAttribArray(copyPositionLocation);
	    	ShaderHelper.checkGlError("vertex attribute setup");
	    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    	ShaderHelper.checkGlError("glActiveTexture");
	    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTex);
	    	ShaderHelper.checkGlError("glBindTexture");
	    	GLES20.glUniform1i(copyTextureLocation, 0);
	    	GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	    	ShaderHelper.checkGlError("glClear");
	    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	    	ShaderHelper.checkGlError("glDrawArrays");

	    	// Reads the default framebuffer before drawFrame returns, because the base loop swaps
	    	// buffers right after.
	    	if (pendingCaptures.get() > 0) {
		    	// Read the pixel values of the drawn frame
				ByteBuffer buffer = ByteBuffer.allocateDirect(surfaceWidth * surfaceHeight * 4);
				buffer.order(ByteOrder.nativeOrder());
				GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
				int pixelContent[] = new int[surfaceWidth * surfaceHeight];
				// The RGBA bytes read back as native-order ints, which on a little-endian device
				// come out with red and blue swapped relative to Bitmap's ARGB order; the loop
				// below swaps them back.
				buffer.asIntBuffer().get(pixelContent);
				// Get a Bitmap with the data, flipped vertically
				Bitmap bm = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.RGB_565);
				// GL rows start at the bottom, so the last row is used as offset with a negative
				// stride. Example: at 4x3 the offset is 8 and the stride -4, so bitmap row 0 comes
				// from GL row 2.
				bm.setPixels(pixelContent, (surfaceWidth * surfaceHeight) - surfaceWidth, -surfaceWidth, 0, 0, surfaceWidth, surfaceHeight);
				
				// Get the pixels
				short pixels565[] = new short[surfaceWidth * surfaceHeight];
				ShortBuffer sBuffer = ShortBuffer.wrap(pixels565);
				bm.copyPixelsToBuffer(sBuffer);
				// Swap the red and blue channels
				for (int i = 0; i < pixels565.length; ++i) {
				   short v = pixels565[i];
				   pixels565[i] =
				   (short) (((v&0x1f) << 11) | (v&0x7e0) | ((v&0xf800) >> 11)); 
				} 
				sBuffer.rewind();
				bm.copyPixelsFromBuffer(sBuffer);
				
				// Save as instance variable
				frameBitmap = bm.copy(Bitmap.Config.ARGB_8888, false);

				listener.onFrameReady(frameBitmap);
				
				pendingCaptures.getAndDecrement();
	    	} 
	    	
	    	if (pendingLayerCaptures.get() > 0) {
	    		// Works on frameBitmap from this frame's capture or an earlier one.
	    		Bitmap bgFrame = cropAndBlur(frameBitmap, regionWidth, regionHeight, 0, 0);
				Bitmap fgFrame = cropAndBlur(frameBitmap, secondRegionWidth, secondRegionHeight, 0, secondRegionY);

				// Determine color
				int redAverage = 0, greenAverage = 0, blueAverage = 0;
				int stepSize = 10;
				int count = 0;
				// Sample every tenth pixel in both directions
				for (int i = 0; i < frameBitmap.getHeight(); i+=stepSize) {
					for (int j = 0; j < frameBitmap.getWidth(); j+=stepSize) {
						int pixel = frameBitmap.getPixel(j, i);
						redAverage += Color.red(pixel);
						greenAverage += Color.green(pixel);
						blueAverage += Color.blue(pixel);
						count++;
					}
				}
				redAverage = redAverage/count;
				greenAverage = greenAverage/count;
				blueAverage = blueAverage/count;
				int avg = Color.rgb(redAverage, greenAverage, blueAverage);
				int bg;
				// Color.rgb sets full alpha, so avg is negative and Math.abs(avg) equals 0x1000000
				// minus the packed RGB; the threshold works out to 0xC00000, so the white tint is
				// chosen only when the packed RGB is below 0x400000, that is when the red average
				// is under 64.
				if (Math.abs(avg) > (Math.abs(Color.BLACK)/4)*3){
					// Paint transparent white
					bg = resources.getColor(R.color.transparent_white);
				} else {
					// Paint transparent gray
					bg = resources.getColor(R.color.transparent_gray);
				}
				// Each layer puts the tint colour over the blurred crop; both layers share the
				// same tint.
				BitmapDrawable dBgFrame = new BitmapDrawable(resources, bgFrame);
				ColorDrawable colorBg = new ColorDrawable(bg);
				firstLayer = new LayerDrawable(new Drawable[]{dBgFrame, colorBg});

				BitmapDrawable dFgFrame = new BitmapDrawable(resources, fgFrame);
				ColorDrawable colorFg = new ColorDrawable(bg);
				secondLayer = new LayerDrawable(new Drawable[]{dFgFrame, colorFg});
				
				listener.onLayersReady(firstLayer, secondLayer);
	    		
				pendingLayerCaptures.getAndDecrement();
	    	}
			// Removes the one draw request this frame used.
			addDrawRequests(-1);
	    	return true;
	    }
	    return false;
	}
	
	@Override
	protected final void onGlInit() {
		String copyVertex = "" +
		"attribute vec4 a_position;\n" +
		"attribute vec2 a_texcoord;\n" +
		"varying vec2 v_texcoord;\n" +
		"void main() {\n" +
		"  gl_Position = a_position;\n" +
		"  v_texcoord = a_texcoord;\n" +
		"}\n";
		
		String copyFragment = "" +
		"precision mediump float;\n" +
		"uniform sampler2D tex_sampler;\n" +
		"varying vec2 v_texcoord;\n" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
		"}\n";
		
		// Nine taps along dir, spaced radius apart and weighted symmetrically; the weights add up
		// to 1, so overall brightness is kept. The output alpha is forced to 1.
		String blurFragment = "" +
	    "precision mediump float;\n" + 
	    "uniform sampler2D u_texture;\n" + 
	    "varying vec2 v_texcoord;\n" + 
	    "uniform float radius;\n" + 
	    "uniform vec2 dir;\n" +
	    "void main() {\n" +
	        "\tvec4 sum = vec4(0.0);\n" +
	        "\tvec2 tc = v_texcoord;\n" +
	        "\tfloat blur = radius; \n" +
	        "\tfloat hstep = dir.x;\n" +
	        "\tfloat vstep = dir.y;\n" +
	        "\tsum += texture2D(u_texture, vec2(tc.x - 4.0*blur*hstep, tc.y - 4.0*blur*vstep)) * 0.0162162162;\n" +
	        "\tsum += texture2D(u_texture, vec2(tc.x - 3.0*blur*hstep, tc.y - 3.0*blur*vstep)) * 0.0540540541;\n" +
	        "\tsum += texture2D(u_texture, vec2(tc.x - 2.0*blur*hstep, tc.y - 2.0*blur*vstep)) * 0.1216216216;\n" +
	        "\tsum += texture2D(u_texture, vec2(tc.x - 1.0*blur*hstep, tc.y - 1.0*blur*vstep)) * 0.1945945946;\n" +
	
	        "\tsum += texture2D(u_texture, vec2(tc.x, tc.y)) * 0.2270270270;\n" +
	
	        "\tsum += texture2D(u_texture, vec2(tc.x + 1.0*blur*hstep, tc.y + 1.0*blur*vstep)) * 0.1945945946;\n" +
	        "\tsum += texture2D(u_texture, vec2(tc.x + 2.0*blur*hstep, tc.y + 2.0*blur*vstep)) * 0.1216216216;\n" +
	        "\tsum += texture2D(u_texture, vec2(tc.x + 3.0*blur*hstep, tc.y + 3.0*blur*vstep)) * 0.0540540541;\n" +
	        "\tsum += texture2D(u_texture, vec2(tc.x + 4.0*blur*hstep, tc.y + 4.0*blur*vstep)) * 0.0162162162;\n" +
	        "\tgl_FragColor = vec4(sum.rgb, 1.0);\n" +
	    "}";
		copyProgram = ShaderHelper.createProgram(copyVertex, copyFragment);
		// Both programs share the pass-through vertex shader; only the fragment stage differs.
		blurProgram = ShaderHelper.createProgram(copyVertex, blurFragment);
		copyTextureLocation = GLES20.glGetUniformLocation(copyProgram, "tex_sampler");
		copyTexCoordLocation = GLES20.glGetAttribLocation(copyProgram, "a_texcoord");
		copyPositionLocation = GLES20.glGetAttribLocation(copyProgram, "a_position");
		blurDirectionLocation = GLES20.glGetUniformLocation(blurProgram, "dir");
		blurRadiusLocation = GLES20.glGetUniformLocation(blurProgram, "radius");
		blurTextureLocation = GLES20.glGetUniformLocation(blurProgram, "u_texture");
		blurTexCoordLocation = GLES20.glGetAttribLocation(blurProgram, "a_texcoord");
		blurPositionLocation = GLES20.glGetAttribLocation(blurProgram, "a_position");
		
	    // Prepare the vertex/coordinate buffers to draw a rectangle
    	textureCoordBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.length*Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
	    textureCoordBuffer.put(TEXTURE_COORDS).position(0);
	    vertexCoordBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length*Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
	    vertexCoordBuffer.put(VERTEX_COORDS).position(0);
	    
	    // Needs the GL context current on this thread, which GlRenderThread.run sets up before
	    // calling onGlInit.
	    effectContext = EffectContext.createWithCurrentGlContext();
	    effectParams = new ConcurrentHashMap<String, FloatStore>();
	    framebuffers = new int[1];
	    textures = new int[3];
	    blurRadius = 0.0f;
	    // Only names are generated here; renderPass allocates texture storage when it first writes
	    // to a texture.
	    GLES20.glGenFramebuffers(1, framebuffers, 0);
	    GLES20.glGenTextures(3, textures, 0);
	}

	@Override
	protected final void onGlRelease() {
		// Release
    	GLES20.glDeleteProgram(copyProgram);
    	GLES20.glDeleteProgram(blurProgram);
    	// Released while the GL context is still current, since the base class tears down EGL only
    	// after this returns.
    	effectContext.release();
    	GLES20.glDeleteTextures(3, textures, 0);
    	GLES20.glDeleteFramebuffers(1, framebuffers, 0);
	}

	/**
	 * Each call adds exactly one draw request, whether or not any capture is asked for.
	 */
	public final void requestCapture(boolean bodyCaptureRequest, boolean layerCaptureRequest) {
		super.addDrawRequests(1); // request drawing of a frame
		if (bodyCaptureRequest) {
			pendingCaptures.addAndGet(1);
		}
		if (layerCaptureRequest) {
			pendingLayerCaptures.addAndGet(1);
		}
	}

	private Bitmap cropAndBlur(Bitmap full, int w, int h, int x, int y) {
		// Clamps the crop to the bitmap. Example: width 720, x 0, w 800 gives diff 80 and w 720.
		// If x + w equals the width, diff is 0 and nothing changes.
		if (x + w >= full.getWidth()) {
			int diff = Math.abs(x + w - full.getWidth());
			if (full.getWidth() <= 0)
				x = x - diff;
			else
				w = w - diff;
		}
		// Example: height 1100, y 1000, h 200 gives diff 100 and h 100; with y 1200 and h 100,
		// diff is 200 and y moves to 1000.
		if (y + h >= full.getHeight()) {
			int diff = Math.abs(y + h - full.getHeight());
			if (y >= full.getHeight())
				y = y - diff;
			else
				h = h - diff;
		}
		if (y < 0) {
			// Outside the boundary
			y = 0;
		}
		// Keeps at least one row, since createBitmap rejects a height of zero or less.
		if (h <= 0) {
			h = 1;
		}
		// Cropping
		Bitmap region = Bitmap.createBitmap(full, x, y, w, h);
		// Blurring
		BlurFilter.blurInPlace(region, resources.getDimensionPixelSize(R.dimen.blur_radius), 0);
		// The crop was blurred in place by BlurFilter.blurInPlace using the blur_radius dimension
		// in pixels.
		return region;
	}
}
