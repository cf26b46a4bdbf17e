/*
 * Shows the guided tours in a list beneath a header image and description, styled from the app's
 * list metrics. onCreateView inflates the layout, adds the header and has GuidedToursHelper load
 * the tours. onActivityCreated fills in the text and styling. onResume builds a new sectioned
 * adapter every time the fragment comes back. Tapping a row opens GuidedTourDetailFragment with
 * that tour's serverId, and the helper's shared loading dialog is dismissed once the list is set
 * up.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.GuidedTour;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import org.json.JSONObject;

public class GuidedToursListFragment extends TimedFragment {
	
	public final static String TAG = "GuidedToursListFragment";
	
	public GuidedToursListFragment() {
		super();
		fragmentTag = TAG;
	}

	private ListView list;
	/**
	 * List-style metrics set in init; tableMetrics and rowMetrics are its "table" and "row"
	 * children.
	 */
	private JSONObject listMetrics;
	private JSONObject tableMetrics;
	private JSONObject rowMetrics;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	private String disclosureIconPath;
	/**
	 * Created in onCreateView and used again in init, so init needs onCreateView to have run
	 * first.
	 */
	private View headerLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = onCreateView(inflater, container, savedInstanceState, R.layout.guided_tours_list);
		list = (ListView) v.findViewById(R.id.list);				
		
		/* Setup header view. */
		headerLayout = inflater.inflate(R.layout.guided_tours_list_header, null);
		String headerImageUrl = SyncEngine.getShowRecord(activity).optString("guided_tours_image_url");
		if (headerImageUrl != null) {
			// Gets the header image through ImageCaching; if nothing comes back, the header shows
			// no image.
			Bitmap image = ImageCaching.imageForURL(activity, headerImageUrl, false);
			if (image != null) {
				// Marking the bitmap as 72 dpi makes Android scale it up on denser screens. At 320
				// dpi it is drawn about 4.4 times its pixel size.
				image.setDensity(72);
				ImageView iv = (ImageView) headerLayout.findViewById(R.id.headerimage);
				iv.setImageBitmap(image);
			}
		}
		// Passing false makes the header unselectable, but it still takes list position 0, which
		// is why the click handler subtracts one.
		list.addHeaderView(headerLayout, null, false);
		
		// Loads the tour lists before onResume builds the adapter that reads them.
		GuidedToursHelper.init(activity);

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
		setupGuidedToursList();
	}
	
	protected void init() {
		
		setTimedAction("Guided Tour List");
		
		setActionBarTitle(SyncEngine.localizeString(activity, "Guided Tours"));
		
		TextView tvInfo = (TextView) headerLayout.findViewById(R.id.infotv);
		tvInfo.setText(SyncEngine.localizeString(activity, "GuidedToursDescription",
				"Guided Tours are a convenient way to get information about a lot of exhibitors quickly on the show floor."));

		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

		// Set up header
		headerLayout.setBackgroundColor(Color.parseColor(rowMetrics
				.optString("background-color")));
			
		// The description text takes the cell's primary font: its point size converted to sp, and
		// its colour string.
		JSONObject font = listMetrics.optJSONObject("cell").optJSONObject("primary-font");
		tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(activity, font.optInt("size")));
		tvInfo.setTextColor(Color.parseColor(font.optString("color")));
		
		// Set up row divider.
		if (rowMetrics.has("separator")) {
			// The default divider is replaced only when the row metrics define a separator; its
			// thickness is treated as dp and converted to pixels.
			JSONObject separator = rowMetrics.optJSONObject("separator");
			ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
			list.setDivider(color);
			list.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
		} 
		
		// Set up table.
		if (tableMetrics != null) {
			// Table padding becomes top and bottom margins on the list; without a padding object
			// the margins stay at zero.
			JSONObject padding = tableMetrics.optJSONObject("padding"); 
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, 
					padding.optInt("bottom"));
			list.setLayoutParams(layoutParams);
			// The background is set only when a non-empty colour string is present.
			if (tableMetrics.optString("background-color").length() > 0) list.setBackgroundColor(Color.parseColor(tableMetrics
					.optString("background-color")));
		}
		
	}
	
	/**
	 * Runs on every resume with a fresh adapter, so any tour lists the helper has reloaded appear
	 * when the user returns here.
	 */
	private void setupGuidedToursList() {
		
		final SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		
		// Only one section is added, and its title depends on whether any standard tours exist.
		if (GuidedToursHelper.hasStandardTours()) {
			adapter.addSection(
					SyncEngine.localizeString(activity, "Free Tours"),
					new GuidedToursAdapter(activity, false));
		} else {
			adapter.addSection(
					SyncEngine.localizeString(activity, "Paid Tours"),
					new GuidedToursAdapter(activity, false));
		}

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/* Subtracting one here because the adapter's position is different than
				 * the list position because of our included header view. */
				GuidedTour tour = (GuidedTour)adapter.getItem(position - 1);
				TimedFragment fragment = new GuidedTourDetailFragment();
				Bundle args = new Bundle();
				args.putString("tourId", tour.serverId);
				fragment.setArguments(args);
				
				// The detail fragment is added only when the activity implements FragmentLauncher;
				// the cast then expects that activity to be a PanesActivity.
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(GuidedToursListFragment.this, fragment);
				}
			}
		});
		
		// Closes the helper's shared loading dialog if one is showing; otherwise this does
		// nothing.
		GuidedToursHelper.dismissProgressDialog(activity);
	}
	
	/**
	 * Adapts one of the helper's cached tour lists, chosen at construction by the premium flag.
	 * The list is captured once, so refreshed data needs a new adapter.
	 */
	public class GuidedToursAdapter extends BaseAdapter {

		List<GuidedTour> guidedTours;
		boolean premium;
		Context ctx;

		public GuidedToursAdapter(Context ctx, boolean premium) {
			this.premium = premium;
			this.ctx = ctx;
			if (premium) {
				guidedTours = GuidedToursHelper.getPremiumTours();
			} else {
				guidedTours = GuidedToursHelper.getStandardTours();
			}
		}

		@Override
		public int getCount() {
			return guidedTours.size();
		}

		@Override
		public Object getItem(int i) {
			return guidedTours.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the id.
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			View view;
			ListViewHolder holder;

			// Rows are recycled. A new row looks up its child views once, keeps them in a
			// ListViewHolder tag and loads the disclosure icon then, so recycled rows keep both.
			if (convertView == null) {
				view = ListUtils.getListLayout(ctx);

				holder = new ListViewHolder();

				holder.listTitle = (TextView) view
						.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view
						.findViewById(R.id.list_complex_caption);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);

				imageLoader.displayImage(disclosureIconPath,
						holder.arrow, imageDisplayOptions);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ListViewHolder) view.getTag();
			}

			final GuidedTour oneTour = guidedTours.get(i);
			holder.listTitle.setText(oneTour.name);
			
			// Captions are changed only for premium adapters; standard rows keep the layout's
			// caption.
			if (premium) {
				if (!GuidedToursHelper.isTourOwned(oneTour)) {
					String price = GuidedToursHelper.getPrice(oneTour);
					holder.listCaption.setVisibility(View.VISIBLE);
					// A known price is shown directly. Otherwise the caption is blanked and placed
					// in the helper's waiting list under the tour's productId.
					if (price != null) {
						holder.listCaption.setText(price);
					} else {
						holder.listCaption.setText("");
						/* Add this caption to the price waiting list.  */
						GuidedToursHelper.addToPriceWaitingList(oneTour.productId, holder.listCaption);
					}
				} else {
					// Owned premium tours show the localized "Purchased" text instead of a price.
					holder.listCaption.setText(SyncEngine.localizeString(ctx, "Purchased"));
					holder.listCaption.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}
	}
}
