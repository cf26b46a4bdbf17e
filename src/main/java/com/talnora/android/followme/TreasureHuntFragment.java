/*
 * Runs a treasure hunt screen. A web view shows a hunt's HTML template with each goal marked
 * completed or not, and static handlers check entered codes, record completed goals and send the
 * user on to profile or survey screens. A code matches a goal when the hash of the hunt's server
 * id, a fixed string and the lower-cased code equals a goal row's codeHash. Matches are stored in
 * the user database's completedGoals table with synced set to 0. The page calls back through an
 * object registered as "Android", which runs the code handler and then rebuilds the page through
 * updateAll; init must run first because it sets huntId, pointsRequired and the template
 * interface.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataClasses.TreasureHuntGoal;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.Region;

/**
 * The fragment's state is filled in by init once its activity exists, and is then read each time
 * the page is rebuilt on resume or after a code is submitted.
 */
public class TreasureHuntFragment extends HTMLViewFragment {
	public static final String TAG = "TreasureHuntFragment";

	/**
	 * Created in init; shouldOverrideUrlLoading uses it to inject the JavaScript that reads the
	 * code field from the page.
	 */
	TreasureHuntTemplateInterface templateInterface;
	/**
	 * Read from the hunt row in init. While it is zero, parseGoals adds no points, so the hunt
	 * counts as finished only when every goal is done.
	 */
	int pointsRequired = 0;
	/**
	 * Server id of the shown hunt, taken from the "id" argument; every query in init, updateAll
	 * and parseGoals is keyed by it.
	 */
	String huntId;
	/**
	 * Fields that parseGoals passes to profileFilledOut to decide whether the page shows its
	 * no-profile block; init fills in first name, last name and email.
	 */
	private HashMap<String, Boolean> myProfileRequiredFields;
    /**
     * Taken from the optional "openToGoal" argument, and null when that key is absent.
     */
    String openToGoal;
	
	/**
	 * Opens a hunt screen by passing the "hunt" parameter as the new fragment's "id" argument and
	 * adding the fragment to the pane activity. Nothing opens when the activity is null or is not
	 * a FragmentLauncher.
	 */
	public static void handleHuntAction(Activity a, Fragment from, HashMap<String, String> params) {
		Fragment f = new TreasureHuntFragment();
	    Bundle args = new Bundle();
	    args.putString("id", params.get("hunt"));

        f.setArguments(args);
        
        if (f != null && a != null && a instanceof FragmentLauncher) {
            PanesActivity aActivity = (PanesActivity) a;
            aActivity.addFragment(from,f);
        }
	}
	
	/**
	 * Tells the user a profile is needed. "OK" only closes the dialog, and "My Profile" opens
	 * MyProfileFragment on top of the given fragment.
	 */
	public static void handleNoProfile(final Activity a, final Fragment from) {
        new AlertDialog.Builder(a)
        .setTitle(SyncEngine.localizeString(a, "noProfileTreasureHuntTitle", "Error"))
        .setMessage(SyncEngine.localizeString(a, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."))
        .setNegativeButton(SyncEngine.localizeString(a, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }})
       
        .setPositiveButton(SyncEngine.localizeString(a, "My Profile"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            	dialog.dismiss();
            	
            	PanesURILauncher.launchFragment(a, new MyProfileFragment(), from);
            };
        })
        
        .create().show();
	}
	
