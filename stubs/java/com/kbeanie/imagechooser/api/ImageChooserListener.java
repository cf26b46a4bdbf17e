/*
 * Stand-in: replacement for the outside library com.kbeanie.imagechooser (no registry serves it),
 * written from the app's calls. See ImageChooserManager.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
