/*
 * Builds GL programs and reports GL errors: createProgram compiles each shader through loadShader,
 * links them and returns 0 on any failure, checkGlError throws on a pending error, and logGlErrors
 * only logs.
 */
package com.quaderia.kwote.util;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links GL programs, and checks the GL error state. Every call needs a current GL
 * context, so it runs on the render thread.
 */
@SuppressWarnings("nls")
public final class ShaderHelper {
	private final static String TAG = "Kwote.GL";

	private ShaderHelper() {
	}

	/**
	 * Compiles both shaders and links them. Returns the program, or 0 when a step fails, whose
	 * info log is then logged.
	 */
	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		// Either shader failing stops before a program is made; its compile log was already
		// written.
		if (vertexShader == 0 || fragmentShader == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		checkGlError("glAttachShader");
		GLES20.glAttachShader(program, fragmentShader);
		checkGlError("glAttachShader");
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// On a failed link the program is deleted, so 0 is the only thing a caller has to test.
		if (linkStatus[0] != GLES20.GL_TRUE) {
			Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	/**
	 * Returns the compiled shader, or 0 after logging its info log and deleting it.
	 */
	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Throws when a GL error is pending after the given operation.
	 */
	public static void checkGlError(String op) {
		// Reads a single error flag.
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * Logs and clears every pending GL error.
	 */
	public static void logGlErrors() {
		int error;
		// GL can hold several error flags at once, each cleared as it is read, so this loops until
		// none is left.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, "glError " + error);
		}
	}
}
