/*
 * Stand-in: replacement for the outside library com.kbeanie.imagechooser (no registry serves it),
 * written from FMPanesActivity's calls. It starts the system gallery (291) or camera (294) and
 * hands the picture back as a file under the app's files, in a folder named by the caller. The
 * camera's small result picture is used; no thumbnails are made.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

	private static final int PICK_PICTURE = 291;
	private static final int CAPTURE_PICTURE = 294;

	private final Activity activity;
	private final int chooserType;
	private final String folderName;
	private ImageChooserListener listener;
	private String filePath;

	public ImageChooserManager(Activity activity, int chooserType, String folderName, boolean shouldCreateThumbnails) {
		this.activity = activity;
		this.chooserType = chooserType;
		this.folderName = folderName;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the gallery or the camera with the chooser type as request code. Returns the file the
	 * picture will be written to.
	 */
	public String choose() throws Exception {
		Intent intent;
		if (chooserType == CAPTURE_PICTURE) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		}
		filePath = newFile().getAbsolutePath();
		activity.startActivityForResult(intent, chooserType);
		return filePath;
	}

	/**
	 * Takes the file path choose() returned, for a manager built again after the activity was
	 * recreated.
	 */
	public void reinitialize(String path) {
		filePath = path;
	}

	/**
	 * Writes the result of the picker to the file and tells the listener.
	 */
	public void submit(int requestCode, Intent data) {
		if (listener == null) {
			return;
		}
		try {
			if (filePath == null) {
				filePath = newFile().getAbsolutePath();
			}
			boolean written = false;
			if (requestCode == CAPTURE_PICTURE && data != null && data.getExtras() != null
					&& data.getExtras().get("data") instanceof Bitmap) {
				OutputStream out = new FileOutputStream(filePath);
				try {
					written = ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
			} else if (requestCode == PICK_PICTURE && data != null && data.getData() != null) {
				InputStream in = activity.getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(filePath);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					written = true;
				} finally {
					in.close();
					out.close();
				}
			}
			if (written) {
				listener.onImageChosen(new ChosenImage(filePath));
			} else {
				listener.onError("No picture was returned");
			}
		} catch (Exception e) {
			listener.onError(e.getMessage());
		}
	}

	private File newFile() {
		File base = activity.getExternalFilesDir(null);
		if (base == null) {
			base = activity.getFilesDir();
		}
		File dir = new File(base, folderName != null ? folderName : "images");
		dir.mkdirs();
		return new File(dir, System.currentTimeMillis() + ".jpg");
	}
}
