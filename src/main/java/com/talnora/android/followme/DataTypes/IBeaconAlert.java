package com.talnora.android.followme.DataTypes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.TreasureHuntFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.iabevents.R;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;

/**
 * An alert decrypted from a beaconAlerts row, triggered by entering a beacon region or a
 * geofence. Each trigger is recorded in triggeredBeaconAlerts. An alert carrying a treasure-hunt
 * code completes the matching hunt goal instead of showing a message.
 */
public class IBeaconAlert extends Alert {
	public BeaconAlert data;
	public String actionUrl;
	public String triggerDistance;
	public String exhibitorId;
	public String extendedAttributes;
	public String externalId;
	public String groupName;
	public String subject;
	public String rev;
	public String type = "alert";
	public String code;
	public int repeatDuration;
	public int minutesLong;
	public Date startTime;
	public Date endTime;
	public boolean deleted;
	public JSONArray filterList;
	public long version;

	public void triggerAlert(Context ctx, Region region) {
		if (!isDue(ctx)) {
			return;
		}
		if (region != null && code != null && code.length() > 0) {
			openHuntGoal(ctx, region);
		} else {
			notifyUser(ctx, IBeaconManger.triggerBeaconAlert(ctx, serverId));
		}
	}

	/**
	 * Geofence trigger. With ignoreSchedule set, the time window and repeat interval are not
	 * checked.
	 */
	public void triggerAlert(Context ctx, boolean ignoreSchedule) {
		if (ignoreSchedule || isDue(ctx)) {
			notifyUser(ctx, IBeaconManger.triggerBeaconAlert(ctx, serverId));
		}
	}

	/**
	 * True inside the alert's time window when it was never triggered, or when its last trigger is
	 * at least repeatDuration minutes old. An alert without a repeat duration triggers once.
	 */
	private boolean isDue(Context ctx) {
		Date now = new Date();
		if ((startTime != null && now.before(startTime)) || (endTime != null && now.after(endTime))) {
			return false;
		}

		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT MAX(CAST(triggerDate AS INTEGER)) FROM triggeredBeaconAlerts WHERE serverId = ?", new String[] { serverId });
			if (c.moveToFirst() && !c.isNull(0)) {
				return repeatDuration > 0 && now.getTime() - c.getLong(0) >= repeatDuration * 60000L;
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return true;
	}

	/**
	 * Posts a notification while the app is in the background; in the foreground the dashboard
	 * already shows the new alert.
	 */
	private void notifyUser(Context ctx, Date triggerDate) {
		if (!FMApplication.isInBackground()) {
			return;
		}
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		int id = (int) triggerDate.getTime();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
				.setContentTitle(title)
				.setContentText(description)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.icon);
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(ctx, id, launch, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		}
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}

	/**
	 * Finds the open hunt goals whose code hash matches this alert's code and hands them to the
	 * treasure hunt on the main thread.
	 */
	private void openHuntGoal(final Context ctx, final Region region) {
		final ArrayList<String> hunts = new ArrayList<String>();
		final ArrayList<String> surveys = new ArrayList<String>();
		String goalId = null;
		String goalName = null;

		QueryResults huntRows = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM treasureHunts", null);
		while (huntRows.moveToNext()) {
			String huntId = huntRows.getString(0);
			QueryResults goal = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, surveyServerId FROM treasureHuntGoals WHERE treasureHuntId = ? AND codeHash = ?",
					new String[] { huntId, TreasureHuntFragment.computeTreasureHuntSha1(huntId, code) });
			if (goal.moveToFirst() && !UserDatabase.queryHasResults(ctx, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[] { huntId, goal.getString(0) })) {
				hunts.add(huntId);
				goalId = goal.getString(0);
				goalName = goal.getString(1);
				if (!goal.isNull(2) && goal.getString(2).length() > 0 && !surveys.contains(goal.getString(2))) {
					surveys.add(goal.getString(2));
				}
			}
		}

		if (goalId != null) {
			final String finalGoalId = goalId;
			final String finalGoalName = goalName;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					TreasureHuntFragment.handleBeaconGoalSurvey(ctx, region, surveys, hunts, finalGoalId, finalGoalName, code);
				}
			});
		}
	}

	/**
	 * Marks one trigger read: the one at this alert's date when it has one, otherwise every trigger
	 * of the alert. Trigger copies carry "serverId_millis" in data.serverId.
	 */
	@Override
	public void markAsRead(Context ctx) {
		String id = serverId != null ? serverId : (data != null ? data.serverId : null);
		if (id == null) {
			return;
		}
		if (id.indexOf('_') >= 0) {
			id = id.substring(0, id.indexOf('_'));
		}

		try {
			if (date != null) {
				UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredBeaconAlerts SET read = 1 WHERE serverId = ? AND triggerDate = ?", new String[] { id, Long.toString(date.getTime()) });
			} else {
				UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredBeaconAlerts SET read = 1 WHERE serverId = ?", new String[] { id });
			}
			read = true;
			ScreenRendererActivity.reloadDashboard(ctx);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}
}
