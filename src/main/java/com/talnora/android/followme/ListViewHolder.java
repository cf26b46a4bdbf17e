/*
 * Holds the child views of one list row and is stored with setTag on a recycled row, so getView
 * can reach those views without calling findViewById again. Each adapter fills only the fields its
 * layout has, and the nested class holds a header's title and background.
 */
package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ListViewHolder {
	Object data;
	TextView listTitle;
	TextView listCaption;
	TextView listDate;
	TextView listLocation;
	ImageView listImage;
	ImageView listImage2;
	ImageView arrow;
	
	ImageView adornmentPresentation;
	ImageView adornmentPdf;
	ImageView adornmentNotes;
	ImageView adornmentTimestamp;
	ImageView adornmentEvent;
	ImageView adornmentVideo;
	
	LinearLayout associatedObjectButton;
	TextView associatedObjectButtonTitle;
	ProgressBar progressBar;
	
	public static class ListHeaderViewHolder {
		TextView headerView;
		ImageView headerBackground;
	}
}
