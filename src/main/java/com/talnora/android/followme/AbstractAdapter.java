/*
 * Feeds a ListView with one row per Abstract, in list order. The constructor resolves the three
 * theme icon URLs once. getView inflates or recycles a row, fills in the title, and picks the
 * filled or empty star from UserDatabase. It also builds the row's accessibility description. The
 * star's click listener writes the toggle to UserDatabase and hands the change to FMPanesActivity;
 * getView itself never redraws a row after a tap.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One section of the abstracts list: the abstract's name with its bookmark star. Tapping the star
 * toggles the bookmark and announces it, and the list redraws on the "abstractUpdated" broadcast.
 * It may be built off the UI thread.
 */
public class AbstractAdapter extends BaseAdapter {
	private Context ctx;
	private List<Abstract> items;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	/**
	 * Theme image URLs are looked up once per adapter rather than per row.
	 */
	private String bookmarkIconPath;
	private String bookmarkIconActivePath;
	private String disclosureIconPath;

	public AbstractAdapter(Context ctx, List<Abstract> items) {
		this.ctx = ctx;
		this.items = items;
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		bookmarkIconPath = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-disclosure");
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not server ids.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListViewHolder holder;
		// A new row has its views looked up once and cached in a holder tag, and recycled rows
		// reuse that holder. The first image is hidden and the second becomes the star button. The
		// arrow never changes, so it is only loaded here.
		if (view == null) {
			view = ListUtils.getListLayout(ctx);
			holder = new ListViewHolder();
			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
			holder.listImage = (ImageView) view.findViewById(R.id.fixedSizeImage);
			holder.listImage2 = (ImageView) view.findViewById(R.id.button);
			holder.arrow = (ImageView) view.findViewById(R.id.arrow);
			holder.listImage.setVisibility(View.GONE);
			holder.listImage2.setVisibility(View.VISIBLE);
			imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}

		final Abstract item = items.get(position);
		holder.listTitle.setText(item.name);

		// A new description is built on every bind: the abstract's name first, then its bookmark
		// state.
		ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);
		cdm.add(item.name);
		// Bookmark state is read from the database on every bind, so a recycled row shows the
		// state of the abstract it now holds.
		if (UserDatabase.isAbstractBookmarked(ctx, item.serverId)) {
			imageLoader.displayImage(bookmarkIconActivePath, holder.listImage2, imageDisplayOptions);
			cdm.addBookmarked();
		} else {
			imageLoader.displayImage(bookmarkIconPath, holder.listImage2, imageDisplayOptions);
			cdm.addNotBookmarked();
		}

		// The listener is replaced on each bind, so it acts on the item now shown rather than the
		// one the row held before.
		holder.listImage2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserDatabase.toggleAbstractBookmark(ctx, item.name, item.serverId);
				FMPanesActivity.onAbstractBookmarkToggled(ctx, item.serverId, AbstractsListFragment.TAG);
			}
		});

		return view;
	}
}
