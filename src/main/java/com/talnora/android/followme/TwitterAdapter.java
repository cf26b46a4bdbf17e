/*
 * Wraps the caller's list of TwitterPost objects for a ListView. The list is stored as given, so
 * getCount and getItem read it directly, and row ids are plain positions. getView reuses recycled
 * rows through a ListViewHolder kept in the view tag. Pictures go through the shared ImageLoader,
 * using the display options fetched once in the constructor.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.TwitterPost;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of a Twitter feed: the author's picture and name, the tweet text and how long ago it was
 * posted. The feed is fetched elsewhere; this only draws it.
 */
public class TwitterAdapter extends BaseAdapter {
	private Context ctx;
	private List<TwitterPost> posts;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;

	public TwitterAdapter(Context ctx, List<TwitterPost> posts, ImageLoader imageLoader) {
		this.ctx = ctx;
		this.posts = posts;
		this.imageLoader = imageLoader;
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		return posts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListViewHolder holder;
		// A new row is built only when no recycled view is given. The image, caption and date
		// views are set visible once here, and recycled rows keep that state.
		if (view == null) {
			view = ListUtils.getListLayout(ctx);
			holder = new ListViewHolder();
			holder.listImage = (ImageView) view.findViewById(R.id.fixedSizeImage);
			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
			holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
			holder.listDate = (TextView) view.findViewById(R.id.list_complex_location);
			holder.listImage.setVisibility(View.VISIBLE);
			holder.listCaption.setVisibility(View.VISIBLE);
			holder.listDate.setVisibility(View.VISIBLE);
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}

		TwitterPost post = posts.get(position);
		// An empty string stands in for a missing picture URL, so the loader is still called for
		// every row, including recycled ones.
		imageLoader.displayImage(post.fromUserProfileImageUrl != null ? post.fromUserProfileImageUrl : "", holder.listImage, imageDisplayOptions);
		holder.listTitle.setText(post.fromUser);
		holder.listCaption.setText(post.text);
		// A post without a date gets empty text instead of keeping the recycled row's old date.
		holder.listDate.setText(post.date != null ? timeAgo(post.date.getTime()) : "");
		return view;
	}

	/**
	 * "Just Now" within the last minute, otherwise the platform's relative time, such as
	 * "5 minutes ago".
	 */
	private String timeAgo(long time) {
		long now = System.currentTimeMillis();
		// A post 30 seconds old gives "Just Now", and so does a time in the future, since the
		// difference is then negative. A post 5 minutes old gives platform text such as "5 minutes
		// ago"; the one-minute resolution means seconds are never shown.
		if (now - time < DateUtils.MINUTE_IN_MILLIS) {
			return SyncEngine.localizeString(ctx, "Just Now");
		}
		return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
