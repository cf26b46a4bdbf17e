/*
 * A ViewPager of slide images that keeps one set of annotation settings, namely pen color, stroke
 * width, annotate mode and visibility, and pushes them onto the current slide. Setters apply a
 * change to the current slide at once. SlideTransitionListener reapplies every setting whenever
 * another page is selected, so slides that were off screen pick up the settings later. Slide
 * lookups go through the adapter, which must be a SlidePagerAdapter for the casts to succeed.
 * While annotation is on, the pager stops intercepting touches, so drawing gestures reach the
 * slide instead of turning the page.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class SlidePager extends ViewPager {
	boolean annotateEnabled = false;
	boolean annotationsVisible = true;
	/**
	 * Pen defaults are red and width 5 until setPenParameters changes them.
	 */
	int color = Color.RED;
	float strokeWidth = 5;

	public SlidePager(Context context) {
		super(context);
		addOnPageChangeListener(new SlideTransitionListener());
	}

	public SlidePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new SlideTransitionListener());
	}
	
	public boolean isAnnotateEnabled(){
		return annotateEnabled;
	}
	
	public void setPenParameters(int color, float strokeWidth){
		this.color = color;
		this.strokeWidth = strokeWidth;
		
		// The current slide can be null when no view carries the current index; instanceof is
		// false for null, so the call then only stores the values.
		View currentSlide = getCurrentSlide();
		if(currentSlide instanceof AnnotatedImageView){
			AnnotatedImageView annotatedSlide = (AnnotatedImageView) currentSlide;
			annotatedSlide.setColor(color);
			annotatedSlide.setStrokeWidth(strokeWidth);
		}
	}
	
	public void viewSlide(int slideIndex){
		setCurrentItem(slideIndex, true);
	}
	
	public View getCurrentSlide(){
		SlidePagerAdapter adapter = (SlidePagerAdapter) getAdapter();
		// Null when no live view is tagged with the current position.
		return adapter.getCurrentSlide(getCurrentItem());
	}
	
	public Integer getCurrentIndex(){
		return getCurrentItem();
	}
	
	public Integer getFirstIndex(){
		SlidePagerAdapter adapter = (SlidePagerAdapter) getAdapter();
		return adapter.getFirstIndex();
	}
	
	public Integer getLastIndex(){
		SlidePagerAdapter adapter = (SlidePagerAdapter) getAdapter();
		return adapter.getLastIndex();
	}
	
	public List<AnnotatedImageView.Annotation> getAnnotationsByIndex(int index){
		SlidePagerAdapter adapter = (SlidePagerAdapter) getAdapter();
		SlidePagerAdapter.SlideData data = adapter.getData(index);
		// Null when the adapter holds no data for the index; otherwise the adapter first syncs
		// strokes from live views, so the list is current.
		return data != null ? data.annotations : null; 
	}
	
	public void clear(){
		View currentSlide = getCurrentSlide();
		if(currentSlide instanceof AnnotatedImageView){
			AnnotatedImageView annotatedSlide = (AnnotatedImageView) currentSlide;
			annotatedSlide.clear();
		}
	}
	
	public void undo(){
		View currentSlide = getCurrentSlide();
		if(currentSlide instanceof AnnotatedImageView){
			AnnotatedImageView annotatedSlide = (AnnotatedImageView) currentSlide;
			annotatedSlide.undo();
		}
	}
	
	

	/**
	 * Captures navigation events but lets annotation events pass through
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!annotateEnabled){
			return super.onInterceptTouchEvent(ev);
		} else {
			// Never intercepting leaves every gesture to the child slide, so swiping draws instead
			// of paging while annotating.
			return false;
		}
	}
	
	public void setAnnotateEnabled(boolean enabled){
		annotateEnabled = enabled;
		
		// Turning annotation on forces visibility back on, so new strokes are seen; turning it off
		// keeps the previous visibility.
		if(annotateEnabled){
			annotationsVisible = true;
		}
		
		View currentSlide = getCurrentSlide();
		if(currentSlide instanceof AnnotatedImageView){
			((AnnotatedImageView) currentSlide).setAnnotateMode(annotateEnabled);
			// Visibility is pushed only on enabling; on disabling, the slide keeps whatever
			// visibility it had.
			if(annotateEnabled){
				((AnnotatedImageView)currentSlide).setAnnotationsVisible(annotationsVisible);
			}
		}
	}
	
	public void toggleAnnotationsVisible(){
		// The flipped value reaches the current slide now and other slides when they are selected.
		if(annotationsVisible){
			annotationsVisible = false;
		} else {
			annotationsVisible = true;
		}
		View currentSlide = getCurrentSlide();
		if(currentSlide instanceof AnnotatedImageView){
			((AnnotatedImageView)currentSlide).setAnnotationsVisible(annotationsVisible);
		}
	}
	
	class SlideTransitionListener extends SimpleOnPageChangeListener{
		/**
		 * Applies the pager's pen, annotation mode and annotation visibility
		 * settings to the newly selected slide.
		 */
		@Override
		public void onPageSelected(int position){
			super.onPageSelected(position);
			View currentSlide = getCurrentSlide();
			if(currentSlide instanceof AnnotatedImageView){
				AnnotatedImageView annotatedSlide = (AnnotatedImageView) currentSlide;
				annotatedSlide.setColor(color);
				annotatedSlide.setStrokeWidth(strokeWidth);
				annotatedSlide.setAnnotateMode(annotateEnabled);
				annotatedSlide.setAnnotationsVisible(annotationsVisible);
			}
		}
	}
}
