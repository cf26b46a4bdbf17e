package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * The host's EGL (comes first on the test class path): the JVM has no EGL library, and the
 * platform's EGLImpl needs one as soon as it loads. The map's libGDX view asks EGL for OpenGL ES 2.0
 * before it is made; this EGL finds one configuration and answers the rest with false/null/0.
 * Nothing is drawn, as the view's surface is never created under Robolectric.
 */
public abstract class EGLContext {

	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(), new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
		switch (method.getName()) {
		case "eglGetDisplay":
			return new EGLDisplay() { };
		case "eglChooseConfig":
			((int[]) args[4])[0] = 1;
			return true;
		case "eglInitialize":
		case "eglTerminate":
			return true;
		default:
			return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
		}
	});

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
