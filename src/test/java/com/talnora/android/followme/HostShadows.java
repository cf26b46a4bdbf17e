package com.talnora.android.followme;

import android.view.View;
import android.widget.ZoomButtonsController;

import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The host's part for the maps, where the JVM lacks what a device has (registered in
 * src/test/resources/robolectric.properties). Nothing is drawn.
 */
public class HostShadows {

	/**
	 * The 3D map's libGDX fragment: there is no libGDX native library for Android here, so the
	 * class loads without it.
	 */
	@Implements(className = "com.badlogic.gdx.backends.android.AndroidFragmentApplication", isInAndroidSdk = false)
	public static class GdxFragment {

		@Implementation
		protected static void __staticInitializer__() {
		}
	}

	/**
	 * The 3D map's libGDX view: there is no OpenGL, so the view is a plain view and no render thread
	 * runs. destroy() waits for that render thread to acknowledge; here it returns at once.
	 */
	@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
	public static class GdxGraphics {

		@Implementation
		protected View createGLSurfaceView(AndroidApplicationBase application, ResolutionStrategy resolutionStrategy) {
			return new View(application.getContext());
		}

		@Implementation
		protected void destroy() {
		}
	}

	/**
	 * The tile map's zoom buttons: Robolectric's controller has no button views, so enabling a
	 * button does nothing.
	 */
	@Implements(ZoomButtonsController.class)
	public static class ZoomButtons extends ShadowZoomButtonsController {

		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}
}
