/*
 * Shows the photos in a GridView backed by SocialPictures.PhotoAdapter. reload fills the adapter
 * with LoadPhotosTask; it runs on creation, after a photo is flagged and after a successful
 * upload. A tap opens the photo's own fragment after this one, and a long press asks whether to
 * flag the photo. The action-bar button starts taking or choosing a picture, and onActivityResult
 * turns a returned picture into an upload and reports the upload's outcome with a toast and a
 * logged action.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.iabevents.R;

import java.util.List;

/**
 * The show's photo feed as a screen of its own (the SocialPictures feed). The add-photo button
 * picks (1101) or takes (1103) a picture through the activity, whose results FMPanesActivity
 * passes back here by the tag "photosGridViewFragment"; the upload reports back as 1102.
 */
public class PhotosGridViewFragment extends TimedFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public static final String TAG = "photosGridViewFragment";
	private static final String CAPTION_CONTEXT = "Photos";

	/**
	 * Created in onActivityCreated; reload and the click handlers read items from it.
	 */
	private SocialPictures.PhotoAdapter adapter;

	public PhotosGridViewFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.photos_grid_view_fragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Photos");
		setActionBarTitle(SyncEngine.localizeString(activity, "Photos", "Photos", CAPTION_CONTEXT));

		GridView grid = (GridView) findViewById(R.id.photosGrid);
		adapter = new SocialPictures.PhotoAdapter(activity);
		grid.setAdapter(adapter);
		// The empty view shows the localized "No photos yet." while the adapter has no items.
		grid.setEmptyView(findViewById(android.R.id.empty));
		((TextView) findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(activity, "No photos yet.", "No photos yet.", CAPTION_CONTEXT));
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
		reload();
	}

	private void reload() {
		// Each call starts a new task that loads the photos into the same adapter.
		new SocialPictures.LoadPhotosTask(activity, adapter).execute();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		ImageView addPhoto = new ImageView(activity);
		addPhoto.setClickable(true);
		addPhoto.setImageDrawable(getActionBarDrawable(R.drawable.share));
		addPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SocialPictures.showAddPhotoMenu(activity, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						// Started on the activity so that the plain request code reaches
						// FMPanesActivity.onActivityResult.
						if (index == 0) {
							activity.startActivityForResult(SocialPictures.takePictureIntent(), FMPanesActivity.RequestCodes.PHOTOS_TAKE_PICTURE);
						} else {
							activity.startActivityForResult(SocialPictures.choosePictureIntent(), FMPanesActivity.RequestCodes.PHOTOS_CHOOSE_PICTURE);
						}
					}
				});
			}
		});
		menuItems.add(addPhoto);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid item is a String that SocialPictures.photoFragment turns into the photo's
		// screen.
		addFragment(this, SocialPictures.photoFragment((String) adapter.getItem(position)));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		SocialPictures.confirmFlagPhoto(activity, (String) adapter.getItem(position), new Runnable() {
			@Override
			public void run() {
				// The grid reloads once the flag completes, so it shows the updated feed.
				reload();
			}
		});
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picture result needs RESULT_OK and non-null data; a cancelled pick or shot does
		// nothing.
		if ((requestCode == FMPanesActivity.RequestCodes.PHOTOS_CHOOSE_PICTURE || requestCode == FMPanesActivity.RequestCodes.PHOTOS_TAKE_PICTURE)
				&& resultCode == Activity.RESULT_OK && data != null) {
			// The picked image's Uri is uploaded, and the upload reports back with
			// PHOTOS_UPLOAD_PICTURE, which the next branch handles.
			SocialPictures.uploadPicture(activity, data.getData(), FMPanesActivity.RequestCodes.PHOTOS_UPLOAD_PICTURE);
		} else if (requestCode == FMPanesActivity.RequestCodes.PHOTOS_UPLOAD_PICTURE) {
			// Success shows a short toast, logs the action and reloads the grid; failure shows a
			// long toast and logs it, with no reload.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "Your picture has been uploaded."), Toast.LENGTH_SHORT).show();
				UserDatabase.logAction(activity, "Photo Upload Successful", "Photos");
				reload();
			} else {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "There was an error uploading this picture. Please try again later."), Toast.LENGTH_LONG).show();
				UserDatabase.logAction(activity, "Photo Upload Failed", "Photos");
			}
		}
	}
}
