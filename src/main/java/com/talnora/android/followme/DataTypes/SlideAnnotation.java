package com.talnora.android.followme.DataTypes;

import android.database.Cursor;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class SlideAnnotation {
	public Long rowid;
    /**
     * The unique id of the slide that this annotation was created on.
     */
	public String slideId;
    /**
     * Should be one of the TOOL_PEN_ static values.
     */
	public int toolType;
    /**
     * A base64 representation of the data points that make up this annotation. The
     * Buffer should contain the following values:
     *
     * <ol>
     *     <li>float x</li>
     *     <li>float y</li>
     *     <li>float x</li>
     *     <li>float y</li>
     *     <li>...</li>
     * </ol>
     */
	public String pathData;
    /**
     * The order in which to draw the annotations.
     */
	public int sortOrder;

    public static final int TOOL_PEN_RED = 0;
    public static final int TOOL_PEN_BLUE = 1;
    public static final int TOOL_PEN_YELLOW = 2;

    public SlideAnnotation() {
        rowid = null;
        slideId = null;
        // -1 marks an unset toolType or sortOrder, since an int cannot be null. The Cursor
        // constructor uses the same value for null columns.
        toolType = -1;
        pathData = null;
        sortOrder = -1;
    }

    public SlideAnnotation(Cursor c) {
        // All five columns must be in the cursor's projection. The index is used without checking
        // for -1.
        int column = c.getColumnIndex("rowid");
        if (!c.isNull(column)) rowid = c.getLong(column);
        else rowid = null;

        column = c.getColumnIndex("slideId");
        if (!c.isNull(column)) slideId = c.getString(column);
        else slideId = null;

        column = c.getColumnIndex("toolType");
        if (!c.isNull(column)) toolType = c.getInt(column);
        else toolType = -1;

        column = c.getColumnIndex("pathData");
        if (!c.isNull(column)) pathData = c.getString(column);
        else pathData = null;

        column = c.getColumnIndex("sortOrder");
        if (!c.isNull(column)) sortOrder = c.getInt(column);
        else sortOrder = -1;
    }

    /**
     * Translates a list of Points to a base64 representation and sets
     * {@link SlideAnnotation#pathData} with the base 64 string.
     *
     *
     * @param points Pairs of floats making up the (x, y) pairs.
     */
    public void setPathData(List<Point> points) {

        // 8 bytes per point, two 4-byte floats. For example, 3 points give 24 bytes, which is 32
        // base64 characters. ByteBuffer writes big-endian, and getPointList reads with the same
        // default order.
        ByteBuffer buf = ByteBuffer.allocate(points.size() * 4 * 2);
        for (Point p : points) {
            buf.putFloat(p.x);
            buf.putFloat(p.y);
        }

        this.pathData = Base64.encodeToString(buf.array(), Base64.DEFAULT);
    }

    public List<Point> getPointList() {
        List<Point> points = new LinkedList<Point>();

        if (pathData != null) {

            byte[] bytes = Base64.decode(this.pathData, Base64.DEFAULT);

            ByteBuffer buf = ByteBuffer.wrap(bytes);
            // Reads 8 bytes per point. A decoded length that is not a multiple of 8 makes getFloat
            // throw. A null pathData yields an empty list.
            while (buf.hasRemaining()) {
                float x = buf.getFloat();
                float y = buf.getFloat();
                points.add(new Point(x, y));
            }

        }

        return points;

    }

}