	/**
	 * Asks for a code in a dialog and then sends it through the same path as a link, by building a
	 * huntCode URI under the app's URL scheme and launching it with the given secondary id.
	 */
	public static void handleHuntCodeEntry(Activity a, Fragment from, String secondaryId) {
		Context ctx = a;
		final Activity activity = a;
		final Fragment f = from;
		
        // The view has no parent because the dialog builder hosts it.
        final View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.hunt_code_dialog, null);
        new AlertDialog.Builder(ctx)
        .setTitle(SyncEngine.localizeString(ctx, "Enter Code"))
        .setView(textEntryView)
        .setPositiveButton(SyncEngine.localizeString(ctx, "Code"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
				final TextView tv = (TextView) textEntryView.findViewById(R.id.code);
				final String code = tv.getText().toString();
				
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://huntCode?code="+code),
                                           secondaryId, f);
            }
        })
        .create().show();
	}
	
	/**
	 * Stores one completion row and logs the valid entry. It does not look for an existing row for
	 * the same goal first.
	 */
	public static void completeGoal(Context ctx, String goalId, String huntId, String code) {
		// The date column holds Unix seconds, for example 1700000000123 ms divided by 1000 gives
		// 1700000000.
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)", new String[]{huntId, code, goalId, Long.toString((new Date()).getTime() / 1000)});
		
		UserDatabase.logAction(ctx, "ValidHuntCodeEntered", code);
	}
	
	/**
	 * Decides what happens when a beacon goal with surveys is reached. In the background it posts
	 * a notification, in the foreground outside the beacon region it asks the user to go back, and
	 * otherwise it opens the hunt surveys.
	 */
	public static void handleBeaconGoalSurvey(Context ctx, Region region, ArrayList<String> surveys, ArrayList<String> hunts, String goalId, String huntName, String goalCode) {
		final Context context = ctx;
		final Region reg = region;
		final ArrayList<String> hs = hunts;
		final ArrayList<String> ss = surveys;
		final String huntGoalName = huntName;
		final String code = goalCode;
		final String id = goalId;

		// The notification's tap intent carries everything IBeaconLauncher needs to resume this
		// goal: surveys, hunts, region id, goal id, name and code.
		if (FMApplication.isInBackground()) {
			String message = SyncEngine.localizeString(context, "treasureHuntbackgroundWarning", "You are nearby " + huntGoalName + ". Launch %%App Name%% to complete the goal.");
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setContentTitle(huntGoalName)
					.setContentText(message)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.icon);

			Intent fairLaunchIntent = new Intent(context, IBeaconLauncher.class);
			fairLaunchIntent.putExtra("surveys", ss);
			fairLaunchIntent.putStringArrayListExtra("hunts", hs);
			fairLaunchIntent.putExtra("region", reg.getUniqueId());
			fairLaunchIntent.putExtra("goal", id);
			fairLaunchIntent.putExtra("goalName", huntGoalName);
			fairLaunchIntent.putExtra("goalCode", code);

			// The cast keeps only the low 32 bits of the millisecond clock, so the value can be
			// negative. The same number serves as the PendingIntent request code and as the
			// notification id.
			int launcherId = (int)(new Date()).getTime();

			Notification notifyDetails = builder.build();

			// FLAG_ONE_SHOT lets this pending intent be used once.
			PendingIntent fairLaunchPendingIntent = PendingIntent.getActivity(context, launcherId, fairLaunchIntent, PendingIntent.FLAG_ONE_SHOT);
			notifyDetails.setLatestEventInfo(context, huntGoalName, message, fairLaunchPendingIntent);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(launcherId, notifyDetails);

		} else if (!FMApplication.isInRegion(region.getUniqueId())) {
			// The dialog is built on the activity that FMApplication reports, not on the context
			// that was passed in.
			final Context c = FMApplication.getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(c);

			builder.setTitle(huntGoalName);
			builder.setMessage(SyncEngine.localizeString(c, "treasureHuntBeaconNoLongerVisible", "Please go back to " + huntGoalName + " to complete the goal."));
			builder.setCancelable(false);
			builder.setPositiveButton(SyncEngine.localizeString(c, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			builder.show();
		} else {
			// The user is in the foreground and still inside the region, so the goal's surveys
			// open straight away.
			SurveyFragment.openHuntSurveys(ctx, surveys, hunts, id, code);
		}
	}
	
	/**
	 * Handles a submitted code in one of three ways: with both hunt and code, with only a code
	 * (checked against every hunt), or not at all when the code is missing. It can be called from
	 * the JavaScript bridge, off the main thread, so every dialog is shown through runOnUiThread.
	 */
	public static void handleHuntCode(Activity a, Fragment from, HashMap<String, String> params) {
		final Context ctx = a;
		final HashMap<String, String> p = params;
		final Activity activity = a;
		final Fragment f = from;
		// Collects the survey ids to open after the code is accepted. It is final so that the
		// dialog listeners can read it later.
		final ArrayList<String> surveys = new ArrayList<String>();
		if (params.get("hunt") != null && params.get("code") != null) {
		// Without a filled-out profile nothing is recorded. The profile screen receives the
		// treasureHunt flag, the hunt and the code as arguments.
		if (!MyProfileFragment.profileFilledOut(ctx)) {
			//setup an alertdialog to forward to the profile and add this to the uri
			
		    final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		    builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
		    builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
		    builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {
		        public void onClick(final DialogInterface dialog, final int id) {
		        	MyProfileFragment f = new MyProfileFragment();
		        	Bundle b = new Bundle();
		        	b.putBoolean("treasureHunt", true);
		        	b.putString("hunt", p.get("hunt"));
		        	b.putString("code", p.get("code"));
		        	
		        	f.setArguments(b);
		        	
		        	if (from != null && f != null && activity != null && activity instanceof FragmentLauncher) {
			            PanesActivity aActivity = (PanesActivity) activity;
			            aActivity.addFragment(from,f);
			        }
		        	
		        }
		    })
		    .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					builder.create().show();
				}
			});
		} else {
			// Example: for hunt "42" and code "AbC" the hashed text is "42", then the fixed
			// string, then "abc". Lower-casing makes codes case-insensitive.
			final String itemCode = TreasureHuntFragment.computeSHA1(params.get("hunt") + "p6ag9SEqaDRerECrastudRuyachuTa9H" + params.get("code").toLowerCase());
			QueryResults goals = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, treasureHuntId, surveyServerId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?", 
					new String[]{ itemCode });
			
			// The duplicate check compares the lower-cased code itself, not its hash, with
			// completions already stored for this hunt.
			Cursor cCompletedGoals = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", new String[]{params.get("hunt"), params.get("code").toLowerCase()});
			boolean codeAlreadyEntered = cCompletedGoals.moveToNext();
			cCompletedGoals.close();
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			// This check comes before the goal match, so entering a code a second time records
			// nothing and shows "already checked in".
			if (codeAlreadyEntered) {
				//already put in this code
				UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", params.get("code"));
				builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already Checked In"));
				builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
				builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
			} else if (goals.moveToNext()) {
				// Only the first goal row with this hash is used. Column 3 is the goal's exhibitor
				// id, which is also used later for survey lookups.
				String eid = goals.getString(3);
				// A visit is recorded only when the goal has an exhibitor and the feature flag is
				// on; the flag defaults to off.
				if (eid != null && SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)) {
					final String exhibitorId = goals.getString(3);
					//handle exhibitor recording
					UserDatabase.visitExhibitor(ctx, exhibitorId);
				}
				
				//push goal to completed goals
				//start to make the dialogue ready
				UserDatabase.logAction(ctx, "ValidHuntCodeEntered", params.get("code"));
				builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
				builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
				// The goalId column stores the matched goal's server id.
				UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)", 
						new String[]{params.get("hunt"), params.get("code").toLowerCase(), goals.getString(0), Long.toString((new Date()).getTime() / 1000)});
				
				int completeGoals = 0;
				int totalGoals = 0;
				
				// The same code can also complete goals in other hunts. For every other hunt the
				// code is hashed with that hunt's id, and each matching goal gets a completion row
				// unless that goal is already recorded there.
				String d = params.get("hunt");
				QueryResults hunts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM treasureHunts WHERE serverId != ?", new String[]{d});
				while (hunts.moveToNext()) {
					String itemCode2 = TreasureHuntFragment.computeSHA1(hunts.getString(0) + "p6ag9SEqaDRerECrastudRuyachuTa9H" + params.get("code").toLowerCase());
					QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM treasureHuntGoals WHERE codeHash = ?", 
							new String[]{ itemCode2 });
					while (qr.moveToNext()) {
						// Unlike the first check, this one looks for duplicates by goal id, not by
						// code.
						if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[]{hunts.getString(0), qr.getString(0)})) {
							UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)", 
									new String[]{hunts.getString(0), params.get("code").toLowerCase(), qr.getString(0), Long.toString((new Date()).getTime() / 1000)});
						}
					}
				}
				
				// From here on, huntId is the goal row's hunt, and code holds the goal's server
				// id, not the entered code. It becomes the otherId for the survey check and the
				// surveyGoalId for the survey screen.
				String huntId = goals.getString(1);
				String code = goals.getString(0);
				
				QueryResults checkHunt = FMDatabase.getDatabase(ctx).rawQuery("SELECT pointsRequired FROM treasureHunts WHERE serverId = ?", new String[]{huntId});
				// This assumes the hunt row exists; reading column 0 of an empty result would
				// fail.
				checkHunt.moveToFirst();
				int totalPoints = 0;
				
				// When the hunt requires points, the total is the sum of points for every stored
				// completion of this hunt, including the one just added. For example, completed
				// goals worth 5 and 10 give 15.
				if (checkHunt.getInt(0) != 0) {
					Cursor cCompleted = UserDatabase.getDatabase(ctx).rawQuery("SELECT goalId FROM completedGoals WHERE huntId = ?", 
							new String[]{ huntId });
					
					while (cCompleted.moveToNext()) {
						QueryResults qPoints = FMDatabase.getDatabase(ctx).rawQuery("SELECT points FROM treasureHuntGoals WHERE serverId = ?", new String[]{cCompleted.getString(0)});
						if (qPoints.moveToFirst()) {
							totalPoints += qPoints.getInt(0);
						}
					}
					cCompleted.close();
				}
				if (completeGoals >= totalGoals || checkHunt.getInt(0) == 0 || checkHunt.getInt(0) <= totalPoints) {
					//add survey if exists
					if (goals.getString(2) != null && goals.getString(2).length() > 0 && !UserDatabase.queryHasResults(ctx, "SELECT rowId FROM survey_responses WHERE surveyServerId = ? AND otherId = ?", 
							new String[]{ goals.getString(2), code })) {
						// The goal's own survey is queued only when it is non-empty and no
						// response exists yet that links it to this goal's server id.
						params.put("survey", goals.getString(2));
						surveys.add(goals.getString(2));
					}
					//hunt's survey, once enough points are reached
					QueryResults secondaryGoals =FMDatabase.getDatabase(ctx).rawQuery("SELECT surveyServerId FROM treasureHunts WHERE serverId = ? AND (pointsRequired IS NULL OR pointsRequired <= ?)",
							new String[]{ params.get("hunt"), Integer.toString(totalPoints)});
					// The hunt-level survey row comes back only when pointsRequired is null or at
					// most the total. With 20 required and 15 earned there is no row. When
					// pointsRequired is 0 the total stays 0, and 0 <= 0 passes.
					if (secondaryGoals.moveToNext() && secondaryGoals.getString(0) != null && secondaryGoals.getString(0).length() > 0) {
						String query = "SELECT rowId FROM survey_responses WHERE surveyServerId = ?"; 
						String[] queryParams = null;
						// When the goal has an exhibitor, earlier responses are matched by that
						// exhibitor id; otherwise only responses with a null otherId count.
						if (eid != null && eid.length() > 0) {
							query += " AND otherId = ?";
							queryParams = new String[]	{ secondaryGoals.getString(0), eid };
						} else {
							query += " AND otherId IS NULL";
							queryParams = new String[]	{ secondaryGoals.getString(0) };
						}
						
						if(!UserDatabase.queryHasResults(ctx, query, queryParams)) {
							params.put("survey", secondaryGoals.getString(0));
							surveys.add(secondaryGoals.getString(0));
						}
					}
				}
				
				
				// With surveys queued, the OK button opens SurveyFragment with the survey list,
				// the exhibitor id and the goal's server id.
				if (!surveys.isEmpty()) {
					//udate button iwth onclick
					builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Fragment frag = new SurveyFragment();
							Bundle b = new Bundle();
							
							b.putString("type", "hunt");
							b.putStringArrayList("surveys", surveys);
							if (eid != null) { b.putString("otherId", eid); }
							b.putString("surveyGoalId", code);
							
							frag.setArguments(b);
				        	
				        	if (from != null && frag != null && activity != null && activity instanceof FragmentLauncher) {
					            PanesActivity aActivity = (PanesActivity) activity;
					            aActivity.addFragment(from, frag);
					        }
				        	
						}
					});
				} else {
					builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
				}
				
			} else {
				//no id was found, error! 
				builder.setTitle(SyncEngine.localizeString(ctx, "invalidCodeTitle", "Failure"));
				builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
				builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
			}
			// The dialog is shown on the UI thread because this handler may run on the JavaScript
			// bridge thread.
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					builder.create().show();
				}
			});		
		}
		} else if (params.get("code") != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			String exhibitorId = null;
			String surveyHuntId=null, surveyCode=null, surveyGoalId=null;
			// This profile prompt passes only the code to the profile screen, because no hunt is
			// known.
			if (!MyProfileFragment.profileFilledOut(ctx)) {
				//setup an alertdialog to forward to the profile and add this to the uri
				
			    builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
			    builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
			    builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {
			        public void onClick(final DialogInterface dialog, final int id) {
			        	MyProfileFragment f = new MyProfileFragment();
			        	Bundle b = new Bundle();
			        	b.putBoolean("treasureHunt", true);
			        	b.putString("code", p.get("code"));
			        	f.setArguments(b);
			        	
			        	if (from != null && f != null && activity != null && activity instanceof FragmentLauncher) {
				            PanesActivity aActivity = (PanesActivity) activity;
				            aActivity.addFragment(from,f);
				        }
			        	
			        }
			    })
			    .setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null);
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						builder.show();
					}
				});

			} else {
			// These flags record whether any hunt matched the code and whether any hunt already
			// had it recorded; together they choose the final dialog.
			boolean matches = false;
			boolean alreadyEntered = false;
			//no hunt given, so check the code against every hunt
			QueryResults qah = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, surveyId FROM treasureHunts", null);

			while (qah.moveToNext()) {
				String itemCode = TreasureHuntFragment.computeSHA1(qah.getString(0) + "p6ag9SEqaDRerECrastudRuyachuTa9H" + params.get("code").toLowerCase());
				QueryResults qrg = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, treasureHuntId, surveyId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?", 
						new String[]{ itemCode });


				Cursor qr = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", new String[]{qah.getString(0), params.get("code").toLowerCase()});
				
				// A hunt that already has this code is skipped, but the loop goes on, so the same
				// code can still complete goals in other hunts.
				if (qr.moveToNext()) {
					alreadyEntered = true;
					qr.close();
					continue;
				}
				
				if (qrg.moveToNext()) {
					if (qrg.getString(3) != null && SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)) {
						// A visit is recorded only when the goal has an exhibitor and the feature
						// flag is on. Column 3 is then stored again below whether or not the flag
						// is on.
						exhibitorId = qrg.getString(3);
						//handle exhibitor recording
						UserDatabase.visitExhibitor(ctx, exhibitorId);
					}
					matches = true;
					String huntId = qah.getString(0);
					String code = params.get("code").toLowerCase();
					String id = qrg.getString(0);
					exhibitorId = qrg.getString(3);
					//push goal to completed goals
					
					QueryResults countTotalGoals = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[]{huntId});
					Cursor countYourGoals = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM completedGoals WHERE huntId = ?", new String[]{qah.getString(0)});
					countTotalGoals.moveToFirst();
					countYourGoals.moveToFirst();
					if (countYourGoals.getCount() <= countTotalGoals.getCount()) {
						if (qah.getString(1) != null && qah.getString(1).length() > 0) {
							params.put("survey", qah.getString(1));
							surveys.add(qah.getString(1));
						} else if (qrg.getString(2) != null && qrg.getString(2).length() > 0) {
							params.put("survey", qrg.getString(2));
							surveys.add(qrg.getString(2));
						}
					}
					
					countYourGoals.close();
					// With no survey queued, the completion is written at once. Otherwise writing
					// it is deferred, and the ids are kept for the survey screen. Because surveys
					// builds up across the loop, once any hunt has queued a survey, later matches
					// are not written here, and the kept ids belong to the last match.
					if (surveys.isEmpty()) {
						UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)", 
								new String[]{huntId, code, id, Long.toString((new Date()).getTime() / 1000)});
					} else { //for our anonymous class because it needs to be final
						surveyHuntId = huntId;
						surveyCode = code;
						surveyGoalId = id;
					}
				}
				qr.close();
			}
			
			// Order of dialogs: success with no survey, then already entered, then failure.
			// Failure is chosen only when no survey was queued either.
			if (matches && surveys.isEmpty()) {
				UserDatabase.logAction(ctx, "ValidHuntCodeEntered", params.get("code"));
				
				builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
				builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
			} else if (alreadyEntered) {
				builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already checked in"));
				builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
			} else if (surveys.isEmpty()) {
				UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", params.get("code"));
				builder.setTitle(SyncEngine.localizeString(ctx, "invalidCodeTitle", "Failure"));
				builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
			}
			
			// When a survey is queued, a separate non-cancelable dialog is shown. Its OK button
			// opens SurveyFragment with the deferred hunt id, code, goal id and exhibitor id.
			if (!surveys.isEmpty()) {
				final String finalSurveyHuntId = surveyHuntId;
				final String finalSurveyCode = surveyCode;
				final String finalSurveyGoalId = surveyGoalId;
				final String exhibitorIdFinal = exhibitorId;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder b = new AlertDialog.Builder(a);

				        b.setTitle(SyncEngine.localizeString(a, "Success"));
				        b.setMessage(SyncEngine.localizeString(a, "codeEntrySurveyMessage", "Please fill out the following survey to complete this goal."));
				        b.setCancelable(false);
				        b.setPositiveButton(SyncEngine.localizeString(a, "OK"), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();

								Fragment frag = new SurveyFragment();
								Bundle args = new Bundle();
								args.putStringArrayList("surveys", surveys);
								args.putString("type", "hunt");
								args.putString("surveyHuntId", finalSurveyHuntId);
								args.putString("surveyCode", finalSurveyCode);
								args.putString("surveyGoalId", finalSurveyGoalId);
								if (exhibitorIdFinal != null) { args.putString("otherId", exhibitorIdFinal); }
								frag.setArguments(args);

								if (from != null && frag != null && activity != null && activity instanceof FragmentLauncher) {
									PanesActivity aActivity = (PanesActivity) activity;
									aActivity.addFragment(from, frag);
								}
				            }
				        });
				        b.show();
					}
				});
			} else {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The OK button is added here, so it appears on the success,
						// already-entered and failure dialogs alike.
						builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
						builder.create().show();
					}
				});
			}
			
			}
		}
	}
	

	public TreasureHuntFragment() {
		// fragmentTag, set in the parent class, is set to this class's TAG.
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	private void init() {
		Bundle extras = getArguments();
		
		ShowDatabase db = FMDatabase.getDatabase(activity);	
		
		this.templateInterface = new TreasureHuntTemplateInterface();
		
		templateInterface.setWebview(webView);
		
		myProfileRequiredFields = new HashMap<String,Boolean>();
		
		myProfileRequiredFields.put("first_name", true);
		myProfileRequiredFields.put("last_name", true);
		myProfileRequiredFields.put("email", true);

                // The arguments must hold "id"; with no argument bundle this line throws.
                huntId = extras.getString("id");
                openToGoal = extras.containsKey("openToGoal") ? extras.getString("openToGoal") : null;
		
		QueryResults qr = db.rawQuery("SELECT serverId, name, template, pointsRequired FROM treasureHunts WHERE serverId =?", 
				new String[]{ huntId });
		
		// This assumes the hunt row exists. The name, template and pointsRequired are all read
		// from this row.
		qr.moveToFirst();
		
		setTimedAction("Treasure Hunt");
		setTimedId(huntId);
		setActionBarTitle(qr.getString(1));
		UserDatabase.timeAction(activity, "TreasureHunt", huntId);
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		
		// A pending survey URI saved in preferences is used once: it is removed and committed
		// before it is launched, so a later init does not launch it again.
		if (prefs.contains("pendingSurveyQuestion")) {
			SharedPreferences.Editor editor = prefs.edit();
			Uri uri = Uri.parse(prefs.getString("pendingSurveyQuestion", null));
			if (uri != null) {
				editor.remove("pendingSurveyQuestion");
				editor.commit();
				PanesURILauncher.launchUri(activity, uri, this);
            }
		}
		
		// The hunt row holds the template. Placeholders are assigned first, then parseGoals fills
		// in the goal blocks, and the main block is parsed last.
		Template tpl = new Template(qr.getString(2));

		tpl.assign("URLSCHEME", SyncEngine.urlscheme(activity));
		
		tpl.assign("HUNTID", huntId);
		tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		
		// This must be set before parseGoals, which reads it to count points.
		pointsRequired = qr.getInt(3);
                
		
		parseGoals(tpl, qr);

		tpl.parse("main");
		
		String finalHtml = tpl.out();


		// The JavaScript that submitCode injects calls the object registered under the name
		// "Android".
		webView.addJavascriptInterface(new TreasureHuntWebInterface(activity), "Android");
		webView.setBackgroundColor(0);
        webView.setBackgroundResource(android.R.color.white);
        // A base URL under android_asset lets the page load local files such as the jquery.js
        // assigned above.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", finalHtml, "text/html", "UTF-8", null);
        
        templateInterface.setTemplateLoaded(activity);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		boolean val = false;
		
		if (url.contains("huntCode") && !url.contains("code=")) {
			templateInterface.submitCode();
			val = true;
		} else {
			val = super.shouldOverrideUrlLoading(view, url);
			if (url.contains("huntCode?")) {
				updateAll();
			}
		}
		
		return val;
	}
	
	/**
	 * Rebuilds the page as init does, but leaves out deleted hunts and keeps the pointsRequired
	 * that init read. It runs on resume, after a code is submitted and after huntCode links.
	 */
	protected void updateAll() {
		QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name, template FROM treasureHunts WHERE serverId = ? AND deleted <> 1", 
				new String[]{ huntId });
		
		qr.moveToFirst();
		
		final Template tpl = new Template(qr.getString(2));

		tpl.assign("URLSCHEME", SyncEngine.urlscheme(activity));
		
		tpl.assign("HUNTID", huntId);
		tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		parseGoals(tpl, qr);
	
		tpl.parse("main");
		
		this.webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
	}
	
	/**
	 * Fills one goal row per goal in the template and decides which summary blocks appear. A goal
	 * counts as completed when any stored code for this hunt hashes to its codeHash.
	 */
	private void parseGoals(Template tpl, QueryResults qr) {
		List<TreasureHuntGoal> goals = null;
		try {
			 goals = CoreAppsDatabase.getInstance(activity).query(TreasureHuntGoal.class, "treasureHuntId = ? AND deleted <> 1", 
					new String[] { huntId }, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			goals = new ArrayList<TreasureHuntGoal>();
		}
		boolean hasGoals = false;
		boolean finishedAll = true;
		boolean pointsMet = false;
		int totalPoints = 0;
		for ( TreasureHuntGoal goal : goals ) {
			hasGoals = true;
			// Link choice, in order: the goal's own link, then its exhibitor page, then its map
			// place, then the plain name with no link.
			if (goal.link != null) {
				String setup = "<a name=\"" + encodeHtml(goal.serverId) + "\" href=\"" + encodeHtml(goal.link) + "\">" + encodeHtml(goal.name) + "</a>";
				tpl.assign("GOALNAME", setup);
			} else if (goal.exhibitorId != null) {
					String setup = "<a name=\"" + encodeHtml(goal.serverId) + "\" href=\"" + encodeHtml(SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + goal.exhibitorId) + "\">" + encodeHtml(goal.name) + "</a>"; 
					tpl.assign("GOALNAME", setup);
			} else if (goal.placeId != null) {
				String href = SyncEngine.urlscheme(activity) + "://map?map=" + goal.placeId;
				
				// The route end point is added only when both coordinates are present. For
				// example, place 7 with x 10 and y 20 gives
				// map?map=7&endRoutePointX=10&endRoutePointY=20.
				if (goal.x != null && goal.y != null) {
					href += "&endRoutePointX=" + goal.x + "&endRoutePointY=" + goal.y;
				}
				String setup = "<a name=\"" + encodeHtml(goal.serverId) + "\" href=\"" + encodeHtml(href);
				setup += "\">" + encodeHtml(goal.name) + "</a>";
				tpl.assign("GOALNAME", setup);
			} else {
				// A null name is passed on as null instead of being encoded.
				tpl.assign("GOALNAME", goal.name != null ? encodeHtml(goal.name) : goal.name);
			}
			
			if (goal.description != null) {
				// Unlike the name, the description goes in as-is, so any markup it holds reaches
				// the page.
				tpl.assign("DESCRIPTION", goal.description);
			} else {
				tpl.assign("DESCRIPTION", "");
			}
			
			if (goal.points != null && goal.points > 0) {
				tpl.assign("POINTS", goal.points.toString());
				// The points sub-block is added only for goals with positive points.
				tpl.parse("main.goals.goal.points");
			}
			
			// All completions for this hunt are read again for each goal. Each stored code is
			// hashed with the hunt id from column 0 of the hunt row and compared with the goal's
			// hash.
			Cursor cCompletedGoals = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid, goalCode FROM completedGoals WHERE huntId = ?" , 
					new String[]{huntId });
			boolean goalCompleted = false;
			
			while (cCompletedGoals.moveToNext() && !goalCompleted) {
				String goalCode = cCompletedGoals.getString(1);
				String computedHash = TreasureHuntFragment.computeTreasureHuntSha1(qr.getString(0), goalCode);
				
				if ( computedHash.equals(goal.codeHash ) ) {
					goalCompleted = true;
					// Example: with 10 required and completed goals worth 4 and 7, the total
					// becomes 4 and then 11, which meets the requirement and sets pointsMet.
					if (goal.points != null && goal.points > 0 && this.pointsRequired > 0) { //points only count when the hunt requires them
						totalPoints+=goal.points;
						if (totalPoints >= this.pointsRequired) {
							pointsMet = true;
						}
					}
				}
				
			}
			
			cCompletedGoals.close();
			
			if (goalCompleted) {
				tpl.assign("GOALCOMPLETED", "completed");
			} else {
				tpl.assign("GOALCOMPLETED", "notcompleted");
				finishedAll = false;
			}
			
			// TOTALPOINTS is the running total up to this goal, so each row shows the points
			// earned so far.
			tpl.assign("TOTALPOINTS", Integer.toString(totalPoints));
			
			tpl.assign("GOALID", goal.serverId);
			
			// Parsing the goal block once per goal adds one row for each.
			tpl.parse("main.goals.goal");
		}
		
		if (hasGoals == true) {
			tpl.parse("main.goals");
		}
		
		if (!MyProfileFragment.profileFilledOut(activity, myProfileRequiredFields)) {
			tpl.parse("main.noprofile");
		}
		// The completed block appears when every goal is done or the required points have been
		// reached.
		if (finishedAll || pointsMet) {
			tpl.parse("main.completed");
		}
	}
        
	/**
	 * Returns the SHA-1 digest as 40 lower-case hex characters, or null if hashing throws.
	 * getBytes uses the platform's default charset.
	 */
	public static String computeSHA1(String text) {
        try {
	        MessageDigest md = MessageDigest.getInstance("SHA");
	        md.reset();
	        md.update(text.getBytes());
	        byte[] mdbytes = md.digest();

	        StringBuffer md5HashCode = new StringBuffer(md.getDigestLength() * 2);
	        for (int i = 0; i < md.getDigestLength(); i++) {
		        // Signed bytes are made unsigned, so -1 becomes 255, which is "ff". A one-digit
		        // result such as "a" for 10 gets a leading zero, giving "0a".
		        String hex = Integer.toHexString(mdbytes[i] < 0 ? mdbytes[i]+256 : mdbytes[i]);
		        if (hex.length() == 1) {
			        md5HashCode.append('0');
		        }
			md5HashCode.append(hex);
	        }

		return md5HashCode.toString();
	    } catch (Exception ignored) {}

        return null;
	}
	
	private static String encodeHtml(Object value) {
		// String.valueOf turns null into "null" before encoding.
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	public static String computeTreasureHuntSha1(String huntId, String goalCode) {
		// The goal code is lower-cased here, just as handleHuntCode does before hashing; a null
		// goal code throws.
		return Utils.computeSHA1(huntId + "p6ag9SEqaDRerECrastudRuyachuTa9H" + goalCode.toLowerCase());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateAll();
	}
    
	/**
	 * Adds submitCode on top of the base template interface. It runs JavaScript in the page that
	 * reads the first "code" input, and the first "hunt" input or an empty string when there is
	 * none, and passes both to onCodeSubmit.
	 */
	class TreasureHuntTemplateInterface extends TemplateInterface {
		public void submitCode() {
			executeUiJavascript(TreasureHuntFragment.this.activity, "Android.onCodeSubmit(document.getElementsByName(\"code\")[0].value, document.getElementsByName(\"hunt\").length > 0 ? document.getElementsByName(\"hunt\")[0].value : \"\");");
		}
	
	}
	
	/**
	 * The object the page calls as "Android". It keeps a context, but its handler works through
	 * the fragment's activity.
	 */
	private class TreasureHuntWebInterface {
	    Context ctx;

	    /** Instantiate the interface and set the context */
	    public TreasureHuntWebInterface(Context c) {
	        ctx = c;
	    }

	    /** Handle a code submitted from the web page */
	    @JavascriptInterface
	    public void onCodeSubmit(String code, String hunt) {
	    	// A null code becomes empty. An empty hunt leaves out the "hunt" key, which sends
	    	// handleHuntCode down the code-only path.
	    	if (code == null) { code = "";  } 
	    	HashMap<String, String> params = new HashMap<String, String>();
	    	params.put("code", code);
	    	if (hunt.length() > 0) { params.put("hunt", hunt); }
	        handleHuntCode(activity, TreasureHuntFragment.this, params);
	        // updateAll reloads the web view, so it is posted to the UI thread; this callback
	        // comes in on the JavaScript bridge thread.
	        activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
			        updateAll();
				}
	        	
	        });
	    }
	}

}
