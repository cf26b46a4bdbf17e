/*
 * Gathers friend requests, pending friends, alerts and messages into one sectioned list and
 * handles taps on them. Loading is split in two steps. fetchMessageCenterData reads the databases
 * into fields without touching views, and updateMessageCenterData rebuilds a SeparatedListAdapter
 * from those fields on the UI thread. onActivityCreated runs the two in order through an
 * AsyncTask, onResume runs only the second when update is set, and refresh runs both. onItemClick
 * dispatches on the item's type. Accepting a friend request goes through AcceptFriendRequestTask
 * and the server, while reading a message or ignoring a request writes to the user database
 * directly. Both send the "dashboardUpdateNotifications" local broadcast.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.PendingFriend;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.PanesActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The message center: incoming friend requests, friend requests the user sent that are still
 * pending, alerts and messages, one section each. An alert opens AlertDetailFragment in sidebar
 * mode, a message is shown and marked read, a friend request can be accepted (sent back to the
 * server as a request to that attendee) or ignored.
 */
public class MessageCenterFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	/**
	 * getInstance uses this tag to find the fragment, and the constructor sets it as fragmentTag.
	 */
	public static final String TAG = "MessageCenterFragment";

	/**
	 * Set by the dashboard after it has refreshed the data; the list is rebound on the next resume.
	 */
	public boolean update = false;

	/**
	 * Replaced as a whole by each fetch; updateAlertData changes single entries in place.
	 */
	ArrayList<FMUserData> alertsAndMessages = new ArrayList<FMUserData>();
	/**
	 * Each entry is {rowid, firstName lastName, company, attendeeId} of a friendRequests row.
	 */
	List<String[]> friendRequests = new ArrayList<String[]>();
	List<PendingFriend> pendingFriends = new ArrayList<PendingFriend>();
	/**
	 * Null until the first fetch. It is read only while binding rows, which happens after a fetch.
	 */
	SimpleDateFormat dateFormat;

	public MessageCenterFragment() {
		fragmentTag = TAG;
	}

	/**
	 * The message center the pane host currently holds, or null when none is shown.
	 */
	public static MessageCenterFragment getInstance(PanesActivity activity) {
		if (activity == null) {
			return null;
		}
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		// A fragment found by tag but no longer added counts as absent.
		if (f instanceof MessageCenterFragment && f.isAdded()) {
			return (MessageCenterFragment) f;
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Message Center");
		setActionBarTitle(SyncEngine.localizeString(activity, "Message Center"));

		// The database reads run off the UI thread, and the list is bound once they finish.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				fetchMessageCenterData(activity);
				return null;
			}

			@Override
			public void onPostExecute(Void nothing) {
				updateMessageCenterData();
			}
		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (update) {
			// The flag is cleared before rebinding so that one request causes one rebind. This
			// step does not fetch anything itself.
			update = false;
			updateMessageCenterData();
		}
	}

	/**
	 * Reloads alerts, messages and friend requests. Touches no view.
	 */
	public void fetchMessageCenterData(Context ctx) {
		// The "dashboardShowReadMessages" feature flag, which is on when unset, is passed to the
		// alert query.
		ArrayList<FMUserData> newAlertsAndMessages = AlertConveniences.getAllAlertsAndMessages(ctx, true, SyncEngine.isFeatureEnabled(ctx, "dashboardShowReadMessages", true));

		List<String[]> newRequests = new ArrayList<String[]>();
		Cursor c = null;
		try {
			// Includes rows whose ignored is NULL or anything other than 1, sorted
			// case-insensitively by last name and then first name.
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, firstName, lastName, company, attendeeId FROM friendRequests WHERE ignored IS NULL OR ignored != 1 ORDER BY upper(lastName), upper(firstName)", null);
			while (c.moveToNext()) {
				// NULL name parts become empty, and trim removes the space left when one part is
				// missing.
				String name = ((c.isNull(1) ? "" : c.getString(1)) + " " + (c.isNull(2) ? "" : c.getString(2))).trim();
				newRequests.add(new String[] {c.getString(0), name, c.getString(3), c.getString(4)});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		dateFormat = Utils.getDateTimeFormat(ctx);
		dateFormat.setTimeZone(FMDatabase.getTimeZone(ctx));
		pendingFriends = UserDatabase.getAllPendingFriends(ctx);
		// The fields are swapped only after all the queries have finished, so the list is never
		// rebound from half-built lists.
		friendRequests = newRequests;
		alertsAndMessages = newAlertsAndMessages;
	}

	/**
	 * Reloads the one alert and swaps it into the list, then rebinds.
	 */
	public void updateAlertData(String alertServerId, String alertType) {
		Alert updated = AlertConveniences.getAlert(activity, alertServerId, alertType);
		if (updated != null) {
			// Replaces every entry with the same serverId and, ignoring case, the same type. If
			// the alert can no longer be loaded, the list is left as it was but is still rebound.
			for (int i = 0; i < alertsAndMessages.size(); i++) {
				FMUserData item = alertsAndMessages.get(i);
				if (item instanceof Alert && alertServerId.equals(item.serverId) && alertType.equalsIgnoreCase(AlertConveniences.getAlertType(item))) {
					alertsAndMessages.set(i, updated);
				}
			}
		}
		updateMessageCenterData();
	}

	/**
	 * Rebinds the list to the data last fetched, on the UI thread.
	 */
	public void updateMessageCenterData() {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing if the view is already gone or the fragment is detached by the time
				// the runnable runs.
				if (parentView == null || !isAdded()) {
					return;
				}
				SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
				// Sections appear in the order friend requests, pending friends, alerts, messages,
				// and empty ones are left out.
				if (friendRequests.size() > 0) {
					// The adapter gets its own copy, so a later fetch that replaces the field does
					// not change rows that are already shown.
					adapter.addSection(SyncEngine.localizeString(activity, "Friend Requests"), new MessageCenterAdapter(new ArrayList<Object>(friendRequests)));
				}
				if (pendingFriends.size() > 0) {
					adapter.addSection(SyncEngine.localizeString(activity, "Pending Friends"), new MessageCenterAdapter(new ArrayList<Object>(pendingFriends)));
				}
				ArrayList<Object> alerts = new ArrayList<Object>();
				ArrayList<Object> messages = new ArrayList<Object>();
				// Items that are neither alerts nor messages are skipped, and so are messages
				// flagged as deleted.
				for (FMUserData item : alertsAndMessages) {
					if (item instanceof Alert) {
						alerts.add(item);
					} else if (item instanceof UserMessage && !((UserMessage) item).deleted) {
						messages.add(item);
					}
				}
				if (alerts.size() > 0) {
					adapter.addSection(SyncEngine.localizeString(activity, "Alerts"), new MessageCenterAdapter(alerts));
				}
				if (messages.size() > 0) {
					adapter.addSection(SyncEngine.localizeString(activity, "Messages"), new MessageCenterAdapter(messages));
				}

				// When no section was added, the text "You have no alerts or messages." is shown
				// instead.
				ListUtils.setListAdapter(parentView, adapter, MessageCenterFragment.this, SyncEngine.localizeString(activity, "You have no alerts or messages."));
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// PendingFriend entries match no branch below, so tapping one does nothing.
		Object item = parent.getAdapter().getItem(position);
		if (item instanceof Alert) {
			Alert alert = (Alert) item;
			Bundle args = new Bundle();
			args.putString("type", AlertConveniences.getAlertType(alert));
			args.putString("serverid", alert.serverId);
			args.putBoolean("inSidebar", true);
			Fragment f = new AlertDetailFragment();
			f.setArguments(args);
			addFragment(this, f);
		} else if (item instanceof UserMessage) {
			showMessage((UserMessage) item);
		} else if (item instanceof String[]) {
			showFriendRequest((String[]) item);
		}
	}

	private void showMessage(UserMessage message) {
		new AlertDialog.Builder(activity)
				.setTitle(message.subject)
				.setMessage(message.message)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
				.show();

		// Only the first opening writes to the database. The in-memory flag lets the rebind show
		// the row in normal type without fetching again.
		if (!message.read) {
			UserDatabase.getDatabase(activity).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[] {message.serverId});
			SyncEngine.userInfoUpdated(activity);
			message.read = true;
			updateMessageCenterData();
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("dashboardUpdateNotifications"));
		}
	}

	private void showFriendRequest(final String[] request) {
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Friend Request"))
				.setMessage(request[1] + (request[2] != null && request[2].length() > 0 ? "\n" + request[2] : ""))
				.setPositiveButton(SyncEngine.localizeString(activity, "Accept"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new AcceptFriendRequestTask(request).execute();
					}
				})
				.setNeutralButton(SyncEngine.localizeString(activity, "Ignore"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The fetch query excludes rows with ignored = 1, so after refresh the
						// request is no longer listed.
						UserDatabase.getDatabase(activity).execSQL("UPDATE friendRequests SET ignored = 1 WHERE rowid = ?", new String[] {request[0]});
						refresh();
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
				.show();
	}

	private void refresh() {
		fetchMessageCenterData(activity);
		updateMessageCenterData();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("dashboardUpdateNotifications"));
	}

	/**
	 * Accepting is a friend request back to the requester; the server then pairs the two and the
	 * next user sync brings the friend down. The local request row is dropped once the server
	 * answers 200.
	 */
	private class AcceptFriendRequestTask extends AsyncTask<Void, Void, Integer> {
		String[] request;
		Context ctx;

		AcceptFriendRequestTask(String[] request) {
			this.request = request;
			// The context is captured at construction so the background work does not depend on
			// the fragment's field later.
			this.ctx = activity;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int responseCode = 0;
			try {
				// The user's information is sent to the server before the friend request.
				SyncEngine.sendUserInformation(ctx);
				String fmid = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", null);
				// Asks the server to pair the current user (FMID) with the requester's attendee
				// id.
				URL url = new URL(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/friends/request?myid=" + fmid + "&theirid=" + request[3]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				try {
					// Waits 10 seconds to connect and 60 seconds for the answer.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(60000);
					connection.setRequestMethod("GET");
					responseCode = connection.getResponseCode();
				} finally {
					// The connection is closed even when reading the response code throws.
					connection.disconnect();
				}
				// Any code other than 200 keeps the local request, so it stays in the list and can
				// be accepted again.
				if (responseCode == 200) {
					UserDatabase.getDatabase(ctx).execSQL("DELETE FROM friendRequests WHERE rowid = ?", new String[] {request[0]});
					UserDatabase.logAction(ctx, "Friend request accepted", request[3]);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			// Stays 0 if an exception happened before a response arrived, which onPostExecute
			// treats as an error.
			return responseCode;
		}

		@Override
		public void onPostExecute(Integer responseCode) {
			if (responseCode == 200) {
				SyncEngine.userInfoUpdated(ctx);
				// The sync notice is sent whatever the fragment's state, but the list is refreshed
				// only while the fragment is still added.
				if (isAdded()) {
					refresh();
				}
			} else {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "An Error has occurred"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class MessageCenterAdapter extends ListRowsAdapter<Object> {
		MessageCenterAdapter(List<Object> rows) {
			super(rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The returned row carries its ListViewHolder in its tag.
			convertView = ListUtils.getListRow(activity, convertView);
			ListViewHolder holder = (ListViewHolder) convertView.getTag();
			Object item = rows.get(position);
			String title;
			String caption;
			boolean unread = false;
			// Alerts and messages are bold while unread, pending friends are never bold, and
			// friend requests are always bold.
			if (item instanceof Alert) {
				Alert alert = (Alert) item;
				title = alert.title;
				caption = alert.date != null ? dateFormat.format(alert.date) : "";
				unread = !alert.read;
			} else if (item instanceof UserMessage) {
				UserMessage message = (UserMessage) item;
				title = message.subject;
				caption = message.date != null ? dateFormat.format(message.date) : "";
				unread = !message.read;
			} else if (item instanceof PendingFriend) {
				PendingFriend friend = (PendingFriend) item;
				title = ((friend.firstName != null ? friend.firstName : "") + " " + (friend.lastName != null ? friend.lastName : "")).trim();
				caption = SyncEngine.localizeString(activity, "Awaiting response");
			} else {
				// Any remaining item is taken to be a friend request entry laid out as {rowid,
				// name, company, attendeeId}.
				String[] request = (String[]) item;
				title = request[1];
				caption = request[2];
				unread = true;
			}

			holder.listTitle.setText(title);
			holder.listTitle.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
			holder.listCaption.setText(caption);
			ListUtils.enforceTextSizeLimits(activity, holder.listTitle);
			ListUtils.enforceTextSizeLimits(activity, holder.listCaption);
			return convertView;
		}
	}
}
