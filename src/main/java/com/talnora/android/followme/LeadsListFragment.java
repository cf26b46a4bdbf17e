/*
 * Lists the leads stored in the user database and provides static helpers for lead capture. After
 * the activity is created, an AsyncTask loads every row of the leads table in the background into
 * an adapter. The task then binds that adapter to the list: a click opens a detail fragment for
 * the row, and a long click asks to delete it and then reruns the load. Static helpers read the
 * two scanner preference flags, check for unsynced leads, fetch one lead by badge or row id,
 * choose which lead survey id applies, and show a settings dialog that writes those flags. The
 * image loader, display options and disclosure icon path are static fields that the load task sets
 * and the adapter reads.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeadsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	public static final String TAG="LeadsListFragment";
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	private static String disclosureIconPath;
	/**
	 * Quick capture defaults to false and lead survey capture to true; the getters and the
	 * settings dialog use the same defaults, so an unset preference reads the same everywhere.
	 */
	private static final String QUICK_CAPTURE_KEY = "QuickCapture";
	private static final String LEAD_SURVEY_CAPTURE_KEY = "leadSurveyCapture";

	public LeadsListFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
		// The search bar is hidden, and filterList below does nothing.
		view.findViewById(com.evernote.androidsdk.R.id.search_bar).setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Leads");
		init();
	}
	
	private void init() {
		new InitializeLeadsTask().execute();
	}
	
	/**
	 * Returns the lead survey id to use, or null. When a linked exhibitor id is stored, that
	 * exhibitor's "lead_survey_id" attribute is looked up first. The feature check then receives
	 * "exhibitor survey found and show not over" as its third argument. If the feature is off, the
	 * result is null. If it is on and no exhibitor survey was found, the show record's
	 * "lead_survey_id" is used. Example: exhibitor survey "S1" before the show end gives the
	 * feature check true and returns "S1".
	 */
	public static String getExhibitorLeadSurvey(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		String exhibitorServerId = prefs.getString("linkedStaffExhibitorId", null);
		boolean hasExhibitorLeadSurvey = false;
		String leadSurveyId = null;
		if (exhibitorServerId != null) {
			// The inner join only matches when the exhibitor row exists; only the first returned
			// value is used.
			QueryResults exhibitorLeadSurveyCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM objectAttributes INNER JOIN exhibitors ON objectAttributes.objectId = exhibitors.serverId WHERE exhibitors.serverId = ? AND objectAttributes.name = 'lead_survey_id' AND objectAttributes.objectType = 'exhibitor'", new String[] {exhibitorServerId});
			if (exhibitorLeadSurveyCursor.moveToFirst()) {
				leadSurveyId = exhibitorLeadSurveyCursor.getString(0);
			}
			hasExhibitorLeadSurvey = leadSurveyId != null;
		}
		Date now = new Date();
		Date showEndDate = FMDatabase.getShowEndDate(ctx);
		// The show counts as over only once the current time is strictly after the end time.
		boolean isShowOver = now.getTime() > showEndDate.getTime();
		if(!SyncEngine.isFeatureEnabled(ctx,"showExhibitorPortalSurveyTab", hasExhibitorLeadSurvey && !isShowOver)) {
			leadSurveyId = null;
		} else {
			if(!hasExhibitorLeadSurvey) {
				leadSurveyId = SyncEngine.getShowRecord(ctx).optString("lead_survey_id", null);
			}
		}
		return leadSurveyId;
	}

	/**
	 * onPreExecute prepares the shared image loader and the empty text on the UI thread,
	 * doInBackground reads the leads table, and onPostExecute attaches the adapter and listeners.
	 */
	private class InitializeLeadsTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		public void onPreExecute() {
			((TextView)findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(activity,"No captured leads to display"));
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			options = ListUtils.getListDisplayImageOptions();
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Leads"));
			setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search")+" "+SyncEngine.localizeString(activity, "Leads"));
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,"img-list-item-disclosure");
			
			// The database read happens here, off the main thread; the adapter keeps the returned
			// list as is.
			return new LeadsAdapter(getAllLeads(activity));
	
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(LeadsListFragment.this);
			lv.setOnItemLongClickListener(LeadsListFragment.this);
			TextView nothing = (TextView)parentView.findViewById(android.R.id.empty);
			// An empty adapter shows the "not captured any" message in place of the list.
			if (adapter.isEmpty()) {
				nothing.setVisibility(View.VISIBLE);
				nothing.setText(SyncEngine.localizeString(activity, "You have not captured any %%Leads%%"));
			} else {
				nothing.setVisibility(View.GONE);
			}
		}
	}

	private class LeadsAdapter extends BaseAdapter {
		List<Lead> leadsList;
		Context ctx;
		public LeadsAdapter(List<Lead> leadsList) {
			this.leadsList = leadsList;
			this.ctx = activity;
		}
	
		public int getCount() {
			return leadsList.size();
		}
	
		public Object getItem(int position) {
			return leadsList.get(position);
		}
	
		public long getItemId(int position) {
			// The row id serves as the item id, which both the click handler and the delete dialog
			// use as the lead key.
			return leadsList.get(position).rowId;
		}
	
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			// A new row layout is inflated only when no recycled view is passed in; otherwise the
			// holder stored in the tag is reused.
			if (view == null) {
				holder = new ListViewHolder();
				view = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)view.findViewById(R.id.list_complex_caption);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			ImageView arrow = (ImageView)view.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath,arrow, options);
			
			try {
				Lead lead = leadsList.get(position);
				if (lead == null) {
					lead = new Lead();
				}
				// These assignments change the Lead objects in the list itself. A null first name
				// becomes "Pending", so the next branch shows such a lead by its badge id. For
				// example, firstName null and badgeId "B7" give the title "B7" and the localized
				// caption "Pending...".
				lead.firstName = lead.firstName == null ? "Pending" : lead.firstName;
				lead.lastName = lead.lastName == null ? "" : lead.lastName;
				lead.company = lead.company == null ? "" : lead.company;
				
				String name,
				company;
				if(lead.firstName.equals("Pending")){
					name = lead.badgeId;
					company = SyncEngine.localizeString(ctx, "Pending...");
				}else{
					name = lead.firstName + " " + lead.lastName;
					company = lead.company;
				}
				holder.listTitle.setText(name);
				if (company != null) {
					holder.listCaption.setText(company);
					holder.listCaption.setVisibility(View.VISIBLE);
				}
				ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
				ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			} catch(Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			return view;
		}

	}

	@Override
	public void filterList() {}

	/**
	 * id comes from getItemId, so the detail fragment receives the lead's row id under "id".
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		args.putLong("id", id);
		LeadDetailFragment frag = new LeadDetailFragment();
		frag.setArguments(args);
		this.addFragment(frag);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Delete %%Lead%%"));
		builder.setMessage(SyncEngine.localizeString(activity, "Would you like to delete this %%lead%%?"));
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				UserDatabase.getDatabase(activity).delete("leads", "rowId = ?", new String[] {Long.toString(id)});
				// init starts a new load task, which rebuilds the adapter from the database so the
				// deleted row disappears.
				init();
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
		builder.show();
		return true;
	}

	/**
	 * Reads columns by position, so the getter indexes must follow the SELECT order. With no ORDER
	 * BY, rows keep the order SQLite returns them in. The cursor is closed in the finally block
	 * even if a read throws.
	 */
	private static List<Lead> getAllLeads(Context ctx) {
		List<Lead> leadsList = new ArrayList<Lead>();
		Cursor leads = null;
		try {
			leads = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, title, firstname, lastName, date, badgeId, company FROM leads", null);
			while (leads.moveToNext()) {
				Lead lead = new Lead();
				lead.rowId = leads.getLong(0);
				lead.title = leads.getString(1);
				lead.firstName = leads.getString(2);
				lead.lastName = leads.getString(3);
				lead.date = leads.getLong(4);
				lead.badgeId = leads.getString(5);
				lead.company = leads.getString(6);
				leadsList.add(lead);
			}
		} finally {
			if (leads != null) {
				leads.close();
			}
		}
		return leadsList;
	}

	public static Lead getLead(Context ctx, long rowId) {
		return getLead(ctx, rowId, null);
	}

	/**
	 * A non-null badgeId takes precedence and rowId is then ignored. If no row matches, the method
	 * returns null; if several rows share a badge id, only the first is used. The cursor is always
	 * closed.
	 */
	public static Lead getLead(Context ctx, long rowId, String badgeId) {
		Lead lead = null;
		Cursor leadCursor = null;
		try {
			//Query by badgeId if one is given, otherwise by rowId
			if (badgeId != null) {
				leadCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT badgeId, firstName, lastName, title, company, phone, date, email, rowId FROM leads WHERE badgeId = ?", new String[] {badgeId});
			} else {
				leadCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT badgeId, firstName, lastName, title, company, phone, date, email, rowId FROM leads WHERE rowId = ?", new String[] {Long.toString(rowId)});
			}
			if (leadCursor.moveToFirst()) {
				lead = new Lead();
				lead.badgeId = leadCursor.getString(0);
				lead.firstName = leadCursor.getString(1);
				lead.lastName = leadCursor.getString(2);
				lead.title = leadCursor.getString(3);
				lead.company = leadCursor.getString(4);
				lead.phone = leadCursor.getString(5);
				lead.date = leadCursor.getLong(6);
				lead.email = leadCursor.getString(7);
				lead.rowId = leadCursor.getLong(8);
			}
		} finally {
			if (leadCursor != null) {
				leadCursor.close();
			}
		}
		return lead;
	}


	public interface ScannerCallback {
		void resetScanner();
		TimedFragment getFragment();
		void removeOrientationLock();
		void displayCodeEntryDialog();
	}

	public static boolean leadSurveyCaptureEnabled(Context ctx){
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(LEAD_SURVEY_CAPTURE_KEY, true);
	}

	public static boolean isQuickCaptureEnabled(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(QUICK_CAPTURE_KEY, false);
	}
	
	/**
	 * Only exhibitor devices are checked; all other devices return false. A lead whose synced
	 * value is 0 or null counts as unsynced, and LIMIT 1 is enough because only whether any such
	 * row exists matters.
	 */
	public static boolean hasUnsyncedLeads(Context ctx) {
		if(SyncEngine.isExhibitorDevice(ctx)) {
			Cursor c = null;
			try {
				c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM leads WHERE synced = 0 OR synced is null LIMIT 1", null);
				return c.moveToFirst();
			} finally {
				if(c != null) {
					c.close();
				}
			}
		}
		return false;
	}

	/**
	 * Builds and shows the scanner settings dialog. Each toggle writes its preference with commit
	 * as soon as it changes and shows a toast of the new state, so the dialog needs no save step.
	 */
	public static void showScannerSettings(final Context ctx) {
		final SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.scanner_settings);
        dialog.setTitle(SyncEngine.localizeString(ctx, "Lead Scanner Settings"));
        TextView quickCaptureText = (TextView) dialog.findViewById(R.id.quickCapture);
        quickCaptureText.setText(SyncEngine.localizeString(ctx, "Quick Capture"));
        TextView quickCaptureInfo = (TextView) dialog.findViewById(R.id.quickCaptureInfo);
        quickCaptureInfo.setText(SyncEngine.localizeString(ctx, "When Quick Capture is enabled, you can scan one lead after another. When it is disabled, you will be able to review the lead details after every scan. You can always enter notes by opening the lead from the Leads and Statistics screen."));
        ToggleButton quickCaptureToggle = (ToggleButton) dialog.findViewById(R.id.toggle);
        quickCaptureToggle.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
        quickCaptureToggle.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
        quickCaptureToggle.setChecked(prefs.getBoolean(QUICK_CAPTURE_KEY, false));
        quickCaptureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(QUICK_CAPTURE_KEY, isChecked);
				editor.commit();
				String quickCaptureState = isChecked ? SyncEngine.localizeString(ctx, "Quick Capture Enabled") : SyncEngine.localizeString(ctx, "Quick Capture Disabled");
				Toast.makeText(ctx, quickCaptureState, Toast.LENGTH_SHORT).show();
			}
		});

		RelativeLayout surveyLayout = (RelativeLayout) dialog.findViewById(R.id.surveyLayout);
        // The survey section appears when either an exhibitor survey id resolves or the show
        // record merely contains the "lead_survey_id" key; the second test does not consult the
        // feature check.
        boolean hasExhibitorLeadSurvey = LeadsListFragment.getExhibitorLeadSurvey(ctx) != null;
        boolean hasUserLeadSurvey = SyncEngine.getShowRecord(ctx).has("lead_survey_id");
        if(!hasExhibitorLeadSurvey && !hasUserLeadSurvey){
        	surveyLayout.setVisibility(View.GONE);
        }
        else {
        	surveyLayout.setVisibility(View.VISIBLE);
			TextView surveyText = (TextView) dialog.findViewById(R.id.surveyTv);
			surveyText.setText(SyncEngine.localizeString(ctx, "Show Lead Survey"));
			TextView surveyInfo = (TextView) dialog.findViewById(R.id.surveyInfo);
			surveyInfo.setText(SyncEngine.localizeString(ctx, "showLeadSurveyHelp", "When lead surveys are enabled, any applicable survey will be displayed in-line as part of the lead capture process."));
			ToggleButton surveyToggle = (ToggleButton) dialog.findViewById(R.id.surveyToggle);
			surveyToggle.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
			surveyToggle.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
			surveyToggle.setChecked(prefs.getBoolean(LEAD_SURVEY_CAPTURE_KEY, true));
			surveyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(LEAD_SURVEY_CAPTURE_KEY, isChecked);
					editor.commit();
					String surveyState = isChecked ? SyncEngine.localizeString(ctx, "Show Lead Survey Enabled") : SyncEngine.localizeString(ctx, "Show Lead Survey Disabled");
					Toast.makeText(ctx, surveyState, Toast.LENGTH_SHORT).show();
				}
			});
        }
        dialog.show();
        // The window size is set after show so that the dialog spans the full width and wraps its
        // height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
