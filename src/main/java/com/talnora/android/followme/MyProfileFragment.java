/*
 * Builds the form once from STATIC_FIELDS and keeps each EditText in fieldViews under its field
 * name, so importContact() and save() can reach fields by name. The static helpers read the same
 * "FM_Profile" preferences without a screen, so other code can check whether the profile is
 * complete or published. The picture and contact pickers are started on the activity, and their
 * results come back through onActivityResult. save() writes nothing until the required fields are
 * non-blank. A newly chosen picture is written to disk at once, but its path reaches preferences
 * only through save().
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile form over the show's "FM_Profile" preferences: the static fields, the
 * picture (FM_Profile_Picture, a local file), and whether the profile is published to the people
 * list. Saving also copies the fields to the app-wide profile, marks the profile dirty and starts
 * the upload. Opened for a treasure hunt ("treasureHunt", "hunt", "code"), it enters the pending
 * hunt code after saving. The picture (1001) and a contact to import (1002) come back through
 * FMPanesActivity, which finds this screen by its tag.
 * Stand-in: importing from Facebook or LinkedIn (1003, 1004) needs their sign-in and does nothing.
 */
public class MyProfileFragment extends TimedFragment {
	/**
	 * Also set as fragmentTag in the constructor, which is the tag the activity uses to find this
	 * screen for picker results.
	 */
	public static final String TAG = "MyProfileFragment";
	private static final String CAPTION_CONTEXT = "Profile";
	private static final String PUBLISHED_KEY = "publish_profile";
	private static final String PICTURE_KEY = "FM_Profile_Picture";

	/** Name, caption and type of each static field, in form order. */
	private static final String[][] STATIC_FIELDS = {
		{ "first_name", "First Name", "text" },
		{ "last_name", "Last Name", "text" },
		{ "email", "Email", "email" },
		{ "title", "Title", "text" },
		{ "company", "Company", "text" },
		{ "phone", "Phone", "phone" },
		{ "twitter_profile", "Twitter", "text" },
		{ "facebook_profile", "Facebook", "text" },
		{ "linkedin_profile", "LinkedIn", "text" },
	};
	/**
	 * Checked against the on-screen text by save() and against stored preferences by the
	 * one-argument profileFilledOut(); in both, a whitespace-only value counts as empty.
	 */
	private static final String[] REQUIRED_FIELDS = { "first_name", "last_name", "email" };

	/**
	 * A LinkedHashMap, so save() writes the fields in STATIC_FIELDS order; importContact() and
	 * save() look fields up here by name, so both need onActivityCreated to have filled it first.
	 */
	private final Map<String, EditText> fieldViews = new LinkedHashMap<String, EditText>();
	private CheckBox publish;
	private ImageView picture;
	/**
	 * Starts from the stored preference (null when none was saved) and is replaced by
	 * storePicture() only after the new file has been written.
	 */
	private String picturePath;

