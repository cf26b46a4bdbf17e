/*
 * Lists live coupon ads as banner images and sends a tap to an offer page, an action URL or an
 * exhibitor page. The factory returns this fragment only when at least one live coupon exists. A
 * background task loads every live coupon, ordered by vendor name, into the ads field, which both
 * the adapter and onItemClick read by position.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.iabevents.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpecialOffersFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "SpecialOffersFragment";
	List<AdEngine.Ad> ads;

	/**
	 * Returns null when there is no live coupon, so callers get no fragment for this action.
	 */
	public static TimedFragment handleSpecialOffersAction(Context ctx, HashMap<String,String> parameters) {
		if( AdEngine.queryHasResults(ctx, "SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0 LIMIT 1",null) ) {
			return new SpecialOffersFragment();
		}
		
		return null;
	}
	
	public SpecialOffersFragment() {

		fragmentTag = TAG;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater,container,savedInstanceState,R.layout.exhibitors_list);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Special Offers");

		init();
	}
	private void init() {
		new InitializeSpecialOffersTask().execute();
	}
	
	private class InitializeSpecialOffersTask extends AsyncTask<Void, Void, List<AdEngine.Ad>> {
		@Override
		protected void onPreExecute() {
			((EditText)findViewById(R.id.searchText)).setVisibility(View.GONE);
			setActionBarTitle(SyncEngine.localizeString(activity,"Special Offers"));
		}

		@Override
		protected List<AdEngine.Ad> doInBackground(Void... params) {
			

			// The field is replaced here and shared with onItemClick. The same list is handed to
			// the adapter in onPostExecute, so positions match in both.
			ads = new ArrayList<AdEngine.Ad>();
			String sql;
	
			sql = "SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, action FROM ads WHERE type = 'coupon' AND live <> 0 ORDER BY upper(vendor)";
			
			Cursor adsCursor = null;
			// On any error, the ads read so far are kept and shown; the cursor is closed in every
			// case.
			try {
				 adsCursor = AdEngine.getDatabase(activity).rawQuery(sql, null);

				
				while(adsCursor.moveToNext()) {
					AdEngine.Ad ad = new AdEngine.Ad();
					ad.rowid = adsCursor.getLong(0);
					ad.bannerImageURL = adsCursor.getString(1);
					ad.vendor = adsCursor.getString(2);
					ad.landingPageURL = adsCursor.getString(3);
					ad.exhibitorId = adsCursor.getString(4);
					ad.serverId = adsCursor.getString(5);
					ad.action = adsCursor.getString(6);

					ads.add(ad);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(adsCursor != null) {
					adsCursor.close();
				}
			}
				

		return ads;

		}
		
		@Override
		public void onPostExecute(List<AdEngine.Ad> ads) {
			OffersAdapter adapter = new OffersAdapter(ads);
			ListView lv = (ListView)findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			// The empty view is shown when there are no coupons and hidden otherwise.
			updateEmptyTextView(adapter);
			lv.setOnItemClickListener(SpecialOffersFragment.this);
		}
	}

	private class OffersAdapter extends BaseAdapter {
		List<AdEngine.Ad> ads;

		public OffersAdapter(List<AdEngine.Ad> ads) {
			this.ads = ads;
		}

		@Override
		public int getCount() {
			return ads.size();
		}

		@Override
		public Object getItem(int i) {
			return ads.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The ads table's rowid is used as the item id.
			return ads.get(i).rowid;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ListViewHolder holder;

		    if(view == null) {
		    	LayoutInflater inflater = LayoutInflater.from(activity); 
		    	view = inflater.inflate(R.layout.special_offer_list_row, null);
		    	
				holder = new ListViewHolder();
				holder.listImage = (ImageView) view.findViewById(R.id.imageView1);
				holder.listImage.setAdjustViewBounds(true);
				view.setTag(holder);
		    } else {
				holder = (ListViewHolder) view.getTag();
		    }
		    
			AdEngine.Ad ad = ads.get(position);
			// The banner is fetched from ImageCaching on the UI thread while binding.
			// setDensity(72) makes Android scale the bitmap as if it were authored at 72 dpi.
			Bitmap bmp = ImageCaching.imageForURL(view.getContext(), ad.bannerImageURL, true);
			bmp.setDensity(72);
			holder.listImage.setImageBitmap(bmp);
			
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The target is chosen in priority order. A landing page or any creatives lead to the
		// app's offer URL. Otherwise a full action URL is used: if its host is an installed show,
		// that URL's "url" query value is launched directly. An action without "://" is prefixed
		// with the app scheme, so "agenda" becomes "<scheme>://agenda". Otherwise an exhibitor
		// link carrying the ad id is built, and if there is nothing to open the tap is ignored.
		AdEngine.Ad ad = ads.get(position);
		if (ad != null) {
			String newUrl;
			long creativesCount = AdEngine.creativesCount(activity, ad);
			if (((ad.landingPageURL != null && ad.landingPageURL.length() > 0) || creativesCount > 0)) {
				newUrl = SyncEngine.urlscheme(activity) + "://offer?offer=" + ad.serverId;
			} else if (ad.action != null && ad.action.length() > 0) {
				if (ad.action.contains("://")) {
					Uri adUri = Uri.parse(ad.action);
					if (ShellUtils.isShowInstalled(activity, adUri.getHost())) {
						String adUrl = adUri.getQueryParameter("url");
						if (adUrl != null) {
							PanesURILauncher.launchUri(activity,
									Uri.parse(adUrl), SpecialOffersFragment.this);
							return;
						}
					}
					newUrl = ad.action; // allows for opening external urls
					// outside of the app
				} else
					newUrl = SyncEngine.urlscheme(activity) + "://" + ad.action;
			} else if (ad.exhibitorId != null && ad.exhibitorId.length() > 0) {
				newUrl = SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + ad.exhibitorId + "&ad=" + ad.serverId;
			} else {
				return;
			}

			PanesURILauncher.launchUri(activity,Uri.parse(removePosition(newUrl)), SpecialOffersFragment.this);
		}
	}
	
	private void updateEmptyTextView(ListAdapter adapter) {
		if (findViewById(android.R.id.empty) != null) {
			if (adapter == null || adapter.getCount() == 0) {
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			} else {
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Only a trailing position suffix triggers removal, but replace then drops every occurrence of
	 * it. For example, "agenda?position=right" becomes "agenda".
	 */
	private String removePosition(String url) {
		if (url.endsWith("?position=right")) {
			url = url.replace("?position=right", "");
		}
		if (url.endsWith("?position=left")) {
			url = url.replace("?position=left", "");
		}
		return url;
	}
}
