/*
 * Shows the show's photo feed as a grid page and provides static helpers that
 * PhotosGridViewFragment also uses. update starts a LoadPhotosTask, which fetches the URL list off
 * the UI thread through loadPhotoUrls and hands it to the PhotoAdapter on the UI thread. Uploads
 * run in their own background task and report back to FMPanesActivity.onActivityResult, with the
 * upload code in place of the request code. updatePictures reloads the page shown last, which it
 * finds through a static weak reference that onShow sets. initView must run before update does
 * anything, because it creates the adapter.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page showing the show's photo feed as a grid. The feed comes from the show server
 * (GET {base}/{abbr}/photos, a JSON array of {"url"}), without the photos the user flagged. The
 * add-photo button picks or takes a picture (1007, 1008); the host passes the result to
 * onChoosePicture / onTakePicture, which upload it (multipart POST {base}/{abbr}/photos/upload)
 * and report the outcome as request code 1009. A tap opens a photo, a long press flags it.
 * PhotosGridViewFragment shows the same feed as a screen of its own through the helpers here.
 */
public class SocialPictures extends Page implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Caption context passed to localizeString, so a key such as "Flag" is looked up first as
	 * "Photos.Flag" and then as "Flag".
	 */
	private static final String CAPTION_CONTEXT = "Photos";
	/**
	 * Width in pixels above which an upload is passed to Utils.scaleImage with this width. A
	 * picture 3000 pixels wide is scaled; one 1024 pixels wide is sent as it is.
	 */
	private static final float MAX_UPLOAD_WIDTH = 1024;

	/** The page last shown, refreshed by updatePictures after an upload. */
	private static WeakReference<SocialPictures> sShownPage;

	/**
	 * Shown in the action bar by onShow.
	 */
	protected String title;
	/**
	 * Created in initView and null until then, so an earlier update does nothing.
	 */
	private PhotoAdapter adapter;

	public SocialPictures(ParentController parent, String title) {
		super(parent);
		// A null or empty title falls back to the localized "Photos".
		if (title != null && title.length() > 0) {
			this.title = title;
		} else {
			this.title = SyncEngine.localizeString(getContext(), "Photos", "Photos", CAPTION_CONTEXT);
		}
	}

	@Override
	protected View initView(Context ctx) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.photos_grid_view_fragment, null);
		GridView grid = (GridView) view.findViewById(R.id.photosGrid);
		// A new adapter is made each time the view is built. Tasks started earlier keep the
		// adapter they were given.
		adapter = new PhotoAdapter(ctx);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void update() {
		if (adapter != null) {
			// Each call starts another task. Overlapping loads each call setUrls when they finish,
			// so the last one to finish decides what the grid shows.
			new LoadPhotosTask(getContext(), adapter).execute();
		}
	}

	@Override
	public void onShow() {
		// Recorded first so that updatePictures can reach this page. The weak reference lets the
		// page be collected once nothing else holds it.
		sShownPage = new WeakReference<SocialPictures>(this);
		if (mParentController != null) {
			mParentController.updateActionBar(title);
		}
		// Time on the page is tracked under "Photos" until onHide calls stopTiming.
		setTimedAction("Photos");
		startTiming();
	}

	@Override
	public void onHide() {
		stopTiming();
	}

	@Override
	protected List<View> populateMenuItems() {
		List<View> menuItems = new ArrayList<View>();
		ImageView addPhoto = new ImageView(getContext());
		addPhoto.setClickable(true);
		addPhoto.setImageDrawable(Utils.getActionBarDrawable(getContext(), R.drawable.share));
		addPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddPhotoMenu(mParentController.getActivity(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						// Index 0 is "Take Picture" and 1 is "Choose Picture", in the order
						// showAddPhotoMenu builds them. Any other index is treated as choosing.
						if (index == 0) {
							mParentController.launchActivityForResult(takePictureIntent(), FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_TAKE_PICTURE);
						} else {
							mParentController.launchActivityForResult(choosePictureIntent(), FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE);
						}
					}
				});
			}
		});
		menuItems.add(addPhoto);
		return menuItems;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item is the photo URL, which photoFragment opens in an
		// InternalBrowserFragment.
		mParentController.launchFragment(photoFragment((String) parent.getAdapter().getItem(position)));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// After the user confirms, the feed reloads. loadPhotoUrls now skips the flagged URL, so
		// the photo leaves the grid.
		confirmFlagPhoto(getContext(), (String) parent.getAdapter().getItem(position), new Runnable() {
			@Override
			public void run() {
				update();
			}
		});
		// Returning true consumes the long press, so it is not also handled as a tap.
		return true;
	}

	/** Result 1007: upload the chosen picture. */
	public static void onChoosePicture(Context ctx, Uri uri) {
		// Both picture results report their outcome under SOCIAL_PHOTO_UPLOAD, not under the code
		// that started the picker.
		uploadPicture(ctx, uri, FMPanesActivity.RequestCodes.SOCIAL_PHOTO_UPLOAD);
	}

	/** Result 1008: upload the picture taken. */
	public static void onTakePicture(Context ctx, Uri uri) {
		uploadPicture(ctx, uri, FMPanesActivity.RequestCodes.SOCIAL_PHOTO_UPLOAD);
	}

	/** Reloads the feed of the page last shown, after a successful upload. */
	public static void updatePictures(Context ctx) {
		// Null when no page has been shown yet or the last one was collected. In that case nothing
		// reloads.
		SocialPictures page = sShownPage != null ? sShownPage.get() : null;
		if (page != null) {
			page.update();
		}
	}

	static Intent choosePictureIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	static Intent takePictureIntent() {
		// No EXTRA_OUTPUT is given. uploadPicture does nothing when the result carries no URI.
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	}

	/** Index 0 takes a picture, 1 chooses one. */
	static void showAddPhotoMenu(Activity activity, DialogInterface.OnClickListener listener) {
		// The order of the options fixes the index that the listener receives.
		List<String> options = new ArrayList<String>(2);
		options.add(SyncEngine.localizeString(activity, "Take Picture"));
		options.add(SyncEngine.localizeString(activity, "Choose Picture"));
		Utils.showMenu(activity, SyncEngine.localizeString(activity, "Add Photo", "Add Photo", CAPTION_CONTEXT), options, listener);
	}

	static TimedFragment photoFragment(String url) {
		InternalBrowserFragment f = new InternalBrowserFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}

	/** Asks before flagging; a flagged photo is no longer shown on this device. */
	static void confirmFlagPhoto(final Context ctx, final String url, final Runnable onFlagged) {
		new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, "Flag Photo", "Flag Photo", CAPTION_CONTEXT))
				.setMessage(SyncEngine.localizeString(ctx, "flagPhotoMessage", "Flag this photo as inappropriate? It will no longer be shown.", CAPTION_CONTEXT))
				.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null)
				.setPositiveButton(SyncEngine.localizeString(ctx, "Flag", "Flag", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is stored through UserDatabase, which loadPhotoUrls checks with
						// isPhotoFlagged. The action is also logged with the URL.
						UserDatabase.flagPhoto(ctx, url);
						UserDatabase.logAction(ctx, "Photo Flagged", url);
						// Runs on the UI thread from the dialog click. The page passes its update
						// here.
						onFlagged.run();
					}
				})
				.create().show();
	}

	/**
	 * Blocking. The feed's photo URLs, relative ones resolved against the base URL, without the
	 * flagged ones. Empty when there is no server or no answer.
	 */
	static List<String> loadPhotoUrls(Context ctx) {
		List<String> urls = new ArrayList<String>();
		String base = SyncEngine.getServerUrl(ctx);
		String abbr = SyncEngine.abbreviation(ctx);
		// With no server or no active show the list is empty, which empties the grid.
		if (base == null || abbr == null) {
			return urls;
		}
		// Blocks on the network through SyncEngine.httpGet, so callers must be off the UI thread,
		// as LoadPhotosTask is.
		String text = SyncEngine.httpGet(base + "/" + abbr + "/photos");
		if (text == null) {
			return urls;
		}
		try {
			JSONArray photos = new JSONArray(text);
			for (int i = 0; i < photos.length(); i++) {
				JSONObject photo = photos.optJSONObject(i);
				// Entries that are not objects or have no url are skipped.
				String url = photo != null ? photo.optString("url", null) : null;
				if (url == null || url.length() == 0) {
					continue;
				}
				// A server-relative path gets the base put in front: base X and "/p/1.jpg" give X
				// + "/p/1.jpg".
				if (url.startsWith("/")) {
					url = base + url;
				}
				// The flag check uses the resolved URL. That is the same string the adapter gives
				// to confirmFlagPhoto, so a flagged photo matches here.
				if (!UserDatabase.isPhotoFlagged(ctx, url)) {
					urls.add(url);
				}
			}
		} catch (Exception e) {
			// A malformed answer keeps the URLs collected before the error.
			FMApplication.handleSilentException(e);
		}
		return urls;
	}

	/**
	 * Uploads the picture in the background and reports the outcome to the activity as
	 * resultCode (RESULT_OK or RESULT_CANCELED), which FMPanesActivity routes to the screen that
	 * asked.
	 */
	static void uploadPicture(final Context ctx, final Uri uri, final int resultCode) {
		// A null URI means the picker or camera returned nothing. No task runs and no outcome is
		// reported.
		if (uri == null) {
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				String base = SyncEngine.getServerUrl(ctx);
				String abbr = SyncEngine.abbreviation(ctx);
				// With no server or show, RESULT_CANCELED is reported.
				if (base == null || abbr == null) {
					return false;
				}
				try {
					InputStream in = ctx.getContentResolver().openInputStream(uri);
					Bitmap picture;
					try {
						// The stream is closed even if decoding throws. decodeStream returns null
						// for data it cannot decode as an image.
						picture = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					if (picture == null) {
						return false;
					}
					if (picture.getWidth() > MAX_UPLOAD_WIDTH) {
						picture = Utils.scaleImage(picture, MAX_UPLOAD_WIDTH);
					}
					Map<String, String> fields = new HashMap<String, String>();
					// The user's FMID is sent as a text part. uploadImage sends a missing value as
					// empty.
					fields.put("fmid", SyncEngine.getFmid(ctx));
					HttpResponse response = SyncEngine.uploadImage(ctx, picture, base + "/" + abbr + "/photos/upload", fields);
					// Only status 200 counts as success. Any exception, including a network
					// failure, reports failure instead.
					return response.getStatusLine().getStatusCode() == 200;
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean uploaded) {
				// The outcome reaches the activity only when ctx is an FMPanesActivity. resultCode
				// is passed as the request code, with null data, so the activity routes it like a
				// returned activity result.
				if (ctx instanceof FMPanesActivity) {
					((FMPanesActivity) ctx).onActivityResult(resultCode, uploaded ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
				}
			}
		}.execute();
	}

	/**
	 * Keeps the adapter it was built with, so its result goes to that adapter even if the page has
	 * made a new one since.
	 */
	static class LoadPhotosTask extends AsyncTask<Void, Void, List<String>> {
		private final Context ctx;
		private final PhotoAdapter adapter;

		LoadPhotosTask(Context ctx, PhotoAdapter adapter) {
			this.ctx = ctx;
			this.adapter = adapter;
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			return loadPhotoUrls(ctx);
		}

		@Override
		protected void onPostExecute(List<String> urls) {
			// Runs on the UI thread, where the grid may be notified. loadPhotoUrls never returns
			// null, so getCount always has a list.
			adapter.setUrls(urls);
		}
	}

	/** Square thumbnails of the photo URLs; getItem gives the URL. */
	static class PhotoAdapter extends BaseAdapter {
		private final Context ctx;
		private final ImageLoader imageLoader;
		private final int size;
		/**
		 * Starts empty, so the grid shows nothing until the first load.
		 */
		private List<String> urls = new ArrayList<String>();

		PhotoAdapter(Context ctx) {
			this.ctx = ctx;
			// ImageLoader is a process-wide singleton. The first adapter sets it up with
			// SyncEngine's default configuration, and later adapters reuse it.
			imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) {
				imageLoader.init(SyncEngine.getImageLoaderConfig(ctx));
			}
			// Thumbnail height is 110 dp converted by Utils.dpToPx; at a density of 3 that is 330
			// px.
			size = Utils.dpToPx(ctx, 110);
		}

		void setUrls(List<String> urls) {
			// Keeps the caller's list itself and redraws the grid.
			this.urls = urls;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object getItem(int position) {
			return urls.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The grid's recycled cell is reused. A new ImageView is built only when there is
			// none.
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(ctx);
				// The width fills the column and the height is fixed to size. CENTER_CROP crops
				// the image to fill the cell instead of letterboxing it.
				image.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, size));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Loads the image asynchronously into the cell with the shared list display options.
			imageLoader.displayImage(urls.get(position), image, ListUtils.getListDisplayImageOptions());
			return image;
		}
	}
}
