package com.quaderia.kwote.util;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Owns an EGL context on its own thread and calls drawFrame about every 35 ms while running is
 * true. All GL work of subclasses happens on this thread.
 */
@SuppressWarnings("nls")
public abstract class GlRenderThread implements Runnable {
	private long lastFpsTime = 0;
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLContext eglContext;
	private EGLSurface eglSurface;
	protected final SurfaceTexture surfaceTexture;
	protected int sourceWidth, sourceHeight;
	public volatile boolean running;
	private int frameCount;
	/**
	 * Outstanding draw requests. drawFrame decides when to consume them.
	 */
	AtomicInteger pendingDraws;

	/**
	 * Creates a new GL renderer and starts its render thread.
	 *
	 * @param st surface texture to draw on
	 * @param w source width
	 * @param h source height
	 */
	public GlRenderThread(SurfaceTexture st, int w, int h) {
		this.surfaceTexture = st;
		this.sourceWidth = w;
		this.sourceHeight = h;
		this.running = true;
		this.pendingDraws = new AtomicInteger(0);
		// The thread starts before any subclass constructor body runs. Subclass fields set there
		// must not be needed by onGlInit.
		new Thread(this).start();
	}

    @Override
    public void run() {
    	this.egl = (EGL10)EGLContext.getEGL();
        this.eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(eglDisplay, version);
        int[] configSpec = new int[]{
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, numConfigs)) {
            throw new IllegalArgumentException("Failed to choose config: " +
            		GLUtils.getEGLErrorString(egl.eglGetError()));
        }
        EGLConfig config = null;
        if (numConfigs[0] > 0) {
            config = configs[0];
        }
        		
        // Client version 2 asks for an OpenGL ES 2 context, matching GLES20 use.
        this.eglContext = egl.eglCreateContext(
                eglDisplay,
                config,
                EGL10.EGL_NO_CONTEXT,
                new int[]{ EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE }
        );
        
        // Renders into the given SurfaceTexture as a window surface.
        this.eglSurface = egl.eglCreateWindowSurface(eglDisplay, config, surfaceTexture, null);
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            int error = egl.eglGetError();
            throw new RuntimeException("GL Error: " + GLUtils.getEGLErrorString(error));
        }
        // Then make the context current
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("GL Make current error: " + 
            		GLUtils.getEGLErrorString(egl.eglGetError()));
        }

        onGlInit();
        Log.d("Kwote.GL", "OpenGL init OK.");

        // Loop budget of 35 ms, about 28 iterations per second. Slower iterations run back to
        // back.
        final long frameLengthMs = 35; 
        
        while (running) {
        	long originalTime = System.currentTimeMillis();
        	if (lastFpsTime == 0) {
        		lastFpsTime = System.currentTimeMillis();
        	}
        	this.frameCount++;
        	// Counts loop iterations, including idle ones, not drawn frames.
        	if (System.currentTimeMillis() - lastFpsTime > 1000) {
        		Log.d("Kwote.GL", "FPS: "+frameCount);
        		lastFpsTime = System.currentTimeMillis();
        		frameCount = 0;
        	}
            // Buffers are swapped only when drawFrame reports a draw, so idle loops leave the
            // surface unchanged.
            if (drawFrame()) {
                // Draw performed. Flipping buffers
                egl.eglSwapBuffers(eglDisplay, eglSurface);
            }
        	long diff = frameLengthMs - (System.currentTimeMillis()-originalTime);
			if (diff > 0) {
				try {
					Thread.sleep(diff);
				} catch (InterruptedException e) {
					// Ignored
				}
			}
        }
        // Runs while the context is still current, so GL objects can be deleted before EGL
        // teardown.
        onGlRelease();

        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
        Log.d("Kwote.GL", "OpenGL deinit OK.");
    }

    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	running = false;
    }

    /**
     * Add requests for drawing a frame.
     */
    protected final void addDrawRequests(int requests) {
    	this.pendingDraws.addAndGet(requests);
    }

    /**
     * Called on each loop of the GL render thread to draw a frame.
     * Must be entirely overrided by clients.
     * @return true if a frame was drawn, false on idle.
     */
    protected abstract boolean drawFrame();

    /**
     * Called when the GL system inits.
     * Must be entirely overrided by clients.
     */
    protected abstract void onGlInit();
    
    /**
     * Called when the GL system is going to be destroyed.
     * Must be entirely overrided by clients.
     */
    protected abstract void onGlRelease();
}
