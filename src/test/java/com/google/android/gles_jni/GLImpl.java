package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * The host's GL context object (comes first on the test class path): the platform's GLImpl loads
 * a native library the JVM does not have, as soon as EGL10's constants are made. Nothing is drawn
 * under Robolectric, so it needs no methods.
 */
public class GLImpl implements GL {
}
