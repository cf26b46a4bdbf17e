/*
 * Shows one person's details as an HTML page in a WebView and handles the custom-scheme links that
 * page raises. handlePersonAction turns a server or attendee id into a fragment that carries the
 * person's server id. Once the activity exists, InitializePersonDetailTask loads the person, fills
 * a Template and sidebar off the main thread, and hands the resulting HTML to the WebView. Clicked
 * links come back through overrideUrl, which dispatches to bookmark toggling, contact export, the
 * FriendRequest task or a meeting request. The person and sidebar fields are shared between the
 * task and these handlers, and a local "personUpdated" broadcast refreshes the bookmark button.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
	public static final String TAG = "PersonDetailFragment";
	public static final String CAPTION_CONTEXT = "People";
	/**
	 * Set by InitializePersonDetailTask in the background; the link handlers and updateBookmarkUI
	 * read it afterward.
	 */
	Person person;
	/**
	 * Built in the constructor, registered in onActivityCreated and unregistered in onDestroy.
	 */
	private BroadcastReceiver mMessageReceiver;
	/**
	 * Created during page initialization and null until then, which updateBookmarkUI checks for.
	 */
	private TemplateSidebar sidebar;
	
	/**
	 * Matches the "person" parameter against both the serverId and attendeeId columns, so either
	 * kind of id works. The matching row's serverId is stored as the "id" argument that
	 * InitializePersonDetailTask later loads by. Returns null when no row matches or the query
	 * throws, so callers must handle a null fragment.
	 */
	public static TimedFragment handlePersonAction(Context ctx, HashMap<String, String> parameters) {
		String personId = parameters.get("person");
		PersonDetailFragment pdf = null;
		QueryResults cursor = null;
		try {
			cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM persons WHERE serverId = ? OR attendeeId = ?", new String[] {personId, personId});
	
			if (!cursor.moveToFirst()) {
				pdf = null;
			}
			else {
				pdf = new PersonDetailFragment();
				Bundle args = new Bundle();
				args.putString("id", cursor.getString(0));
				pdf.setArguments(args);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
		
		return pdf;
	}
	
	public PersonDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
		// The receiver reacts only to the "personUpdated" action and re-reads the bookmark state,
		// so the sidebar button follows changes made elsewhere.
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("personUpdated")) {
					updateBookmarkUI();
				}
			}
		};
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Person Detail");
		setURLListener(this);

	    // The receiver is registered before init starts the task, so a broadcast can arrive while
	    // person and sidebar are still null; updateBookmarkUI returns early in that case.
	    LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,new IntentFilter("personUpdated"));
		
		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses the same LocalBroadcastManager instance as the registration, so the receiver is
		// released when the fragment is destroyed.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onLoadFinished(WebView view, String url) {
		// Compares the flag's string form with "false", so the person-template help popup is
		// triggered only when the "friendsAllowPublish" feature is enabled.
		if (String.valueOf(SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)).equals("false")) {
			//no popup message
		}
		else {
			helpManager.trigger("ch_tmpl_person");
		}
	}
	
	private void init() {
		new InitializePersonDetailTask().execute();
	}
	
	@Override
	public boolean overrideUrl(WebView view, String url) {
		// Starts as true, so every link handled here (contacts, friend request, bookmark, blocked
		// meeting request) is reported as consumed. Only mailto links, allowed meeting requests
		// and unknown hosts return the base class's answer.
		boolean response = true;

        Uri data = Uri.parse(url);
        // A mailto URI has no host, so it is recognized by scheme before any getHost comparison.
        if (data.getScheme().equals("mailto")) {
        	response = super.shouldOverrideUrlLoading(view, url);
        }
        else if (data.getHost().equals("addPersonToContacts")) {
			addToContacts();
		}
		else if (data.getHost().equals("friendRequest")) {
			// Friend requests need a filled-out profile. The request also waits for the
			// connectivity check to report a connection, and only then does the task run with the
			// person's attendee id.
			if (MyProfileFragment.profileFilledOut(activity)){
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						new FriendRequest(activity).execute(person.attendeeId);
					}
				});
			}
			else {
				//show popup message
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The negative button only closes the dialog; the positive button opens the
				// profile editor so the user can complete the profile.
				builder.setMessage(SyncEngine.localizeString(activity, "noProfileText", "You must fill our your profile before you can use the friends feature within this application.", CAPTION_CONTEXT))
						.setTitle(SyncEngine.localizeString(activity, "mustFillOutProfileTitle", "Profile Empty", CAPTION_CONTEXT))
						.setCancelable(false)
						.setTitle(SyncEngine.localizeString(activity, "Your Profile", "Your Profile", CAPTION_CONTEXT))
						.setNegativeButton(SyncEngine.localizeString(activity, "Not Now", "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						})
						.setPositiveButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								addFragment(new MyProfileFragment());
							}
						});
				builder.create().show();
			}
		}
		else if (url.startsWith(SyncEngine.urlscheme(activity)+"://toggleBookmark")) {
			toggleBookmark();
		}
		else if (data.getHost().equals("arMeetingEdit")) {
			//handle arbitrary meetings
			if (!MyProfileFragment.profileFilledOut(activity) || !MyProfileFragment.isProfilePublished(activity)){
				//show popup message
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(SyncEngine.localizeString(activity, "To request a meeting, you must either publish your profile, or become friends with the attendee you would like to meet with."))
						.setCancelable(false)
						.setTitle(SyncEngine.localizeString(activity, "Request Meeting"))
						.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Posts the fragment change to the UI thread before opening the
								// profile editor.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addFragment(new MyProfileFragment());
									}
								});
							}
						});
				builder.create().show();
			}
			else {
				response = super.shouldOverrideUrlLoading(view, url);
			}
        }
		else {
			response = super.shouldOverrideUrlLoading(view, url);
		}
		return response;
	}
	
	/**
	 * Persists the toggle first so that updateBookmarkUI reads the new state, then notifies the
	 * panes activity with the same serverId.
	 */
	private void toggleBookmark() {
		UserDatabase.togglePersonBookmark(activity, person.serverId);
		updateBookmarkUI();
		FMPanesActivity.onPersonBookmarkToggled(activity, person.serverId);
	}

	/**
	 * Reads the stored bookmark state rather than tracking it in a field, announces it through
	 * speakText and sets the sidebar's add_favorite button to match. Also runs from the broadcast
	 * receiver.
	 */
	public void updateBookmarkUI() {
		if (person == null || sidebar == null) {
			return;
		}
		boolean isBookmarked = UserDatabase.isPersonBookmarked(activity, person.serverId);
		if (isBookmarked) {
			speakText("Exhibitor Bookmarked");
		}
		else {
			speakText("Exhibitor Unbookmarked");
		}
		
		sidebar.toggleButton("add_favorite", isBookmarked, CAPTION_CONTEXT);
	}
	
	/**
	 * Builds one batch for the contacts provider. The first operation inserts a raw contact with
	 * no account, and each later operation uses a back reference to index 0 so its data row
	 * attaches to that new raw contact's id. Name, phone (as mobile) and email (as work) rows are
	 * added only when those fields are non-null.
	 */
	private void addToContacts() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
			            .withValue(RawContacts.ACCOUNT_TYPE, null)
			            .withValue(RawContacts.ACCOUNT_NAME, null)
			            .build());
		if (person.name != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, person.name)
				.build());
		}

		if (person.phoneNumber != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
			    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
			    .withValue(Phone.NUMBER, person.phoneNumber)
			    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
			    .build());
		}

		if (person.email != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(Email.RAW_CONTACT_ID, 0)
			    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
			    .withValue(Email.DATA, person.email)
			    .withValue(Email.TYPE, Email.TYPE_WORK)
			    .build());
		}

		// The organization row needs both a non-blank company and a non-blank title; with only one
		// of them, no organization data is written.
		if (person.companyName != null && person.companyName.trim().length() > 0 && person.title != null && person.title.trim().length() > 0) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, person.companyName)
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
				.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, person.title)
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
				.build());
		}
		
		// The batch runs as a unit; on failure the exception is reported and the confirmation
		// dialog is not shown.
		try {
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			return;
		}
		
		showConfirmDialog();
	}

	private void showConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The message is the person's name followed by the localized suffix, which defaults to
		// "has been added to your address book".
		builder.setMessage(person.name + " " + SyncEngine.localizeString(activity, "attendeeMessageAdded", "has been added to your address book", CAPTION_CONTEXT))
				.setCancelable(false)
				.setNegativeButton(SyncEngine.localizeString(activity, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setTitle(SyncEngine.localizeString(activity, "Attendee Added", "Attendee Added", CAPTION_CONTEXT));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Sends one friend request over HTTP in the background and shows the outcome in a dialog when
	 * done. responseCode and responseMessage carry the result from doInBackground to
	 * onPostExecute, and attendeeId is kept so a success can be logged against it.
	 */
	private class FriendRequest extends AsyncTask<String, Void, Void> {
		Context ctx;
		int responseCode;
		String responseMessage;
		String attendeeId;
		
		public FriendRequest(Context ctx) {
			super();
			this.ctx = ctx;
		}

		@Override
		protected Void doInBackground(String... params) {
			//Send the current user information before the request
			SyncEngine.sendUserInformation(ctx);
						
			// params[0] must be the target attendee id; overrideUrl passes person.attendeeId.
			attendeeId = params[0];
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			String FMID = prefs.getString("FMID", null);
			URL fmurl;
			HttpURLConnection urlConnection = null;
			BufferedReader in = null;
			try {
				// The request goes to the server URL, then the app abbreviation, then
				// friends/request. It carries the stored FMID as myid and the attendee as theirid.
				fmurl = new URL(SyncEngine.getServerUrl(ctx)+"/"+SyncEngine.abbreviation(ctx)+"/friends/request?myid="+FMID+"&theirid="+attendeeId);
				urlConnection = (HttpURLConnection)fmurl.openConnection();
				// Waits up to 10 seconds to connect and up to 60 seconds for data.
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				
				responseCode = urlConnection.getResponseCode();

				// Only a non-200 reply reads a body, taken from the error stream. Its lines are
				// joined without separators into responseMessage, which onPostExecute shows as the
				// dialog text.
				if (responseCode != 200) {
					StringBuilder sb = new StringBuilder();
				    InputStream is = urlConnection.getErrorStream();
				    in = new BufferedReader( new InputStreamReader(is, "UTF-8"));
				    String line;
				    while ((line = in.readLine()) != null) {
				        sb.append(line);    
				    }
				    responseMessage = sb.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			} finally {
				// Closes the reader and disconnects on every path, including after an exception.
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void voidvar) {
			String dialogText;
			
			// If the request threw, responseCode is still 0, so this falls into the failure branch,
			// which uses a generic message when responseMessage was never set.
			if (responseCode == 200) {
				// A 200 reply is the only success, and it is the only outcome logged as an action.
				dialogText = SyncEngine.localizeString(ctx, "A friend request has been successfully sent.", "A friend request has been successfully sent.", CAPTION_CONTEXT);
                UserDatabase.logAction(ctx, "Friend request sent",attendeeId);
			}
			else if (responseMessage == null) {
				dialogText = SyncEngine.localizeString(ctx, "The friend request could not be sent.", "The friend request could not be sent.", CAPTION_CONTEXT);
			}
			else {
				// The server's error text is passed through localization, with itself as the
				// fallback.
				dialogText = SyncEngine.localizeString(ctx, responseMessage, responseMessage, CAPTION_CONTEXT);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(dialogText)
			       .setTitle(SyncEngine.localizeString(ctx, "Friend Request", "Friend Request", CAPTION_CONTEXT))
			       .setCancelable(false)
			       .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			builder.create().show();
		}
	}
	
	/**
	 * Builds the detail page's HTML in the background and returns it for display. tpl holds the
	 * template being filled. parsedFields collects the localized labels of the name row and of the
	 * rows added through the localizing helpers.
	 */
	private class InitializePersonDetailTask extends AsyncTask<Void, Void, String> {
		Template tpl;
		List<String> parsedFields;
		
		private String htmlText(String text) {
			// Encodes HTML special characters so person data is shown as text; null stays null.
			return text == null ? null : TextUtils.htmlEncode(text);
		}
		
		/**
		 * Looks up the caption configured for a profile field. When the field is unknown or its
		 * caption can't be read, the raw field name, such as "phone", is used as the label.
		 */
		private String getProfileCaption(String fieldname) {
			String caption = fieldname;
			JSONObject field = MyProfileFragment.getProfileField(activity, fieldname);
			if (field != null) {
	  			try {
					caption = field.getString("caption");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return caption;			
		}
		
		/**
		 * Link rows always localize the label and record it in parsedFields, and they HTML-encode
		 * both the shown value and the URL.
		 */
		private void parseLinkTableRow(String label, String value, String url) {
			try {
				String labelTranslated = SyncEngine.localizeString(activity, label, label, CAPTION_CONTEXT);
				tpl.assign("NAME", labelTranslated);
				tpl.assign("VALUE", htmlText(value));
				tpl.assign("BTNURL", htmlText(url));
				parsedFields.add(labelTranslated);
				tpl.parse("main.content.section.item.table.link_table_row");
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
		}
		
		private void parseTableRow(String label, String value) {
			// The default form localizes the label and records it.
			parseTableRow(label, value, true);
		}
		
		/**
		 * With doLocalize false, the label is used as given and not recorded in parsedFields. The
		 * value is inserted unchanged in both forms, so callers must encode it or build it as HTML
		 * themselves.
		 */
		private void parseTableRow(String label, String value, boolean doLocalize) {
			String labelTranslated = label;
			try {
				if (doLocalize) {
					labelTranslated = SyncEngine.localizeString(activity, label, label, CAPTION_CONTEXT);
					parsedFields.add(labelTranslated);
				}	
				
				tpl.assign("NAME", labelTranslated);
				tpl.assign("VALUE", value);
				tpl.parse("main.content.section.item.table.table_row");
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			Bundle args = getArguments();
			// id is the serverId that handlePersonAction put in the arguments.
			String id = args.getString("id");

			setActionBarTitle(SyncEngine.localizeString(activity, "Person", "Person", CAPTION_CONTEXT));
			
			try {
				// If loading throws, an empty string is returned and onPostExecute loads a blank
				// page.
				person = CoreAppsDatabase.getInstance(activity).load(Person.class, "serverId = ?", new String[] {id});
			}
			catch(Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				return "";
			}

			setTimedId(id);
			tpl = FMTemplateTheme.getTemplate(activity, "People", null, id);
			tpl.assign("DETAILTYPE", "person");
			
			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			String fmid = prefs.getString("FMID", "");
			String mds_id = prefs.getString("mds_id", "");
			
			boolean showAddToContacts = false;
			String rosterId = person.attendeeId;
			// isSelf marks the viewer's own record: the person's attendee id equals the stored
			// FMID or mds_id. It hides the add-to-contacts link, the meeting request and the
			// friend button.
			boolean isSelf = rosterId != null && (rosterId.equals(fmid) || rosterId.equals(mds_id));
			try {
				showAddToContacts = SyncEngine.isFeatureEnabled(activity, "attendeesAddToContacts", false) && !isSelf; 
			} catch(Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			try {
				// Sidebar errors are reported and page building continues without the later
				// sidebar settings.
				sidebar = new TemplateSidebar(activity, tpl, "person", webView);
				sidebar.setUrlVariable("SERVERID", id);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
				boolean isBookmarked = UserDatabase.isPersonBookmarked(activity, id);
				if (isBookmarked) {
					// When the person is already bookmarked, the button starts with its toggled
					// title and the "toggled" class, matching what updateBookmarkUI later sets.
					sidebar.addTitleOverride("add_favorite", sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
					sidebar.addClassOverride("add_favorite", "toggled");
				}
				// The add-to-contacts link targets the addPersonToContacts host that overrideUrl
				// handles, and it is shown only when showAddToContacts is true.
				sidebar.setUrlOverride("person_address", SyncEngine.urlscheme(activity)+"://addPersonToContacts");
				sidebar.setVisible("person_address", showAddToContacts);
				if (!isSelf && SyncEngine.isFeatureEnabled(activity, "arbitraryMeetings", true)) {
					// The meeting link targets the arMeetingEdit host checked in overrideUrl and
					// carries the attendee id as a query parameter.
					sidebar.setUrlOverride("request_arbitrary_meeting", "{URLSCHEME}://arMeetingEdit?attendeeId="+person.attendeeId);
				}
				else {
					sidebar.setVisible("request_arbitrary_meeting", false);
				}
				
				sidebar.parse(CAPTION_CONTEXT);
			} catch(Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			tpl.assign("SECTIONCLASS", "header");			
			//Photo
			try {
				// Uses the locally cached image when one exists. Otherwise it shows the remote URL
				// now and starts caching it for later visits.
				if (!(person.pictureUrl== null || person.pictureUrl.isEmpty())) {
					if (ImageCaching.localURLForURL(activity, person.pictureUrl, false) != null)
						tpl.assign("IMAGEURL", ImageCaching.localURLForURL(activity, person.pictureUrl, true).toString());
					else {
						tpl.assign("IMAGEURL", htmlText(person.pictureUrl));
						ImageCaching.cacheURL(activity, person.pictureUrl, null);
					}
					// Inner blocks are parsed before their enclosing block, so parsing "item"
					// emits the image into the current section.
					tpl.parse("main.content.section.item.image");
					tpl.parse("main.content.section.item");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			// Created after the photo, so it records only the labels of the name and detail rows.
			parsedFields = new ArrayList<String>();

			//Name
			try {
				tpl.assign("TEXT", htmlText(person.name));			
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
				parsedFields.add(SyncEngine.localizeString(activity, "Name", "Name", CAPTION_CONTEXT));
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			//Title
			if (person.title != null && person.title.trim().length() > 0) {
				// Title and company rows appear only when non-blank, labelled with their profile
				// captions.
				parseTableRow(getProfileCaption("title"), htmlText(person.title));
			}
			
			//Company
			if (person.companyName != null && person.companyName.trim().length() > 0) {
  				parseTableRow(getProfileCaption("company"), htmlText(person.companyName));
			}
			
			// Custom attributes are shown unless they are among the static profile fields, which
			// have their own rows, or their value is null or empty.
			List<String> staticFields = MyProfileFragment.getStaticFieldNames();
			List<ObjectAttribute> attributes = Utils.getAttributes(activity, "person", id);
			
			//Custom Fields
			for (ObjectAttribute attribute : attributes) {
				if (!staticFields.contains(attribute.name) && attribute.value != null && attribute.value.length() >= 1) {
					String caption;
					String value;
					boolean isMarkup = false;
					try {
						JSONObject field = MyProfileFragment.getProfileField(activity, attribute.name);
						caption = attribute.name;
						value = attribute.value;
						if (field != null) {
							caption = field.getString("caption");
							// Multiselect values drop brackets and double quotes, so
							// ["Red","Blue"] becomes Red,Blue.
							if ("multiselect".equals(field.getString("type"))) {
								value = value.replaceAll("\\[", "").replaceAll("\\]","").replaceAll("\"", "");
							}
							if ("multiline".equals(field.getString("type"))) {
								// Multiline values become HTML markup and are inserted without
								// further encoding; all other values are HTML-encoded.
								value = Utils.convertPlainTextToHtml(activity, value, 2);
								isMarkup = true;
							}
						}
					} catch (JSONException e) {
						// If the field definition lacks a readable "caption" or "type", the raw
						// attribute name and unchanged value are used.
						caption = attribute.name;
						value = attribute.value;
						isMarkup = false;
					}
					// These rows pass doLocalize false, so captions are neither localized nor
					// added to parsedFields.
					parseTableRow(caption, isMarkup ? value : htmlText(value), false);
				}
			}			

			//Phone
			if (person.phoneNumber != null && person.phoneNumber.trim().length() > 0) {
				parseLinkTableRow(getProfileCaption("phone"), person.phoneNumber, "tel://"+person.phoneNumber.replaceAll(" ", ""));
			}

			//Email
			if (person.email != null && person.email.trim().length() > 0) {
				parseLinkTableRow(getProfileCaption("email"), person.email, "mailto:"+person.email);
			}

			//Twitter
			if (person.twitter != null && person.twitter.trim().length() > 0) {
				String twitterLink = person.twitter;
				if (twitterLink.contains("twitter.com/")) {
					if (!twitterLink.startsWith("http://") && !twitterLink.startsWith("https://")) {
						twitterLink = "https://"+twitterLink;
					}
				}
				else {
					twitterLink = "https://twitter.com/"+twitterLink;
				}
				parseLinkTableRow(getProfileCaption("twitter_profile"), person.twitter, twitterLink);
			}

			//Facebook
			if (person.facebook != null && person.facebook.trim().length() > 0) {
				String facebookLink = person.facebook;
				if (!facebookLink.startsWith("http://") && !facebookLink.startsWith("https://")) {
					facebookLink = "http://"+facebookLink;
				}
				parseLinkTableRow(getProfileCaption("facebook_profile"), person.facebook, facebookLink);
			}

			//LinkedIn
			if (person.linkedIn != null && person.linkedIn.trim().length() > 0) {
				String linkedinLink = person.linkedIn;
				if (!linkedinLink.startsWith("http://") && !linkedinLink.startsWith("https://")) {
					linkedinLink = "http://"+linkedinLink;
				}
				parseLinkTableRow(getProfileCaption("linkedin_profile"), person.linkedIn, linkedinLink);
			}			
			
			//Address
			StringBuilder address = new StringBuilder();
			// Each non-blank address part is encoded and joined with <br>. For example, city
			// "Austin" and country "USA" give "Austin<br>USA", and an empty result adds no row.
			if (person.address1 != null && person.address1.trim().length() > 0) {
				address.append(htmlText(person.address1));
			}
			
			if (person.address2 != null && person.address2.trim().length() > 0) {
				if (address.length() > 0) {
					address.append("<br>");
				}
				address.append(htmlText(person.address2));
			}
			
			if (person.city != null && person.city.trim().length() > 0) {
				if (address.length() > 0) {
					address.append("<br>");
				}
				address.append(htmlText(person.city));
			}
			
			if (person.state != null && person.state.trim().length() > 0) {
				if (address.length() > 0) {
					address.append("<br>");
				}
				address.append(htmlText(person.state));
			}
			
			if (person.zip != null && person.zip.trim().length() > 0) {
				if (address.length() > 0) {
					address.append("<br>");
				}
				address.append(htmlText(person.zip));
			}
			
			if (person.country != null && person.country.trim().length() > 0) {
				if (address.length() > 0) {
					address.append("<br>");
				}
				address.append(htmlText(person.country));
			}
			
			if (address.length() > 0) {
				// The address is already HTML, and parseTableRow inserts values unchanged; this
				// form still localizes the "Address" label.
				parseTableRow("Address", address.toString());
			}
			
			// The table block is parsed once, after all its rows, and then closed into its item.
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");

			
			//Buttons
			if (!isSelf && person.attendeeId != null && person.attendeeId.length() > 0) {
				// The friend button appears only for other people who have an attendee id; its
				// link targets the friendRequest host in overrideUrl.
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity,"Request Friend", "Request Friend", CAPTION_CONTEXT));
	            tpl.assign("BTNURL", SyncEngine.urlscheme(activity)+"://friendRequest");
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
			}		

			// Parsing the section here closes the header section that holds the photo, name,
			// details and button.
			tpl.assign("SECTIONCLASS", "section-header");
			tpl.assign("SECTIONHEADERCLASS", "header");
			tpl.parse("main.content.section");
			
			try {
				// The bio goes into a second section with the section-about class, created only
				// when the converted text is non-empty.
				if (person.bio != null && person.bio.trim().length() > 0) {
					String bio = Utils.convertPlainTextToHtml(activity, person.bio, 2);
					if (bio != null && bio.length() > 0) {
						tpl.assign("TEXT", bio);
						tpl.parse("main.content.section.item.paragraph");
						tpl.parse("main.content.section.item");
						tpl.assign("SECTIONCLASS", "section-about");
						tpl.assign("SECTIONHEADERCLASS", "");
						tpl.parse("main.content.section");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			tpl.parse("main.content");

			// finishParsingTemplate turns the filled template into the HTML string returned to
			// onPostExecute.
			String bodyText = finishParsingTemplate(tpl);
			return bodyText;
		}

		@Override
		public void onPostExecute(String result) {
			// Loads the HTML with no base URL and exposes a GenericJavascriptInterface under the
			// name "Android"; nothing happens when webView is null.
			if (webView != null){
				webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
			    webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");				
			}
		}
	}
}
