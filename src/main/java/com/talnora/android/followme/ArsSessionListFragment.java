/*
 * Lists ongoing audience-response sessions and opens the one the user taps. When the activity is
 * created, a background task shows a cancellable loading dialog and reads list metrics. It then
 * prepares the shared image loader and disclosure icon, refreshes available sessions through Ars
 * and fetches the ongoing ones. Back on the UI thread, the task binds them to the list, styles the
 * list from the table metrics and dismisses the dialog. Cancelling the dialog cancels the task and
 * leaves the fragment. A tap re-queries the ongoing sessions and opens the session at that
 * position through Ars.openArsFragment.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ArsSessionListFragment extends TimedFragment 
                                    implements   AdapterView.OnItemClickListener,
                                                 DialogInterface.OnCancelListener {
    
    /** Fragment tag used to identify fragments of this type */
    public static final String TAG = "ArsSessionListFragment";
    /** image loading */
    ImageLoader imageLoader;
    /**
     * The loader, the options and disclosureIconPath are set by the background task before the
     * adapter exists, and every row reads them in getView.
     */
    DisplayImageOptions imageDisplayOptions;
    /** disclosure icon path */
    String disclosureIconPath;
    /** json metrics */
    JSONObject listMetrics;
    /**
     * The "table" object of the default list metrics. It may be null, in which case the list keeps
     * its layout's styling.
     */
    JSONObject tableMetrics;
    /** background task */
    private InitializeArsSessionListTask initializeArsSessionListTask;
    
    public ArsSessionListFragment() {
        this.fragmentTag = TAG;
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        
        
        // Reuses the generic list-with-search layout and hides its search bar, since the sessions
        // are not searchable.
        View v = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
        v.findViewById(R.id.search_bar).setVisibility(View.GONE);
        return v;
    }
 
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("ARS Session List");
        init();
    }

    private void init() {
        initializeArsSessionListTask = new InitializeArsSessionListTask();
        initializeArsSessionListTask.execute();
    }
    
    /**
     * Binds ongoing events to rows that show each event's title and its end time.
     */
    private class ArsSessionListAdapter extends BaseAdapter {
    	
    	private LayoutInflater inflater;
    	private Context ctx;
    	List<Event> events;
    	DateFormat timeFormatter;
    	
    	public ArsSessionListAdapter(Context context,		    				                                
	                                 int resource, 
				                     List<Event> data, 
				                     String[] from,
	                                 int[] to) {

    		this.inflater = LayoutInflater.from(context);
			this.ctx = context;
			this.events = data;
		
			// The formatter uses the time zone from FMDatabase rather than the device default, so
			// end times are shown in that zone.
			this.timeFormatter = Utils.getTimeFormat(ctx);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));

		}
    	

		@Override
		public long getItemId(int pos) {
			// The item id is just the row position.
			return pos;
		}
	
		@Override
		public Object getItem(int pos) {
			return events.get(pos);
		}
	
		@Override
		public int getCount() {
			return events.size();
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v; 
			ListViewHolder holder;
			
			// A new row gets its view holder and disclosure icon once. A recycled row reuses them
			// from its tag, and only its text is rebound below.
			if (convertView == null) {
				v = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);
				holder.listCaption.setVisibility(LinearLayout.VISIBLE);
				
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ListViewHolder)v.getTag();
			}
			
			Event session = events.get(position);
	    		
			holder.listTitle.setText(session.title);
		
			// display the time the session will be over
			long durationInMs = session.duration * 60 * 1000;
			// The end time is start plus duration in minutes. For example, a start of 14:00 with a
			// duration of 45 adds 2,700,000 ms, and "%@" becomes the formatted 14:45.
			holder.listCaption.setText(SyncEngine.localizeString(ctx,"Ends at %@")
												.replace("%@", timeFormatter.format(new Date(session.date.getTime() + durationInMs))));
	    		
			return v;
		}
    }

    /**
     * Called when the loading dialog is cancelled
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Only a task that is still pending or running is cancelled. A finished task is left
        // alone, but the fragment is popped either way.
        if(initializeArsSessionListTask != null &&
           ((initializeArsSessionListTask.getStatus() == AsyncTask.Status.RUNNING) ||
           (initializeArsSessionListTask.getStatus() == AsyncTask.Status.PENDING))) {
            initializeArsSessionListTask.cancel(true);
        }
        // Popping is skipped when the fragment is already detached.
        if(isAdded()) {
            popLastFragment();
        }
    }

    private class InitializeArsSessionListTask extends AsyncTask<Void, Void, List<Event>> {
        
        ProgressDialog progressDialog;
        
        @Override
        public void onPreExecute() {
            
            ((EditText) findViewById(R.id.searchText)).setVisibility(View.GONE);
            
            // The dialog can be cancelled, and this fragment is its cancel listener, so dismissing
            // it by the user calls onCancel.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading") + "...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(ArsSessionListFragment.this);
            progressDialog.show();
            
            // Metrics are read on the UI thread before the background work starts. tableMetrics is
            // null when the metrics have no "table" entry.
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
        }

        @Override
        protected List<Event> doInBackground(Void... voids) {
            
            // Initializes the shared loader singleton with default settings before any row asks it
            // to load the icon.
            ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(activity);
            imageLoader = ImageLoader.getInstance(); 
            imageLoader.init(config);
            
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
            
            setActionBarTitle(SyncEngine.localizeString(activity, "ARS"));
            
            // Refreshes the available sessions first, so that the ongoing list returned next
            // reflects the latest data.
            Ars.updateAvailableSessions(activity);
            return Ars.getOngoingSessionsCursor(activity);
        }

        @Override
        public void onPostExecute(List<Event> openSessions) {
            
            ListView lv = (ListView) findViewById(android.R.id.list);
            // With a null or empty result, no adapter is set and the empty view is still hidden
            // below, so the list simply stays blank.
            if (openSessions!= null && openSessions.size() > 0) {
                    
                ArsSessionListAdapter adapter = new ArsSessionListAdapter(activity,
                                R.layout.generic_list_row,
                                openSessions,
                                new String[] { "title" },
                                new int[] { R.id.list_complex_title } );
                lv.setAdapter(adapter);
            }
            
            if (tableMetrics != null) {
                
                JSONObject padding = tableMetrics.optJSONObject("padding");
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Top and bottom padding from the metrics become vertical margins. A missing key
                // gives 0.
                if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
                lv.setLayoutParams(layoutParams);
                // The background is applied only when a colour string is present; Color.parseColor
                // then reads a value such as "#FFFFFF".
                if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
            }
            
            lv.setOnItemClickListener(ArsSessionListFragment.this);
            
            TextView empty = (TextView) findViewById(android.R.id.empty);
            empty.setVisibility(View.GONE);
            
            // The dialog is dismissed only while the fragment is attached and the dialog is still
            // showing.
            if (isAdded() && progressDialog != null && progressDialog.isShowing()) {

                progressDialog.dismiss();
                progressDialog = null;
            }
        } 
    }
    
    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        // Sessions are fetched again rather than taken from the adapter, so the clicked position
        // is assumed to match the order of this fresh list.
        List<Event> sessions = Ars.getOngoingSessionsCursor(activity);
        if (sessions != null && sessions.size() > 0) {
            Event session = sessions.get(position);
            // Each flag is true only when its field is exactly 1.
            boolean questionSubmittal = (1 == session.questionsEnabled); 
            boolean audienceResponseEnabled = (1 == session.audienceResponseEnabled);
            Bundle sessionParams = new Bundle();
            sessionParams.putString("serverId", session.serverId);
            sessionParams.putString("title", session.title);
            Ars.openArsFragment(activity, this, session.serverId, questionSubmittal, audienceResponseEnabled);    
            
        }
    }
    
    /**
     * Refreshes open questions each time the list comes back into view.
     */
    public void onResume() {
    	super.onResume();
    	Ars.refreshOpenQuestions(activity);
    }
    

}
