package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Menu of the distinct people groups with an "All" row above it. The "All" row opens the
 * unfiltered people list, and tapping a group opens the list filtered by its "groupName".
 */
public class PeopleGroupsFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "PeopleGroupsFragment";
	private static final String CAPTION_CONTEXT = "People";

	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	int scrollPosition = 0;

	public PeopleGroupsFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("People Groups");
		new InitializePeopleGroupsTask().execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TimedFragment f = new PeopleListFragment();
		Bundle args = new Bundle();
		args.putString("groupName", (String) parent.getAdapter().getItem(position));
		f.setArguments(args);
		addFragment(this, f);
	}

	@Override
	public void onClick(View view) {
		addFragment(this, new PeopleListFragment());
	}

	private class InitializePeopleGroupsTask extends AsyncTask<Void, Void, List<String>> {
		String allString;
		String browseString;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "People", "People", CAPTION_CONTEXT));
			allString = SyncEngine.localizeString(activity, "All %%People%%", "All %%People%%", CAPTION_CONTEXT);
			browseString = SyncEngine.localizeString(activity, "Browse by Group", "Browse by Group", CAPTION_CONTEXT);

			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			rowMetrics = menuMetrics.optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) {
				imageLoader.init(SyncEngine.getImageLoaderConfig(activity));
			}
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

			List<String> groups = new ArrayList<String>();
			try {
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT groupName FROM personGroups WHERE groupName IS NOT NULL AND length(groupName) > 0 AND deleted <> 1 ORDER BY upper(groupName)", null);
				while (c.moveToNext()) {
					groups.add(c.getString(0));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			return groups;
		}

		@Override
		public void onPostExecute(List<String> groups) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(new GroupsAdapter(groups));
			lv.setOnItemClickListener(PeopleGroupsFragment.this);
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}

			LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
			LinearLayout.LayoutParams layoutParams;
			if (all.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) all.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, all, layoutParams);
			((TextView) all.findViewById(R.id.list_complex_title)).setText(allString);
			all.setOnClickListener(PeopleGroupsFragment.this);
			imageLoader.displayImage(disclosureIconPath, (ImageView) all.findViewById(R.id.arrow), imageDisplayOptions);

			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			if (groupsHeader.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			groupsHeader.setLayoutParams(layoutParams);
			((TextView) parentView.findViewById(R.id.list_header_title)).setText(browseString);

			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			dismissProgressDialog();
		}
	}

	private class GroupsAdapter extends BaseAdapter {
		List<String> groups;

		public GroupsAdapter(List<String> groups) {
			this.groups = groups;
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = ListUtils.getMenuLayout(activity);
				imageLoader.displayImage(disclosureIconPath, (ImageView) v.findViewById(R.id.arrow), imageDisplayOptions);
			}
			((TextView) v.findViewById(R.id.list_complex_title)).setText(groups.get(position));
			return v;
		}
	}
}
