/*
 * Shows one guided tour: a header holding the image, the description and an audio download row,
 * above a list of the tour's stops. init, called from onActivityCreated, loads the tour and its
 * stops from the "tourId" argument and styles the header from the "default" list metrics. onResume
 * then does one of two things. For a premium tour that is not owned, it hides the audio row and
 * the list. Otherwise it wires up the audio row, recounts downloaded audio and builds the stops
 * adapter. The fragment acts as the ImageCaching delegate, so each imageCached callback recounts
 * the cached files. Tapping a stop opens a GuidedTourStopFragment beside this one.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.GuidedTour;
import com.talnora.android.followme.DataClasses.TourStopAsset;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import org.json.JSONObject;

public class GuidedTourDetailFragment extends TimedFragment implements ImageCaching.Delegate {
	public static final String TAG = "GuidedTourDetailFragment";
	
	private List<GuidedTourStop> stops;
	private ListView list;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	private JSONObject listMetrics, tableMetrics, rowMetrics;
	private String disclosureIconPath;
	private GuidedTour tour;
	private View headerLayout;
	
	/**
	 * These are totals across all stops, recomputed from scratch by refreshAudioFileWidget. The
	 * audio row click handler reads them to decide whether to offer a download.
	 */
	int audioFileCount, cachedAudioFileCount;
	
	public GuidedTourDetailFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = onCreateView(inflater, container, savedInstanceState, R.layout.guided_tour_detail);
				
		list = (ListView)v.findViewById(R.id.list);
		// The header is added as a non-selectable list header so it scrolls with the stops. This
		// shifts every adapter position down by one.
		headerLayout = inflater.inflate(R.layout.guided_tour_detail_header, null);
        Button purchaseButton = (Button) headerLayout.findViewById(R.id.purchaseButton);
        purchaseButton.setVisibility(View.GONE);
        list.addHeaderView(headerLayout, null, false);
		
        return v;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		init();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This relies on init having already run in onActivityCreated, because both tour and
		// headerLayout must be set.
		RelativeLayout tourAudioLayout = (RelativeLayout) headerLayout.findViewById(R.id.tourAudioLayout);
		if (GuidedToursHelper.isPremium(tour) && !GuidedToursHelper.isTourOwned(tour)) {
			tourAudioLayout.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
		} else {
			tourAudioLayout.setVisibility(View.VISIBLE);
			list.setVisibility(View.VISIBLE);
			tourAudioLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog appears only when the tour has audio, not all of it is cached,
					// and no bulk download has started. For example, 4 files with 4 cached shows
					// nothing. The started flag is static in GuidedToursHelper and is reset in
					// init.
					if (audioFileCount > 0 && cachedAudioFileCount < audioFileCount && !GuidedToursHelper.downloadAllFilesStarted)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity, "Download Audio"));
						builder.setMessage(SyncEngine.localizeString(activity, "Would you like to download all audio clips? This process will continue in the background even if you leave this screen."));
						builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), 
								new DialogInterface.OnClickListener()              
								{
						            public void onClick(DialogInterface dialog, int id) {
						            	// The flag is set before caching begins so a second tap
						            	// cannot offer another download.
						            	GuidedToursHelper.downloadAllFilesStarted = true;
						            	// Passing this fragment as the delegate lets imageCached
						            	// refresh the counts as files arrive.
						            	GuidedToursHelper.cacheAudioFiles(activity, tour.serverId, GuidedTourDetailFragment.this);
						            }
								});
					
						builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
						builder.show();
					}
				}
			});
			
			refreshAudioFileWidget();
			setupTourStopsList();
		}
	}
	
	protected void init() {
        Bundle arguments = this.getArguments();
        // The arguments must carry a "tourId". The rest of init and onResume use tour without null
        // checks.
        tour = GuidedToursHelper.getGuidedTour(activity, arguments.getString("tourId"));
        stops = GuidedToursHelper.getTourStops(activity, tour.serverId);
        // Resetting the static flag lets a reopened tour offer the download again.
        GuidedToursHelper.downloadAllFilesStarted = false;
                
		setActionBarTitle(tour.name);
		
		setTimedAction("Guided Tour Detail");
		setTimedId(tour.serverId);
		
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
	        
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		
		ImageView tourImage = (ImageView) headerLayout.findViewById(R.id.tourImage);
        if (tour.imageUrl != null) {
        	tourImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	// The tour image is forced to a fixed 500 by 500 pixel size, centred and cropped.
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(500, 500);
        	lp.gravity = Gravity.CENTER_HORIZONTAL;
        	tourImage.setLayoutParams(lp);
        	
			// Load a local version if it exists, otherwise load the remote version and cache it for later
			String tourImageUrl;
			Uri tmpUri = ImageCaching.localURLForURL(activity, tour.imageUrl, false);
			if (tmpUri != null) {
				tourImageUrl = tmpUri.toString();
			} else {
				tourImageUrl = tour.imageUrl;
				ImageCaching.cacheURL(activity, tour.imageUrl, null);
			}
			imageLoader.displayImage(tourImageUrl, tourImage, imageDisplayOptions);
        } else {
        	tourImage.setVisibility(View.GONE);
        }
        
        TextView tourDescription = (TextView) headerLayout.findViewById(R.id.tourDescription);
        // The plain-text description is converted to HTML for display, and Linkify then makes web
        // and email addresses clickable.
        tourDescription.setText(Html.fromHtml(Utils.convertPlainTextToHtml(activity, tour.description, true, 2)));
        // rowMetrics must hold a parsable "background-color", and the cell must hold a
        // "primary-font" entry. Color.parseColor throws IllegalArgumentException on an empty or
        // unknown colour string.
        tourDescription.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
        JSONObject font = listMetrics.optJSONObject("cell").optJSONObject("primary-font");
		tourDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(activity, font.optInt("size")));
		tourDescription.setTextColor(Color.parseColor(font.optString("color")));
        Linkify.addLinks(tourDescription, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		// The divider is replaced only when a separator is defined. Its thickness is given in dp
		// and converted to pixels.
		if (rowMetrics.has("separator")) {
			JSONObject separator = rowMetrics.optJSONObject("separator");
			ColorDrawable seperatorDivider = new ColorDrawable(Color.parseColor(separator.optString("color")));
			list.setDivider(seperatorDivider);
			list.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
		}
		
		// The table padding is applied as top and bottom margins on the list. The background is
		// set only when the colour string is non-empty.
		if (tableMetrics != null) {
			JSONObject padding2 = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, padding2.optInt("top"), 0, padding2.optInt("bottom"));
	    	list.setLayoutParams(lp);
	    	if (tableMetrics.optString("background-color").length() > 0) list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}
	}
	
	/**
	 * This runs both from onResume and from the caching callback. For that reason the text change
	 * is posted through runOnUiThread. Each call recounts every stop's audio files and cached
	 * audio files.
	 */
	public void refreshAudioFileWidget() {
		RelativeLayout tourAudioLayout = (RelativeLayout) headerLayout.findViewById(R.id.tourAudioLayout); 
		TextView tourAudio1 = (TextView) headerLayout.findViewById(R.id.tourAudio1);
		TextView tourAudio2 = (TextView) headerLayout.findViewById(R.id.tourAudio2);
    	
		tourAudioLayout.setVisibility(View.VISIBLE);
    	audioFileCount = 0;
    	cachedAudioFileCount = 0;
    	for (GuidedTourStop stop : stops) {
    		stop.getTourStopAssets(activity);
    		audioFileCount += stop.getAudioFileCount();
    		cachedAudioFileCount +=  stop.getCachedAudioFileCount(activity);
    	}
    	
    	final String s;
    	// A count of 0 equals 0, so a tour with no audio reads "All Audio Downloaded". As another
    	// example, 3 cached out of 5 gives "Download All Tour Audio" and "3/5 files downloaded".
    	if (audioFileCount == cachedAudioFileCount) {
    		s = SyncEngine.localizeString(activity, "All Audio Downloaded");
		} else {
    		s = SyncEngine.localizeString(activity, "Download All Tour Audio");
		}
    	
    	// The Runnable reads the fields when it runs, so it shows the latest counts.
    	activity.runOnUiThread(new Runnable() {
    		@Override
			public void run() {
    			((TextView) headerLayout.findViewById(R.id.tourAudio1)).setText(s);
    			((TextView) headerLayout.findViewById(R.id.tourAudio2)).setText(cachedAudioFileCount + "/" + audioFileCount + " " + SyncEngine.localizeString(activity, "files downloaded"));
			}
		});

    	tourAudio1.setVisibility(View.VISIBLE);
    	tourAudio2.setVisibility(View.VISIBLE);
    }
	
	private void setupTourStopsList() {
		// All stops go into a single "Tour Stops" section.
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);		     
	    adapter.addSection(SyncEngine.localizeString(activity, "Tour Stops"), new GuidedTourStopAdapter(activity));
	    list.setAdapter(adapter);
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {	            
	            // Open the detail fragment for the selected tour stop
        		Bundle args = new Bundle(); 
	            args.putString("tourId", tour.serverId); 
	            // This subtracts the list header and one further leading row, so the row at
	            // position 2 maps to stopNumber 0.
	            args.putInt("stopNumber", position-2); 
	            
	            TimedFragment fragment = new GuidedTourStopFragment(); 
	            fragment.setArguments(args);
	            
	            // The stop is opened only when the activity is a FragmentLauncher. It is then
	            // added as a pane after this fragment.
	            if (activity != null && activity instanceof FragmentLauncher) {
		            ((PanesActivity)activity).addFragment(GuidedTourDetailFragment.this, fragment);
	            } 
			}
		});
        list.invalidateViews();
	}
	
	/**
	 * Every cached file triggers a full recount of the audio totals.
	 */
	@Override
	public void imageCached(String localUrl) {
		refreshAudioFileWidget();
	}
	
	/**
	 * The adapter reads the fragment's stops field directly, and every item id is 0.
	 */
	private class GuidedTourStopAdapter extends BaseAdapter {
		Context ctx;
		int imgSize;
		
		public GuidedTourStopAdapter (Context ctx) {
			this.ctx = ctx;
			// The 50 dp thumbnail size is converted to pixels once per adapter.
			imgSize = Utils.dpToPx(ctx, 50);
		}
		
		@Override
		public int getCount() {
			return stops.size();
		}
	
		@Override
		public Object getItem(int position) {
			return stops.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ListViewHolder holder;
			// A new row is set up only once: the disclosure arrow is loaded, the thumbnail is
			// sized to imgSize and the holder is stored in the view tag. Recycled rows reuse that
			// holder.
			if (v == null) {
				v = ListUtils.getListLayout(ctx, R.layout.simplified_list_row);
			    holder = new ListViewHolder();
			    holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
			    holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
			    holder.listImage = (ImageView) v.findViewById(com.facebook.android.R.id.button);
			    holder.arrow = (ImageView) v.findViewById(R.id.arrow);
			    
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				holder.listImage.setVisibility(View.VISIBLE);
				android.view.ViewGroup.LayoutParams lp;
				if (holder.listImage.getLayoutParams() != null) {
					lp = holder.listImage.getLayoutParams();
				} else {
					lp = new AbsListView.LayoutParams(imgSize, imgSize);
				}
				lp.width = imgSize;
				lp.height = imgSize;
				holder.listImage.setLayoutParams(lp);
			    
			    v.setTag(holder);
			} else {
	            holder = (ListViewHolder) v.getTag();
	        }
			
			final GuidedTourStop oneTourStop = (GuidedTourStop)stops.get(position);
			
			holder.listTitle.setText(oneTourStop.tourStop.name);
			
		    // Build up the caption based on auxiliary information
			StringBuilder captionStringBuilder = new StringBuilder();
			// An exhibitor "A" with booth "12" produces "A, 12". With neither, the caption is made
			// INVISIBLE, which keeps the row height unchanged.
			if (oneTourStop.hasExhibitor()) {
				captionStringBuilder.append(oneTourStop.getExhibitorName(ctx));
			}
			if (oneTourStop.hasBooth()) {
				if (captionStringBuilder.length() > 0) captionStringBuilder.append(", ");
				captionStringBuilder.append(oneTourStop.getBoothName(ctx));
			}
			if (captionStringBuilder.length() > 0) {
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.listCaption.setText(captionStringBuilder.toString());
			} else {
				holder.listCaption.setVisibility(View.INVISIBLE);
			}
						
			// Display an image if there is one
			TourStopAsset oneAsset = null;
			// The first asset with a non-null imageUrl becomes the thumbnail. The assets are
			// fetched again on every bind.
			for (TourStopAsset tourStopAsset : oneTourStop.getTourStopAssets(ctx)) {
				if (tourStopAsset.imageUrl != null) {
					oneAsset = tourStopAsset;
					break;
				}
			}
			
			if (oneAsset != null) {
				// Load a local version if it exists, otherwise load the remote version and cache it for later
				String logo;
				Uri tmpUri = ImageCaching.localURLForURL(ctx, oneAsset.imageUrl, false);
				if (tmpUri != null) {
					logo = tmpUri.toString();
				} else {
					logo = oneAsset.imageUrl;
					ImageCaching.cacheURL(GuidedTourDetailFragment.this.activity, oneAsset.imageUrl, null);
				}
				
				holder.listImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(logo, holder.listImage, imageDisplayOptions);
			} else {
				// Hiding the image here stops a recycled row from showing the previous stop's
				// thumbnail.
				holder.listImage.setVisibility(View.GONE);
			}
			
			return v;
		}
	}
}
