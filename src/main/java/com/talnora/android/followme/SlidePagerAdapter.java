/*
 * Supplies slide pages to the pager from slideCache, a map from slide index to SlideData holding
 * the slide record and its annotations. instantiateItem builds an AnnotatedImageView for each
 * cached index, tags it with that index, records it in views and loads its image through Universal
 * Image Loader. The loader prefers a copy in the app files directory when one exists. destroyItem
 * saves the view's strokes back into the cache, and the getData methods first copy strokes from
 * every live view, so readers see drawing not yet saved. Indexes need not be contiguous, and
 * getCount is the number of cached entries.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.DataClasses.PresentationSlide;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SlidePagerAdapter extends PagerAdapter {

	Context ctx;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	
	/**
	 * Live slide views, each tagged with its Integer index; used to find the current slide and to
	 * sync annotations into slideCache.
	 */
	private List<AnnotatedImageView> views;
	private Map<Integer, SlideData> slideCache;

	public SlidePagerAdapter(Context ctx) {
		this.ctx = ctx;
		
		// Builds displayImageOptions, which displayImage uses in instantiateItem.
		getDisplayImageOptions();
		
		imageLoader = ImageLoader.getInstance();
		
		// The disc cache lives in the files directory and names files with
		// ImageCaching.fileNameFromURL, the same naming instantiateItem uses to look for a local
		// copy.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
		.discCache(new UnlimitedDiscCache(ctx.getFilesDir()))
		.discCacheFileNameGenerator(new FileNameGenerator(){
			@Override
			public String generate(String s) {
				return ImageCaching.fileNameFromURL(s);
			}
		})
		.build();
		imageLoader.init(config);
		
		views = new ArrayList<AnnotatedImageView>();
		slideCache = new HashMap<Integer, SlideData>();
	}
	
	@Override
	public int getItemPosition(Object object){
		// A view whose tag index is still cached keeps that position, e.g. tag 4 with key 4
		// present gives 4. Any other view, or null, gets POSITION_NONE, so the pager removes it
		// after notifyDataSetChanged.
		int result = POSITION_NONE;
		if(object != null){
			Integer index = (Integer) ((View) object).getTag();
			if(slideCache.containsKey(index)){
				result = index;
			}
		}
		return result;
	}

	public Object instantiateItem(ViewGroup container, final int position) {
		//Fetch SlideData object and make a view
		AnnotatedImageView slideView;
		// A position with no cached data yields null; destroyItem skips null objects.
		if(!slideCache.containsKey(position)){
			slideView = null;
		} else {
			final SlideData data = slideCache.get(position);
			
			slideView = new AnnotatedImageView(ctx);
			// Starts with annotate mode off; SlidePager sets the mode and pen when this page is
			// selected.
			slideView.setAnnotateMode(false);
			slideView.addAnnotationListener(new AnnotatedImageView.AnnotationListener(){
				@Override
				public void onAnnotateComplete() {
					//actions to take when slide is annotated
					UserDatabase.logAction(ctx, "Conference Notes: Annotated Slide", 
							data.slide.presentationId, data.slide.serverId);
				}
			});
			if(data.annotations != null){
				slideView.setAnnotationData(data.annotations);
			}

			//Prefer a locally cached copy of the image
			String url = PresentationViewer.getDecryptedUrl(data.slide.image);
			String fileName = ImageCaching.fileNameFromURL(url);
			File cachedFile = new File(ctx.getFilesDir(), fileName);
			// When a file under the derived name exists in the files directory, the loader is
			// given its file URI instead of the remote URL.
			if(cachedFile.exists()){
				url = Uri.fromFile(cachedFile).toString();
			}
			imageLoader.displayImage(url, slideView, displayImageOptions, null);
			// The tag is the key that getItemPosition, getCurrentSlide, destroyItem and
			// updateVisibleSlideData rely on.
			slideView.setTag(new Integer(position));
			views.add(slideView);
			container.addView(slideView);
		}
		//return the view
		return slideView;
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		//save annotation and remove from view
		if(object != null){
			AnnotatedImageView v = (AnnotatedImageView) object;
			container.removeView(v);
			views.remove(v);
			// Strokes are stored in the cache so that a later instantiateItem for the same
			// position restores them.
			slideCache.get(position).annotations = v.getAnnotationData();
		}
	}

	@Override
	public int getCount() {
		return slideCache.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Cached SlideData management
	 */

	public int getLastIndex() {
		// Returns -1 when the cache is empty; keys {3, 7, 5} give 7.
		int last = -1;
		for (Integer index : slideCache.keySet()) {
			if (index > last) {
				last = index;
			}
		}
		return last;
	}

	public int getFirstIndex() {
		int first = -1;
		for (Integer index : slideCache.keySet()) {
			// The first == -1 test lets the first key seen become the start value; keys {3, 7, 5}
			// give 3, and an empty cache gives -1.
			if (first == -1 || index < first) {
				first = index;
			}
		}
		return first;
	}

	public List<SlideData> getData() {
		updateVisibleSlideData();
		List<SlideData> allData = new ArrayList<SlideData>();
		// HashMap values come in no defined order, so callers should use each SlideData's index
		// field rather than list position.
		allData.addAll(slideCache.values());
		return allData;
	}

	public SlideData getData(int index) {
		updateVisibleSlideData();
		return slideCache.get(index);
	}

	public boolean hasIndex(int slideIndex) {
		return slideCache.containsKey(slideIndex);
	}

	public void addSlide(int index, PresentationSlide slide,
			List<AnnotatedImageView.Annotation> annotations) {
		SlideData data = new SlideData(index, slide, annotations);
		// An existing entry for the same index is replaced, annotations included;
		// notifyDataSetChanged makes the pager recheck counts and positions.
		slideCache.put(index, data);
		notifyDataSetChanged();
	}

	public AnnotatedImageView getCurrentSlide(int currentPosition) {
		for (AnnotatedImageView view : views) {
			Integer i = (Integer) view.getTag();
			// The Integer tag is unboxed, so values are compared, not references.
			if (i == currentPosition) {
				return view;
			}
		}
		return null;
	}

	public static class SlideData {
		public int index;
		public PresentationSlide slide;
		public List<AnnotatedImageView.Annotation> annotations;

		public SlideData(int index, PresentationSlide slide,
				List<AnnotatedImageView.Annotation> annotations) {
			this.index = index;
			this.slide = slide;
			this.annotations = annotations;
		}
	}
	
	private void getDisplayImageOptions(){
		displayImageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.badimage)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build(); 
	}
	
	private	void updateVisibleSlideData(){
		for(AnnotatedImageView view : views){
			Integer index = (Integer) view.getTag(); 
			// Copies each live view's current strokes into its cache entry, keyed by the view's
			// tag.
			slideCache.get(index).annotations = view.getAnnotationData();
		}
	}
}