	public MyProfileFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	private static SharedPreferences profilePrefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
	}

	/** First name, last name and email are filled in. */
	public static boolean profileFilledOut(Context ctx) {
		// Maps each required name to true and delegates to the general check.
		HashMap<String, Boolean> required = new HashMap<String, Boolean>();
		for (String name : REQUIRED_FIELDS) {
			required.put(name, true);
		}
		return profileFilledOut(ctx, required);
	}

	/** Every field mapped to true is filled in. */
	public static boolean profileFilledOut(Context ctx, HashMap<String, Boolean> requiredFields) {
		SharedPreferences prefs = profilePrefs(ctx);
		for (Map.Entry<String, Boolean> field : requiredFields.entrySet()) {
			// Entries mapped to false or null are skipped, and a missing key reads as "", so it
			// counts as unfilled; for example {email: true, phone: false} with a blank email
			// returns false, whatever phone holds.
			if (Boolean.TRUE.equals(field.getValue()) && prefs.getString(field.getKey(), "").trim().length() == 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean isProfilePublished(Context ctx) {
		return profilePrefs(ctx).getBoolean(PUBLISHED_KEY, false);
	}

	/**
	 * {"name", "caption" (localized), "type"} of a static field, or null for any other name.
	 */
	public static JSONObject getProfileField(Context ctx, String name) {
		// Linear search by name; the caption is localized in the "Profile" context with the
		// English caption as its fallback.
		for (String[] field : STATIC_FIELDS) {
			if (field[0].equals(name)) {
				try {
					JSONObject json = new JSONObject();
					json.put("name", field[0]);
					json.put("caption", SyncEngine.localizeString(ctx, field[1], field[1], CAPTION_CONTEXT));
					json.put("type", field[2]);
					return json;
				} catch (JSONException e) {
					FMApplication.handleSilentException(e);
				}
			}
		}
		return null;
	}

	public static List<String> getStaticFieldNames() {
		List<String> names = new ArrayList<String>();
		for (String[] field : STATIC_FIELDS) {
			names.add(field[0]);
		}
		return names;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.my_profile_fragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("My Profile");
		setActionBarTitle(SyncEngine.localizeString(activity, "My Profile", "My Profile", CAPTION_CONTEXT));
		SharedPreferences prefs = profilePrefs(activity);

		LinearLayout fields = (LinearLayout) findViewById(R.id.profileFields);
		for (String[] field : STATIC_FIELDS) {
			TextView label = new TextView(activity);
			label.setText(SyncEngine.localizeString(activity, field[1], field[1], CAPTION_CONTEXT));
			label.setTextColor(0xFF222222);
			EditText edit = new EditText(activity);
			// The type column picks the keyboard: email address, phone digits, or capitalized
			// words for every other field.
			if ("email".equals(field[2])) {
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if ("phone".equals(field[2])) {
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
			} else {
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			}
			// A field with no stored value starts blank.
			edit.setText(prefs.getString(field[0], ""));
			fields.addView(label);
			fields.addView(edit);
			fieldViews.put(field[0], edit);
		}

		publish = (CheckBox) findViewById(R.id.publishProfile);
		publish.setText(SyncEngine.localizeString(activity, "Publish my %%Profile%% to %%People%% list", "Publish my %%Profile%% to %%People%% list", CAPTION_CONTEXT));
		publish.setChecked(prefs.getBoolean(PUBLISHED_KEY, false));
		// The box is filled from preferences even when hidden, so save() writes the stored value
		// back unchanged when the feature is off.
		publish.setVisibility(SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false) ? View.VISIBLE : View.GONE);

		picture = (ImageView) findViewById(R.id.profilePicture);
		// showPicture() falls back to the placeholder when this is null.
		picturePath = prefs.getString(PICTURE_KEY, null);
		showPicture();

		Button choosePicture = (Button) findViewById(R.id.choosePicture);
		choosePicture.setText(SyncEngine.localizeString(activity, "Profile Picture", "Profile Picture", CAPTION_CONTEXT));
		choosePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// Started on the activity so that FMPanesActivity gets the plain request code.
				activity.startActivityForResult(intent, FMPanesActivity.RequestCodes.PICTURE);
			}
		});

		Button importContact = (Button) findViewById(R.id.importContact);
		importContact.setText(SyncEngine.localizeString(activity, "Import from Contacts", "Import from Contacts", CAPTION_CONTEXT));
		importContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picks from the email data rows, so the returned Uri is one email row, which
				// importContact() queries for the display name and address.
				activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI), FMPanesActivity.RequestCodes.PICK_CONTACT);
			}
		});

		Button save = (Button) findViewById(R.id.saveProfile);
		save.setText(SyncEngine.localizeString(activity, "Save", "Save", CAPTION_CONTEXT));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void showPicture() {
		// decodeFile gives null for a missing or unreadable file, so a deleted picture file also
		// shows the placeholder.
		Bitmap bitmap = picturePath != null ? BitmapFactory.decodeFile(picturePath) : null;
		if (bitmap != null) {
			picture.setImageBitmap(bitmap);
		} else {
			picture.setImageResource(R.drawable.nopicture2);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and results without a data Uri are ignored; request codes other than the
		// two handled here pass through untouched.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		if (requestCode == FMPanesActivity.RequestCodes.PICTURE) {
			storePicture(data.getData());
		} else if (requestCode == FMPanesActivity.RequestCodes.PICK_CONTACT) {
			importContact(data.getData());
		}
	}

	/**
	 * Keeps a copy of the chosen picture, at most 512 pixels wide, in the show's files.
	 */
	private void storePicture(Uri uri) {
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bitmap == null) {
				return;
			}
			// Only wider images are scaled; narrower ones are saved at their own size.
			if (bitmap.getWidth() > 512) {
				bitmap = Utils.scaleImage(bitmap, 512);
			}
			// The same file name is used on every pick, so each new picture replaces the previous
			// file, written as JPEG at quality 90.
			File file = new File(ShellUtils.getFilesDir(activity), "profile_picture.jpg");
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			picturePath = file.getAbsolutePath();
			showPicture();
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Error Choosing Image"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fills the name and email from the chosen contact email.
	 */
	private void importContact(Uri uri) {
		Cursor c = null;
		try {
			c = activity.getContentResolver().query(uri, new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null);
			if (c != null && c.moveToFirst()) {
				String name = c.getString(0);
				if (name != null && name.trim().length() > 0) {
					// Splits at the first run of whitespace: "Mary Ann Smith" gives first name
					// "Mary" and last name "Ann Smith"; a one-word name clears the last name.
					String[] parts = name.trim().split("\\s+", 2);
					fieldViews.get("first_name").setText(parts[0]);
					fieldViews.get("last_name").setText(parts.length > 1 ? parts[1] : "");
				}
				// A null address leaves the email field as it was.
				if (c.getString(1) != null) {
					fieldViews.get("email").setText(c.getString(1));
				}
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void save() {
		for (String name : REQUIRED_FIELDS) {
			// Checks the on-screen text in REQUIRED_FIELDS order and stops at the first blank,
			// before any preference is touched.
			if (fieldViews.get(name).getText().toString().trim().length() == 0) {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "profileRequiredFields", "Please enter your first name, last name and email.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
				return;
			}
		}

		// The app-wide profile is what a newly installed show starts from.
		SharedPreferences.Editor show = profilePrefs(activity).edit();
		// The field values and picture path go to both stores; the published flag and the dirty
		// mark go only to the show's store.
		SharedPreferences.Editor shared = ShellUtils.getAppPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, EditText> field : fieldViews.entrySet()) {
			String value = field.getValue().getText().toString().trim();
			show.putString(field.getKey(), value);
			shared.putString(field.getKey(), value);
		}
		// With no picture chosen, any stored picture entries are left as they are.
		if (picturePath != null) {
			show.putString(PICTURE_KEY, picturePath);
			shared.putString(PICTURE_KEY, picturePath);
		}
		show.putBoolean(PUBLISHED_KEY, publish.isChecked());
		show.putBoolean("profile_dirty", true);
		// commit() writes synchronously, so both stores hold the new values before
		// SyncEngine.userInfoUpdated runs.
		show.commit();
		shared.commit();

		UserDatabase.logAction(activity, "Profile saved");
		SyncEngine.userInfoUpdated(activity);
		hideKeyboard();

		Bundle args = getArguments();
		// The hunt path needs both the treasureHunt flag and a code; the hunt id is passed along
		// only when present.
		if (args != null && args.getBoolean("treasureHunt", false) && args.getString("code") != null) {
			// Back on the screen below, the pending hunt code is entered again.
			final Activity a = activity;
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("code", args.getString("code"));
			if (args.getString("hunt") != null) {
				params.put("hunt", args.getString("hunt"));
			}
			popLastFragmentSync(new PanesActivity.PopFragmentListener() {
				@Override
				public void popFragmentComplete() {
					// Runs only once the pop has finished, so the code is handled against
					// whichever fragment is active after the pop.
					TreasureHuntFragment.handleHuntCode(a, ((PanesActivity) a).getActiveFragment(), params);
				}
			});
		} else {
			popLastFragment();
		}
	}
}
