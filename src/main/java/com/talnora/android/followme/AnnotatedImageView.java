/*
 * In annotate mode, touches become strokes. Each gesture starts a new Annotation with the current
 * colour and width and adds a normalised point on down, on every move and on lift or cancel; when
 * it ends, the listeners are told. Drawing maps those fractions back through the image rectangle,
 * which is the drawable's intrinsic bounds passed through the image matrix and shifted by padding.
 * The same drawAnnotations routine paints on the view and, through renderAnnotations, on a bitmap,
 * where the rectangle is the whole bitmap.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talnora.android.followme.DataTypes.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A slide image the user can draw on. Strokes are kept with their points normalised to the
 * image (0..1 across its width and height), so they can be drawn over the full-size image as
 * well as over the view.
 */
public class AnnotatedImageView extends ImageView {

	public static class Annotation {
		/**
		 * Strokes drawn in this view start with a null id.
		 */
		public Long id;
		public int color;
		/**
		 * Width is in pixels, not normalised, so the same width is used on the view and on a
		 * full-size bitmap.
		 */
		public float strokeWidth;
		public List<Point> points;

		public Annotation(Long id, int color, float strokeWidth, List<Point> points) {
			this.id = id;
			this.color = color;
			this.strokeWidth = strokeWidth;
			this.points = points;
		}
	}

	public interface AnnotationListener {
		void onAnnotateComplete();
	}

	private List<Annotation> annotations = new ArrayList<Annotation>();
	private List<AnnotationListener> listeners = new ArrayList<AnnotationListener>();
	/**
	 * The stroke in progress, or null outside a gesture. It is added to annotations on touch-down,
	 * so it is drawn while it grows.
	 */
	private Annotation currentStroke;
	private int color = 0xFFFF0000;
	private float strokeWidth = 5;
	private boolean annotateMode = false;
	private boolean annotationsVisible = true;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AnnotatedImageView(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Colour and width only affect strokes started afterwards; existing strokes keep their own.
	 */
	public void setColor(int color) {
		this.color = color;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setAnnotateMode(boolean annotateMode) {
		this.annotateMode = annotateMode;
	}

	public void setAnnotationsVisible(boolean visible) {
		annotationsVisible = visible;
		invalidate();
	}

	public void clear() {
		annotations.clear();
		invalidate();
	}

	public void undo() {
		if (!annotations.isEmpty()) {
			annotations.remove(annotations.size() - 1);
			invalidate();
		}
	}

	public void addAnnotationListener(AnnotationListener listener) {
		listeners.add(listener);
	}

	public void setAnnotationData(List<Annotation> data) {
		// The list is copied, but the Annotation objects are shared with the caller.
		annotations = new ArrayList<Annotation>(data);
		invalidate();
	}

	public List<Annotation> getAnnotationData() {
		return new ArrayList<Annotation>(annotations);
	}

	/**
	 * The image's bounds in view coordinates, or null while there is no image.
	 */
	private RectF getImageRect() {
		Drawable d = getDrawable();
		// Without a drawable or a known intrinsic size there is nothing to normalise against.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getImageMatrix().mapRect(rect);
		// The image matrix maps into the content area, so padding is added to get view
		// coordinates.
		rect.offset(getPaddingLeft(), getPaddingTop());
		return rect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		RectF image = getImageRect();
		// Outside annotate mode, or before an image is set, touches get ImageView's normal
		// handling.
		if (!annotateMode || image == null) {
			return super.onTouchEvent(event);
		}

		// For example, an image drawn at left 100 and 400 wide turns a touch at x 300 into 0.5.
		// Touches outside the image give values below 0 or above 1, and these are kept.
		Point p = new Point((event.getX() - image.left) / image.width(), (event.getY() - image.top) / image.height());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				currentStroke = new Annotation(null, color, strokeWidth, new ArrayList<Point>());
				currentStroke.points.add(p);
				annotations.add(currentStroke);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move with no stroke in progress, such as after annotate mode was switched on
				// mid-gesture, is ignored.
				if (currentStroke != null) {
					currentStroke.points.add(p);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Listeners are only told when a stroke actually ends.
				if (currentStroke != null) {
					currentStroke.points.add(p);
					currentStroke = null;
					for (AnnotationListener listener : listeners) {
						listener.onAnnotateComplete();
					}
				}
				break;
		}
		invalidate();
		// Returning true for every event in annotate mode keeps the rest of the gesture coming to
		// this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF image = getImageRect();
		if (annotationsVisible && image != null) {
			drawAnnotations(canvas, annotations, image, paint);
		}
	}

	private static void drawAnnotations(Canvas canvas, List<Annotation> annotations, RectF image, Paint paint) {
		for (Annotation a : annotations) {
			if (a.points == null || a.points.isEmpty()) {
				continue;
			}
			Path path = new Path();
			Point first = a.points.get(0);
			// The path moves to the first point and then draws a line to every point, the first
			// included, so a single tap gives a zero-length segment that the round cap draws as a
			// dot.
			path.moveTo(image.left + first.x * image.width(), image.top + first.y * image.height());
			for (Point p : a.points) {
				path.lineTo(image.left + p.x * image.width(), image.top + p.y * image.height());
			}
			// One Paint is shared by all strokes, so colour and width are set again for each one.
			paint.setColor(a.color);
			paint.setStrokeWidth(a.strokeWidth);
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Draws the annotations over a copy of src and returns the copy; src is left unchanged.
	 */
	public static Bitmap renderAnnotations(Bitmap src, List<Annotation> annotations) {
		// A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap.
		Bitmap dest = src.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// The strokes are scaled to the bitmap's full size, while their widths stay in pixels.
		drawAnnotations(canvas, annotations, new RectF(0, 0, dest.getWidth(), dest.getHeight()), paint);
		return dest;
	}
}
