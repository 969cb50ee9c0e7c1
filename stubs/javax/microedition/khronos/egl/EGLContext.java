/*
 * Stand-in for Android's GL host, on the test class path only: Android's EGL calls natives that
 * don't run under Robolectric. Its EGL10 succeeds at every call and draws nothing.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "eglGetDisplay":
					return new EGLDisplay() {};
				// Gives one config and a count of 1 whatever the attributes, where Android's gives
				// only matching configs.
				case "eglChooseConfig":
					((EGLConfig[]) args[2])[0] = new EGLConfig() {};
					((int[]) args[4])[0] = 1;
					return true;
				case "eglCreateContext":
					return new EGLContextImpl(1);
				case "eglCreateWindowSurface":
					return new EGLSurface() {};
				case "eglGetError":
					return EGL10.EGL_SUCCESS;
				default:
					// Any other boolean call reports true.
					return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
				}
			});

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
