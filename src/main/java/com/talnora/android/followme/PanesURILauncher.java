/*
 * Routes a Uri to a screen or an action in the pane activity. launchUri checks its inputs and
 * posts open to the UI thread, where any exception goes to FMApplication.handleSilentException
 * instead of propagating. open picks a branch by scheme, and the app's own scheme or abbreviation
 * reaches openAppUri. openAppUri maps the host to a fragment, or performs an action and leaves the
 * fragment null; a fragment is then added after the source fragment through launchFragment. The
 * url, ibeaconalert and installed-show branches call open again with another Uri, so a link can
 * lead to a web page, a dialer or another in-app screen.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talnora.android.followme.Sync.SyncConveniences;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opens links in the pane host. In-app links (<scheme>://<host>?<params>) go to the static
 * handler of the screen named by the host, and the screen it gives is shown after the fragment
 * the link came from. Web links open in the internal browser; tel: dials; mailto:, market: and
 * other schemes go to the system.
 */
public class PanesURILauncher {

	public static void launchUri(Activity activity, Uri uri, Fragment from) {
		launchUri(activity, uri, null, from);
	}

	/**
	 * May be called off the UI thread (e.g. from page JavaScript): the link is opened on it.
	 */
	public static void launchUri(final Activity activity, final Uri uri, final String secondaryId, final Fragment from) {
		// A null activity, null uri or missing scheme returns silently; a relative string such as
		// "exhibitors?id=3" has no scheme and is dropped.
		if (activity == null || uri == null || uri.getScheme() == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					open(activity, uri, secondaryId, from);
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
			}
		});
	}

	/**
	 * Shows the fragment after prev (on top of the active screen when prev is null).
	 */
	public static void launchFragment(final Activity activity, final Fragment fragment, final Fragment prev) {
		// A null fragment, or an activity that is not a FragmentLauncher, does nothing; otherwise
		// the add is posted to the UI thread.
		if (fragment != null && activity instanceof FragmentLauncher) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PanesActivity) activity).addFragment(prev, fragment);
				}
			});
		}
	}

	private static void open(Activity activity, Uri uri, String secondaryId, Fragment from) {
		String scheme = uri.getScheme();
		// The comparisons are exact and case-sensitive, so the scheme must match urlscheme or
		// abbreviation character for character.
		if (scheme.equals(SyncEngine.urlscheme(activity)) || scheme.equals(SyncEngine.abbreviation(activity))) {
			openAppUri(activity, uri, secondaryId, from);
		} else if (scheme.equals("http") || scheme.equals("https")) {
			Bundle args = new Bundle();
			// The whole link, query included, is passed to the browser fragment as "url".
			args.putString("url", uri.toString());
			launchFragment(activity, newFragment(new InternalBrowserFragment(), args), from);
		} else if (scheme.equals("tel")) {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			startActivity(activity, new Intent(Intent.ACTION_DIAL, uri));
		} else {
			// mailto:, market: and every other scheme end here; if no app handles the intent,
			// startActivity catches the ActivityNotFoundException.
			startActivity(activity, new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	private static void openAppUri(Activity activity, Uri uri, String secondaryId, Fragment from) {
		// A missing host becomes "", so switching on the string cannot throw a
		// NullPointerException; "" then falls to default.
		String host = uri.getHost() != null ? uri.getHost() : "";
		// params is a mutable map; some cases below add or overwrite keys before passing it on.
		HashMap<String, String> params = Utils.getUriParameters(activity, uri);
		Fragment fragment = null;
		Bundle args = new Bundle();

		switch (host) {
			case "exhibitor":
				fragment = ExhibitorDetailFragment.handleExhibitorAction(activity, params);
				break;
			case "exhibitors":
				fragment = ExhibitorCategoryFragment.handleExhibitorsFragmentAction(activity, params);
				break;
			case "exhibitorSearch":
				fragment = new ExhibitorSearchFragment();
				break;
			case "event":
				fragment = EventsListFragment.handleEventFragmentAction(activity, params);
				break;
			case "events":
				fragment = EventsListFragment.handleEventsFragmentAction(activity, params);
				break;
			case "entertainment":
				// Overwrites any type in the link with "Entertainment" and reuses the events
				// handler.
				params.put("type", "Entertainment");
				fragment = EventsListFragment.handleEventsFragmentAction(activity, params);
				break;
			case "speakers":
				fragment = SpeakersListFragment.handleSpeakersFragmentAction(activity, params);
				break;
			case "speaker":
				fragment = SpeakerDetailFragment.handleSpeakerAction(activity, params, from);
				break;
			case "people":
				fragment = PeopleListFragment.handlePeopleFragmentAction(activity);
				break;
			case "person":
				fragment = PersonDetailFragment.handlePersonAction(activity, params);
				break;
			case "friend":
				// A link with no id parameter puts a null "id" into the arguments.
				args.putString("id", params.get("id"));
				fragment = newFragment(new FriendDetailFragment(), args);
				break;
			case "friends":
			case "friendrequests":
			case "alerts":
			case "messages":
				fragment = new MessageCenterFragment();
				break;
			case "alert":
				// The alert id comes from the "alert" parameter, not "id"; type is copied only
				// when present.
				args.putString("id", params.get("alert"));
				if (params.containsKey("type")) {
					args.putString("type", params.get("type"));
				}
				fragment = newFragment(new AlertDetailFragment(), args);
				break;
			case "ibeaconalert":
				// Marks the beacon alert read first, then follows ibeaconalerturl if there is one;
				// no fragment is produced here.
				IBeaconManger.markBeaconAlertRead(activity, params);
				if (params.get("ibeaconalerturl") != null) {
					open(activity, Uri.parse(params.get("ibeaconalerturl")), secondaryId, from);
				}
				break;
			case "products":
				fragment = ProductsListFragment.handleProductAction(activity, params);
				break;
			case "product":
				fragment = ProductDetailFragment.handleProductAction(params);
				break;
			case "map":
				fragment = PlacesListFragment.handleMapFragmentAction(activity, params);
				break;
			case "places":
				fragment = PlacesListFragment.handlePlacesFragmentAction(activity, params);
				break;
			case "localPlaces":
				fragment = LocalPlacesListFragment.handleLocalPlacesFragmentAction(activity, params);
				break;
			case "localPlace":
				fragment = LocalPlaceDetailFragment.handleLocalPlace(params);
				break;
			case "news":
				fragment = NewsListFragment.handleNewsAction(activity, params);
				break;
			case "offers":
				fragment = SpecialOffersFragment.handleSpecialOffersAction(activity, params);
				break;
			case "search":
				fragment = UniversalSearchFragment.handleSearchFragmentAction(activity, params);
				break;
			case "posters":
				// Forces type "poster" and reuses the abstracts handler.
				params.put("type", "poster");
				fragment = AbstractsListFragment.handleAbstractsAction(activity, params);
				break;
			case "abstracts":
				fragment = AbstractsListFragment.handleAbstractsAction(activity, params);
				break;
			case "paper":
				AbstractDetailFragment.handleAbstractDownload(activity, from, params.get("url"));
				break;
			case "survey":
				// As the detail screens open a survey: only a live one, answered for otherId.
				if (SurveyFragment.isLiveSurvey(activity, params.get("survey"))) {
					ArrayList<String> surveys = new ArrayList<String>();
					surveys.add(params.get("survey"));
					// The survey fragment takes a list of ids; here the list holds the single id
					// from the link.
					args.putStringArrayList("surveys", surveys);
					if (params.containsKey("otherId")) {
						args.putString("otherId", params.get("otherId"));
					}
					fragment = newFragment(new SurveyFragment(), args);
				}
				break;
			case "ars":
				Ars.handleArsFragmentAction(activity, from, params.get("session"));
				break;
			case "presentation":
				PresentationViewer.handlePresentationAction(activity, params);
				break;
			case "hunt":
				TreasureHuntFragment.handleHuntAction(activity, from, params);
				break;
			case "huntWithNoProfile":
				TreasureHuntFragment.handleNoProfile(activity, from);
				break;
			case "huntCode":
				// Without a code the user is asked to type one; it comes back through this host.
				if (params.containsKey("code")) {
					TreasureHuntFragment.handleHuntCode(activity, from, params);
				} else {
					// secondaryId is passed along with the code-entry request.
					TreasureHuntFragment.handleHuntCodeEntry(activity, from, secondaryId);
				}
				break;
			case "video":
				// Accepts either videoId or video_id; when both are present, videoId wins.
				String videoId = params.containsKey("videoId") ? params.get("videoId") : params.get("video_id");
				VideosListFragment.handleVideoFragmentAction(activity, params.get("url"), params.get("name"), params.get("exhibitorName"), videoId, params.get("exhibitorId"));
				break;
			case "handout":
				// type "product" or "event" picks that handler; a missing or any other type goes
				// to the exhibitor handout.
				if ("product".equals(params.get("type"))) {
					ProductDetailFragment.handleHandoutAction(activity, params.get("url"), from);
				} else if ("event".equals(params.get("type"))) {
					EventDetailFragment.handleHandoutAction(activity, params, from);
				} else {
					ExhibitorDetailFragment.handleHandoutAction(activity, params.get("url"), from);
				}
				break;
			case "arMeeting":
				// Reads camel-case meetingId here, while meetingNote below reads lowercase
				// meetingid.
				args.putString("meetingid", params.get("meetingId"));
				fragment = newFragment(new MeetingResponseDetailFragment(), args);
				break;
			case "meetingNote":
				args.putString("linkedId", params.get("meetingid"));
				args.putString("linkedName", "");
				args.putString("type", "meeting");
				fragment = newFragment(new NotesFragment(), args);
				break;
			case "scheduleItem":
				args.putString("scheduleItem", params.get("scheduleItem"));
				args.putBoolean("editable", true);
				fragment = newFragment(new EditEventFragment(), args);
				break;
			case "url":
				// UserDatabase.logUrl returns the Uri to open; a null result opens nothing.
				Uri target = UserDatabase.logUrl(activity, uri, secondaryId);
				if (target != null) {
					open(activity, target, secondaryId, from);
				}
				break;
			case "profile":
				fragment = new MyProfileFragment();
				break;
			case "sync":
				// A final copy so the anonymous delegate can capture the activity.
				final Activity syncActivity = activity;
				SyncConveniences.performBackgroundSync(activity, new SyncEngine.Delegate() {
					public void syncDone() {
						SyncConveniences.handleSyncComplete(syncActivity);
					}
				});
				break;
			case "twitter":
				fragment = new TwitterListFragment();
				break;
			case "social":
				fragment = new SocialFragment();
				break;
			case "photos":
				fragment = new PhotosGridViewFragment();
				break;
			case "videos":
				fragment = new VideosListFragment();
				break;
			case "library":
				fragment = new LibraryFragment();
				break;
			case "documents":
				args.putString("type", "document");
				fragment = newFragment(new ShowDocumentsFragment(), args);
				break;
			case "dailies":
				args.putString("type", "daily");
				fragment = newFragment(new ShowDocumentsFragment(), args);
				break;
			case "downloads":
				fragment = new DownloadsFragment();
				break;
			case "premiumDocuments":
				fragment = new PremiumDocumentsListFragment();
				break;
			case "leads":
				fragment = new LeadsListFragment();
				break;
			case "whatsNow":
				fragment = new CurrentEventsFragment();
				break;
			case "globalNotes":
				fragment = new GlobalNotesFragment();
				break;
			case "guidedTours":
				fragment = new GuidedToursListFragment();
				break;
			case "barcodeScanner":
				// No camera scanner here: the scanner button opens the codes scanned so far.
			case "qrHistory":
				fragment = new QRHistoryFragment();
				break;
			case "qrCode":
				QRCodeFragment.openUserQrCode(activity, from);
				break;
			default:
				// A link to another installed show falls back to its web address.
				if (ShellUtils.isShowInstalled(activity, host) && params.get("url") != null) {
					open(activity, Uri.parse(params.get("url")), secondaryId, from);
				} else {
					// Any other host names a server screen; the screen closes itself when there
					// is none of that name.
					args.putString("name", host);
					fragment = newFragment(new ScreenRendererFragment(), args);
				}
				break;
		}

		// Action-only hosts leave fragment null, so nothing is added for them.
		if (fragment != null) {
			launchFragment(activity, fragment, from);
		}
	}

	/**
	 * Returns the fragment it was given, so a construction and its arguments fit in one
	 * expression.
	 */
	private static Fragment newFragment(Fragment fragment, Bundle args) {
		fragment.setArguments(args);
		return fragment;
	}

	private static void startActivity(Activity activity, Intent intent) {
		try {
			// Only ActivityNotFoundException is caught; it is reported silently, so a link with no
			// handler does nothing visible.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			FMApplication.handleSilentException(e);
		}
	}
}
