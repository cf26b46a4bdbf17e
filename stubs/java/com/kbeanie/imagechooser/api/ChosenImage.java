/*
 * Stand-in: replacement for the outside library com.kbeanie.imagechooser (no registry serves it),
 * written from the app's calls. See ImageChooserManager.
 */
package com.kbeanie.imagechooser.api;

/**
 * The picked or taken picture. No thumbnail is made, so the thumbnail is the picture itself.
 */
public class ChosenImage {

	private final String filePath;

	public ChosenImage(String filePath) {
		this.filePath = filePath;
	}

	public String getFileThumbnail() {
		return filePath;
	}
}
