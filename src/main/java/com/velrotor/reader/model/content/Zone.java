package com.velrotor.reader.model.content;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A polygon region on a page: page is its page number and zPosition its z-order, name its refid
 * and points its polygon path ("x,y x,y ...").
 */
public class Zone implements Serializable {

    /**
     * This matches integers and decimals with an optional minus. Any other character, such as a
     * comma or a space, only separates numbers.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    protected String name;
    protected String points;
    protected int page;
    protected int zPosition;

    public Zone(final String name, final String points, final int page, final int zPosition) {
        this.name = name;
        this.points = points;
        this.page = page;
        this.zPosition = zPosition;
    }

    public String getName() {
        return name;
    }

    /**
     * The page number of the zone.
     */
    public int getPage() {
        return page;
    }

    /**
     * Parses the path into points, each pair of numbers being one point. A new list is made on
     * every call, so callers may change the points. A null path gives an empty list.
     */
    public List<PointF> getPolygon() {
        final List<PointF> polygon = new ArrayList<PointF>();
        if (points != null) {
            final Matcher matcher = NUMBER_PATTERN.matcher(points);
            // Numbers pair up in order: "10,20 30.5,40" gives (10,20) and (30.5,40). A trailing
            // odd number, as in "1,2 3", is dropped.
            while (matcher.find()) {
                final float x = Float.parseFloat(matcher.group());
                if (!matcher.find()) {
                    break;
                }
                polygon.add(new PointF(x, Float.parseFloat(matcher.group())));
            }
        }
        return polygon;
    }
}
