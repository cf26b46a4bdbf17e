/*
 * Holds one map booth's layout data, built either from a Booth record or from a query row, and for
 * non-rectangular booths loads the polygon outline from boothCoordinates into points. The geometry
 * helpers build on each other: linesIntersect drives the crossing count in pointIsInside,
 * rectIsInside combines vertex and corner tests, and the idealRect searches shrink or slide a
 * starting rectangle until rectIsInside accepts it. calculateCaptionRect and getCaptionRect run
 * those searches and keep the candidate with the largest area. getBoothMatching and
 * getBoothsMatching catch and report failures instead of throwing.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Path;
import android.graphics.RectF;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BoothWrapper implements Serializable {
    public String serverId;

	public String image;
	/**
	 * Polygon vertices in outline order; stays null when the booth is rectangular or has no
	 * coordinate rows, since the list is created only when the first row arrives.
	 */
	public List<Point> points;
    public String number;
    public int backgroundColor;
    /**
     * Bounding box as top-left corner plus size; calculateCaptionRect and the rectangular branch
     * of pointIsInside turn it into a RectF as (x, y, x + width, y + height).
     */
    public float boundsX, boundsY, boundsHeight, boundsWidth;
    public String requiredCaption;
    public String fullCaption;
    /**
     * Cached by calculateCaptionRect, which computes it only while this is null; it can stay null
     * for a polygon with three or fewer vertices.
     */
    public RectF captionRect;
    public float captionX;
    public float captionY;
    public float captionHeight;
    public float captionWidth;
    /**
     * When true, pointIsInside tests against the bounds and ignores any point list it is given.
     */
    public boolean isRectangular;
    public long z;
    public String type;
    public String actionUrl;
    public String primaryExhibitorName;
    public String primaryExhibitorId;
	public boolean isStartPoint = false;
    public Path path;
	public String subPlaceId = null;
	public boolean visited = false;
    public String placeId;
    public HashSet<String> exhibitorIds;

	public BoothWrapper() {
		
	}
    public BoothWrapper(Context ctx, Booth booth) {
        this.serverId = booth.serverId;
        this.number = booth.number;
        this.requiredCaption = booth.requiredCaption;
        this.fullCaption = booth.fullCaption;
        this.image = booth.image;
        this.type = booth.type;
        this.actionUrl = booth.actionUrl;
        // The Booth value is narrowed to int first and then widened into the long field.
        this.z = booth.z.intValue();
        this.subPlaceId = booth.subPlaceId;
        this.backgroundColor = booth.backgroundColor;
        this.boundsX = booth.boundsX.floatValue();
        this.boundsY = booth.boundsY.floatValue();
        this.boundsHeight = booth.boundsHeight.floatValue();
        this.boundsWidth = booth.boundsWidth.floatValue();
        // Only the value 1 counts as rectangular here, whereas the cursor constructor accepts any
        // nonzero value.
        this.isRectangular = (booth.isRectangular.intValue() == 1);
        this.placeId = booth.placeId;

        // A null type is stored as the empty string, so type is never null after construction.
        if (booth.type != null) {
            this.type = booth.type;
        } else {
            this.type = "";
        }

        this.placeId = booth.placeId;

        // The join here goes through booths.serverId. Rows are ordered by orderNumber, so the
        // vertices keep the outline's order, and pointIsInside depends on that order to pair up
        // edges.
        QueryResults boothCoordinates = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothCoordinates.boothId, boothCoordinates.x, boothCoordinates.y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.serverId = boothId WHERE booths.isRectangular = 0 AND booths.serverId = ? ORDER BY boothId, orderNumber", new String[]{serverId});
        // Coordinates come back as text and are parsed with Float.valueOf; the isRectangular = 0
        // filter means a rectangular booth gets no rows and keeps points null.
        while (boothCoordinates.moveToNext()) {
            if (this.points == null) {
                this.points = new ArrayList<Point>();
            }
            float x = Float.valueOf(boothCoordinates.getString(1));
            float y = Float.valueOf(boothCoordinates.getString(2));
            points.add(new Point(x, y));
        }
    }
	/**
	 * Reads a row laid out as in getBoothsWithExhibitorsMatching: columns 0 to 13 are display and
	 * geometry fields, 14 type, 15 exhibitorId, 16 serverId, 17 placeId, and optionally 18 and 19
	 * the exhibitor id and name.
	 */
	public BoothWrapper(Context ctx, QueryResults boothsc) {
        this.number = boothsc.getString(0);
        this.backgroundColor = boothsc.getInt(1);
        this.requiredCaption = boothsc.getString(2);
        // A SQLiteException reading column 3 is printed and ignored, leaving fullCaption null
        // while the rest of the row still loads.
        try {
            this.fullCaption = boothsc.getString(3);
        } catch(SQLiteException e) {
            e.printStackTrace();
        }

		this.boundsX = boothsc.getFloat(4);
		this.boundsY = boothsc.getFloat(5);
		this.boundsWidth = boothsc.getFloat(6);
		this.boundsHeight = boothsc.getFloat(7);
		this.captionX = boothsc.getFloat(8);
		this.captionY = boothsc.getFloat(9);
		this.captionWidth = boothsc.getFloat(10);
		this.captionHeight = boothsc.getFloat(11);
		// Any nonzero value marks the booth rectangular.
		this.isRectangular = boothsc.getInt(12) != 0;
		this.image = boothsc.getString(13);

        // More than 19 columns means the joined exhibitor id and name at 18 and 19 exist; when
        // they are absent or either is null, the booth's own exhibitorId at 15 is used and the
        // name stays null.
        if (boothsc.getColumnCount() > 19 && !boothsc.isNull(18) && !boothsc.isNull(19)) {
            this.primaryExhibitorId = boothsc.getString(18);
            this.primaryExhibitorName = boothsc.getString(19);
        } else if (!boothsc.isNull(15)) {
            this.primaryExhibitorId = boothsc.getString(15);
        }

        this.serverId = boothsc.getString(16);

        // Same null-to-empty rule for type as in the Booth constructor.
        if (boothsc.getString(14) != null) {
            this.type = boothsc.getString(14);
        } else {
            this.type = "";
        }

        this.placeId = boothsc.getString(17);

        // Same coordinate load as the Booth constructor, except booths with deleted = 1 are
        // skipped; in SQL a NULL deleted value also fails the <> 1 test, so those booths keep
        // points null too.
        QueryResults boothCoordinates = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothCoordinates.boothId, boothCoordinates.x, boothCoordinates.y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.serverId = boothId WHERE booths.isRectangular = 0 AND booths.serverId = ? AND booths.deleted <> 1 ORDER BY boothId, orderNumber", new String[]{serverId});
		while (boothCoordinates.moveToNext()) {
			if (this.points == null) {
				this.points = new ArrayList<Point>();
			}
			float x = Float.valueOf(boothCoordinates.getString(1));
			float y = Float.valueOf(boothCoordinates.getString(2));
			points.add(new Point(x, y));
		}
	}

    // Helper methods for points

    public static boolean linesIntersect(Point A, Point B, Point C, Point D) {
        // Return false if either of the lines have zero length
        if (A.x == B.x && A.y == B.y ||
                C.x == D.x && C.y == D.y) {
            return false;
        }
        // Tests whether segments AB and CD cross: it rejects exactly parallel pairs, finds where
        // the infinite lines meet, then accepts only if that point lies on both segments. Example:
        // A(0,0), B(2,0), C(1,-1), D(1,1) give div 4, ua 0.5, point (1,0), and distance sums 2 and
        // 2 equal both lengths, so true.
        float xD1,yD1,xD2,yD2,xD3,yD3;
        float len1,len2;
        xD1=B.x-A.x; xD2=D.x-C.x; yD1=B.y-A.y; yD2=D.y-C.y;
        xD3=A.x-C.x; yD3=A.y-C.y;

        len1 = (float) Math.sqrt(xD1*xD1+yD1*yD1);
        len2 = (float) Math.sqrt(xD2*xD2+yD2*yD2);

        float dot = xD1*xD2+yD1*yD2; // dot product
        // deg is the cosine of the angle between the segments; only an exact plus or minus 1 is
        // treated as parallel, and collinear segments also end up here and return false.
        float deg = dot/(len1*len2);

        // the lines are parallel
        if (Math.abs(deg) == 1.0) {
            return false;
        }

        // Find intersection Pt between two lines
        Point pt = new Point(0,0);
        // ua is the fraction along AB (0 at A, 1 at B) where the two lines meet, and pt is placed
        // there.
        float div=yD2*xD1-xD2*yD1;
        float ua=(xD2*yD3-yD2*xD3)/div;
        float ub=(xD1*yD3-yD1*xD3)/div;
        pt.x=A.x+ua*xD1;
        pt.y=A.y+ua*yD1;

        // Find intersection Pt within either Line segment
        xD1=pt.x-A.x; xD2=pt.x-B.x; yD1=pt.y-A.y; yD2=pt.y-B.y;
        // A point lies on a segment exactly when its distances to the two endpoints add up to the
        // segment length; a point off the segment gives a larger sum. The 0.00001 tolerance
        // absorbs float rounding, and the endpoints themselves count as on the segment.
        float segmentLen1 = (float) Math.sqrt(xD1*xD1+yD1*yD1) + (float) Math.sqrt(xD2*xD2+yD2*yD2);
        xD1=pt.x-C.x; xD2=pt.x-D.x; yD1=pt.y-C.y; yD2=pt.y-D.y;
        float segmentLen2 = (float) Math.sqrt(xD1*xD1+yD1*yD1) + (float) Math.sqrt(xD2*xD2+yD2*yD2);

        // Returns whether the intersection point lies on both segments.
        return !(Math.abs(len1 - segmentLen1) > 0.00001
                || Math.abs(len2 - segmentLen2) > 0.00001);
    }
    /**
     * Uses this booth's own outline through the two-argument overload.
     */
    public boolean pointIsInside(Point p) {
		return pointIsInside(p, this.points);
	}

	public boolean pointIsInside(Point p, List<Point> pointArray) {
        if (isRectangular) {
        	// RectF.contains treats the right and bottom edges as outside, so a point exactly on
        	// them is not inside.
        	RectF boothRect = new RectF(boundsX, boundsY, boundsX + boundsWidth, boundsY + boundsHeight);
            return boothRect.contains(p.x, p.y);
        } else {
    		// Casts a horizontal test segment from p to x = 0 and counts edge crossings; an odd
    		// count means inside. Example: a square from (10,10) to (20,20) and p (15,15): only
    		// the edge from (10,20) to (10,10) crosses the segment to (0,15), giving 1, so inside.
    		Point testPoint = new Point(0, p.y);

    		int intersectionCount = 0; // the number of times the test line intersects with a boothShape edge
    		for (int i = 0; i < pointArray.size(); i++) {
    			Point j = pointArray.get(i);
    			Point j1;
    			// The last vertex pairs with the first, closing the outline.
    			if (i + 1 == pointArray.size()) {
    				j1 = pointArray.get(0);
    			} else {
    				j1 = pointArray.get(i + 1);
    			}
    			
    			if (linesIntersect(p, testPoint, new Point(j.x, j.y), new Point(j1.x, j1.y))) {
    				intersectionCount++;
    			}
    		}
    		boolean isInside = intersectionCount % 2 != 0;
    		
    		return isInside;
        }
	}
    
    public RectF idealRectShrinkingWidth(RectF startingRect) {
        return idealRectShrinkingWidth(startingRect, points);
    }

	/**
	 * Finds a rectangle inside the outline by fixing width first: left and right move inward in
	 * 3-unit steps until probes at one half, one quarter and three quarters of the height fall
	 * inside, then top and bottom do the same with probes across the narrowed width. Corners are
	 * then pulled in diagonally by 1, and finally all sides shrink by 1 until rectIsInside passes.
	 * Each loop stops once its opposite sides meet or cross.
	 */
	public RectF idealRectShrinkingWidth(RectF startingRect, List<Point> pointArray) {
		float left = startingRect.left;
		float top = startingRect.top;
		float right = startingRect.left + startingRect.width();
		float bottom = startingRect.top + startingRect.height();
		
		// Example: for a start of (0,0,30,20) the left edge is probed at y = 10, then 5, then 15;
		// each later probe starts from where the previous one stopped.
		float middleY = top + ((bottom - top) * 0.5f);
		while (!pointIsInside(new Point(left, middleY), pointArray) && right > left) {
			left += 3;
		}
		middleY = top + ((bottom - top) * 0.25f);
		while (!pointIsInside(new Point(left, middleY), pointArray) && right > left) {
			left += 3;
		}
		middleY = top + ((bottom - top) * 0.75f);
		while (!pointIsInside(new Point(left, middleY), pointArray) && right > left) {
			left += 3;
		}
		
		middleY = top + ((bottom - top) * 0.5f);
		while (!pointIsInside(new Point(right, middleY), pointArray) && right > left) {
			right -= 3;
		}
		middleY = top + ((bottom - top) * 0.25f);
		while (!pointIsInside(new Point(right, middleY), pointArray) && right > left) {
			right -= 3;
		}
		middleY = top + ((bottom - top) * 0.75f);
		while (!pointIsInside(new Point(right, middleY), pointArray) && right > left) {
			right -= 3;
		}
		
		// middleX is taken from the already narrowed left and right, so vertical probes stay
		// within the width just found.
		float middleX = left + ((right - left) * 0.5f);
		while(!pointIsInside(new Point(middleX, top), pointArray) && bottom > top) {
			top += 3;
		}
		middleX = left + ((right - left) * 0.25f);
		while(!pointIsInside(new Point(middleX, top), pointArray) && bottom > top) {
			top += 3;
		}
		middleX = left + ((right - left) * 0.75f);
		while(!pointIsInside(new Point(middleX, top), pointArray) && bottom > top) {
			top += 3;
		}
		
		middleX = left + ((right - left) * 0.5f);
		while(!pointIsInside(new Point(middleX, bottom), pointArray) && bottom > top) {
			bottom -= 3;
		}
		middleX = left + ((right - left) * 0.25f);
		while(!pointIsInside(new Point(middleX, bottom), pointArray) && bottom > top) {
			bottom -= 3;
		}
		middleX = left + ((right - left) * 0.75f);
		while(!pointIsInside(new Point(middleX, bottom), pointArray) && bottom > top) {
			bottom -= 3;
		}
		
		// Each corner loop moves its two sides in by 1 together until that corner is inside the
		// outline.
		while(!pointIsInside(new Point(left, top), pointArray) && bottom > top && right > left) {
			left += 1;
			top += 1;
		}
		while(!pointIsInside(new Point(right, top), pointArray) && bottom > top && right > left) {
			right -= 1;
			top += 1;
		}
		while(!pointIsInside(new Point(right, bottom), pointArray) && bottom > top && right > left) {
			right -= 1;
			bottom -= 1;
		}
		while(!pointIsInside(new Point(left, bottom), pointArray) && bottom > top && right > left) {
			left += 1;
			bottom -= 1;
		}
		// right - left + left and bottom - top + top reduce to right and bottom; this uniform
		// inset runs until rectIsInside also rules out outline vertices poking into the rectangle.
		while (right > left && bottom > top && !rectIsInside(new RectF(left, top, right - left + left, bottom - top + top), pointArray)) {
			left += 1;
			right -= 1;
			top += 1;
			bottom -= 1;
		}
		
		return new RectF(left, top, right - left + left, bottom - top + top);
	}

    /**
     * Keeps the full width minus a 3-unit inset on each side and searches vertically: a band
     * starting at the top slides down 1 unit per step, and whenever its bottom reaches the start's
     * bottom the band height drops by 3 and it restarts at the top. Returns null once height falls
     * to 3 or less. Example: start (0,0,30,20) tests (3,0,27,20), then bands 0 to 17, 1 to 18, 2
     * to 19, 3 to 20, then 0 to 14, and so on.
     */
    public RectF idealRectSlidingVert(RectF startingRect, List<Point> pointArray) {
        float left = startingRect.left;
        float top = startingRect.top;
        float right = startingRect.left + startingRect.width();
        float bottom = startingRect.top + startingRect.height();
        RectF slidingRect = new RectF(left + 3, top, right - 3, bottom);

        while (!rectIsInside(slidingRect, pointArray)) {
            if (slidingRect.bottom >= startingRect.bottom) {
                bottom -= 3;
                slidingRect.top = top;
                slidingRect.bottom = bottom;
            } else {
                slidingRect.top += 1;
                slidingRect.bottom += 1;
            }
            if (slidingRect.height() <= 3) {
                slidingRect = null;
                break;
            }
        }

        return slidingRect;
    }

    public RectF idealRectShrinkingHeight(RectF startingRect) {
        return idealRectShrinkingHeight(startingRect, points);
    }

	/**
	 * Mirror of idealRectShrinkingWidth with the order swapped: top and bottom are fixed first
	 * using probes across the full start width, then left and right using probes across the
	 * narrowed height, then the same corner and uniform insets.
	 */
	public RectF idealRectShrinkingHeight(RectF startingRect, List<Point> pointArray) {
		float left = startingRect.left;
		float top = startingRect.top;
		float right = startingRect.left + startingRect.width();
		float bottom = startingRect.top + startingRect.height();
		
		float middleX = left + ((right - left) * 0.5f);
		while(!pointIsInside(new Point(middleX, top), pointArray) && bottom > top) {
			top += 3;
		}
		middleX = left + ((right - left) * 0.25f);
		while(!pointIsInside(new Point(middleX, top), pointArray) && bottom > top) {
			top += 3;
		}
		middleX = left + ((right - left) * 0.75f);
		while(!pointIsInside(new Point(middleX, top), pointArray) && bottom > top) {
			top += 3;
		}
		
		middleX = left + ((right - left) * 0.5f);
		while(!pointIsInside(new Point(middleX, bottom), pointArray) && bottom > top) {
			bottom -= 3;
		}
		middleX = left + ((right - left) * 0.25f);
		while(!pointIsInside(new Point(middleX, bottom), pointArray) && bottom > top) {
			bottom -= 3;
		}
		middleX = left + ((right - left) * 0.75f);
		while(!pointIsInside(new Point(middleX, bottom), pointArray) && bottom > top) {
			bottom -= 3;
		}

		float middleY = top + ((bottom - top) * 0.5f);
		while (!pointIsInside(new Point(left, middleY), pointArray) && right > left) {
			left += 3;
		}
		middleY = top + ((bottom - top) * 0.25f);
		while (!pointIsInside(new Point(left, middleY), pointArray) && right > left) {
			left += 3;
		}
		middleY = top + ((bottom - top) * 0.75f);
		while (!pointIsInside(new Point(left, middleY), pointArray) && right > left) {
			left += 3;
		}
		
		middleY = top + ((bottom - top) * 0.5f);
		while (!pointIsInside(new Point(right, middleY), pointArray) && right > left) {
			right -= 3;
		}
		middleY = top + ((bottom - top) * 0.25f);
		while (!pointIsInside(new Point(right, middleY), pointArray) && right > left) {
			right -= 3;
		}
		middleY = top + ((bottom - top) * 0.75f);
		while (!pointIsInside(new Point(right, middleY), pointArray) && right > left) {
			right -= 3;
		}
		
		while(!pointIsInside(new Point(left, top), pointArray) && bottom > top && right > left) {
			left += 1;
			top += 1;
		}
		while(!pointIsInside(new Point(right, top), pointArray) && bottom > top && right > left) {
			right -= 1;
			top += 1;
		}
		while(!pointIsInside(new Point(right, bottom), pointArray) && bottom > top && right > left) {
			right -= 1;
			bottom -= 1;
		}
		while(!pointIsInside(new Point(left, bottom), pointArray) && bottom > top && right > left) {
			left += 1;
			bottom -= 1;
		}
		while (right > left && bottom > top && !rectIsInside(new RectF(left, top, right - left + left, bottom - top + top), pointArray)) {
			left += 1;
			right -= 1;
			top += 1;
			bottom -= 1;
		}
		
		return new RectF(left, top, right - left + left, bottom - top + top);
	}
	
    public RectF idealRectShrinkingDiagonals(RectF startingRect) {
        return idealRectShrinkingDiagonals(startingRect, points);
    }

	/**
	 * Only the uniform inset: each step moves every side in by 1, so it takes at most half the
	 * smaller side in steps, for example 10 for a 30 by 20 start.
	 */
	public RectF idealRectShrinkingDiagonals(RectF startingRect, List<Point> pointArray) {
		float left = startingRect.left;
		float top = startingRect.top;
		float right = startingRect.left + startingRect.width();
		float bottom = startingRect.top + startingRect.height();
		
		while (right > left && bottom > top && !rectIsInside(new RectF(left, top, right - left + left, bottom - top + top), pointArray)) {
			left += 1;
			right -= 1;
			top += 1;
			bottom -= 1;
		}
		
		return new RectF(left, top, right - left + left, bottom - top + top);
	}
	
	public boolean rectIsInside(RectF rect) {
		return rectIsInside(rect, points);
	}

	/**
	 * A polygon vertex strictly inside the rectangle means the outline dents into it, so the
	 * rectangle fails even if all four corners are inside; vertices on its border do not count.
	 */
	public boolean rectIsInside(RectF rect, List<Point> pointArray) {
		// First, do some preliminary checks to see if any of the polygon's points are contained by the rectangle.
		
		for (int i = 0; i < pointArray.size(); i++) {
			if (rect.left < pointArray.get(i).x &&
			rect.left + rect.width() > pointArray.get(i).x &&
			rect.top < pointArray.get(i).y &&
			rect.top + rect.height() > pointArray.get(i).y) {
				return false;
			}
		}
		
		// With no vertex intruding, the rectangle is accepted only if all four corners pass
		// pointIsInside.
		if (pointIsInside(new Point(rect.left, rect.top), pointArray) &&
		pointIsInside(new Point(rect.left + rect.width(), rect.top), pointArray) &&
		pointIsInside(new Point(rect.left + rect.width(), rect.top + rect.height()), pointArray) &&
		pointIsInside(new Point(rect.left, rect.top + rect.height()), pointArray)) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Computes captionRect once from the bounds: a rectangular booth uses the bounds as is; a
     * polygon with at least four vertices takes the largest-area result of the width, height and
     * diagonal searches, with ties going to width, then height. The sliding search is not tried
     * here.
     */
    public void calculateCaptionRect() {
        RectF startingRect = new RectF(this.boundsX, this.boundsY, this.boundsX + this.boundsWidth, this.boundsY + this.boundsHeight);

        if (this.captionRect == null) {
            if (this.isRectangular) {
                this.captionRect = new RectF(startingRect);
            } else {
                // No points, or three or fewer vertices, leave captionRect null.
                if (this.points != null && this.points.size() > 3) {
                    RectF rectShrinkingWidth = idealRectShrinkingWidth(startingRect);
                    RectF rectShrinkingHeight = idealRectShrinkingHeight(startingRect);
                    RectF rectShrinkingDiagonals = idealRectShrinkingDiagonals(startingRect);

                    float widthAreaShrinkingWidth = rectShrinkingWidth.width() * rectShrinkingWidth.height();
                    float widthAreaShrinkingHeight = rectShrinkingHeight.width() * rectShrinkingHeight.height();
                    float widthAreaShrinkingDiagonals = rectShrinkingDiagonals.width() * rectShrinkingDiagonals.height();
                    if (widthAreaShrinkingWidth >= widthAreaShrinkingHeight && widthAreaShrinkingWidth >= widthAreaShrinkingDiagonals) {
                        this.captionRect = new RectF(rectShrinkingWidth);
                    } else if (widthAreaShrinkingHeight >= widthAreaShrinkingWidth && widthAreaShrinkingHeight >= widthAreaShrinkingDiagonals) {
                        this.captionRect = new RectF(rectShrinkingHeight);
                    } else {
                        this.captionRect = new RectF(rectShrinkingDiagonals);
                    }

                }
            }
        }
    }

    /**
     * Works like calculateCaptionRect but takes bounds and outline as arguments, caches nothing,
     * and also tries idealRectSlidingVert, which wins any tie it is part of; it returns an empty
     * RectF when the outline is null or has three or fewer vertices.
     */
    public RectF getCaptionRect(RectF rectBounds, List<Point> pointArray) {
        if (this.isRectangular) {
            return new RectF(rectBounds);
        } else {
            if (pointArray != null && pointArray.size() > 3) {
                RectF rectShrinkingWidth = idealRectShrinkingWidth(rectBounds, pointArray);
                RectF rectShrinkingHeight = idealRectShrinkingHeight(rectBounds, pointArray);
                RectF rectShrinkingDiagonals = idealRectShrinkingDiagonals(rectBounds, pointArray);

                RectF rectSlidingVert = idealRectSlidingVert(rectBounds, pointArray);

                float widthAreaShrinkingWidth = rectShrinkingWidth.width() * rectShrinkingWidth.height();
                float widthAreaShrinkingHeight = rectShrinkingHeight.width() * rectShrinkingHeight.height();
                float widthAreaShrinkingDiagonals = rectShrinkingDiagonals.width() * rectShrinkingDiagonals.height();

                // A null sliding result scores 0 and is also excluded explicitly below.
                float widthAreaSlidingVert = 0f;
                if (rectSlidingVert != null) {
                    widthAreaSlidingVert = rectSlidingVert.width() * rectSlidingVert.height();
                }

                if (rectSlidingVert != null && widthAreaSlidingVert >= widthAreaShrinkingWidth && widthAreaSlidingVert >= widthAreaShrinkingHeight && widthAreaSlidingVert >= widthAreaShrinkingDiagonals) {
                    return new RectF(rectSlidingVert);
                } else if (widthAreaShrinkingWidth >= widthAreaShrinkingHeight && widthAreaShrinkingWidth >= widthAreaShrinkingDiagonals) {
                    return new RectF(rectShrinkingWidth);
                } else if (widthAreaShrinkingHeight >= widthAreaShrinkingWidth && widthAreaShrinkingHeight >= widthAreaShrinkingDiagonals) {
                    return new RectF(rectShrinkingHeight);
                } else {
                    return new RectF(rectShrinkingDiagonals);
                }

            }
        }

        return new RectF();
    }

    /**
     * Any failure, including one from the constructor, is printed, passed to handleSilentException
     * and turned into a null result.
     */
    public static BoothWrapper getBoothMatching(Context ctx, String where, String[] whereParams) {
        try {
            CoreAppsDatabase caDatabase = CoreAppsDatabase.getInstance(ctx);
            Booth boothData = caDatabase.load(Booth.class, where, whereParams);
            return new BoothWrapper(ctx, boothData);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            return null;
        }
    }

    /**
     * Returns null if the query fails; if building a wrapper fails partway, the array is still
     * returned with the unfilled slots null.
     */
    public static BoothWrapper[] getBoothsMatching(Context ctx, String where, String[] whereParams) {
        BoothWrapper[] boothArray = null;
        try {
            CoreAppsDatabase caDatabase = CoreAppsDatabase.getInstance(ctx);
            List<Booth> places = caDatabase.query(Booth.class, where, whereParams, null, null, null);
            boothArray = new BoothWrapper[places.size()];
            for (Booth place : places) {
                BoothWrapper thisBooth = new BoothWrapper(ctx, place);
                int pos = places.indexOf(place);
                boothArray[pos] = thisBooth;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return boothArray;
    }

	/**
	 * The SQL has a single placeholder, for places.serverId, bound from placeIds;
	 * exhibitorsIdsList is pasted into the IN clause as text, so it must already be a
	 * comma-separated SQL value list. The columns match the cursor constructor's indices 0 to 19,
	 * and a booth gets one row per matching exhibitor assignment.
	 */
	public static BoothWrapper[] getBoothsWithExhibitorsMatching(Context ctx, String[] placeIds, String exhibitorsIdsList) {
		com.talnora.android.followme.DataClasses.ShowDatabase appDatabase = FMDatabase.getDatabase(ctx);
		
		QueryResults booths = appDatabase.rawQuery("SELECT booths.number, "
		+ "booths.backgroundColor, "
		+ "booths.requiredCaption, " 
		+ "booths.fullCaption, "
		+ "booths.boundsX, "
		+ "booths.boundsY, "
		+ "booths.boundsWidth, "
		+ "booths.boundsHeight, "
		+ "booths.captionX, "
		+ "booths.captionY, "
		+ "booths.captionWidth, "
		+ "booths.captionHeight, "
		+ "booths.isRectangular, "
		+ "booths.image, "
		+ "booths.type, "
		+ "booths.exhibitorId, "
        + "booths.serverId, "
        + "booths.placeId, "
        + "exhibitors.serverId, "
        + "exhibitors.name "
        + "FROM booths INNER JOIN places ON places.serverId = booths.placeId "
        + "INNER JOIN boothAssignments ON boothAssignments.boothId = booths.serverId "
        + "INNER JOIN exhibitors ON boothAssignments.assignedId = exhibitors.serverId "
        + "WHERE places.serverId = ? "
        + "AND exhibitors.serverId IN (" + exhibitorsIdsList + ")", placeIds);

        // The array is sized from the row count and each row lands at its cursor position, so rows
        // and slots line up one to one.
        BoothWrapper[] boothArray = new BoothWrapper[booths.getCount()];

        while (booths.moveToNext()) {
            boothArray[booths.getPosition()] = new BoothWrapper(ctx, booths);
        }

        return boothArray;
	}

    public static BoothWrapper loadBoothFromLocation(MapLocation location) {
        // Builds a booth positioned at the given map location
        BoothWrapper b = new BoothWrapper();
        // Only bounds and placeId are set; size stays 0, points null and isRectangular false.
        // Example: location (10,20) on a place offset by (100,50) gives boundsX 110 and boundsY
        // 70.
        b.boundsX = location.location.x + location.place.offsetX.floatValue();
        b.boundsY = location.location.y + location.place.offsetY.floatValue();
        b.placeId = location.place.serverId;
        return b;
    }
}
