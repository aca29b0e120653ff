package com.lordevel.checkcapture.core;

import org.opencv.core.Point;

/**
 * A document corner in frame pixels, y down; (-1, -1) until it is found.
 */
public class Corner extends Point {
    /**
     * Two corners closer than this, in pixels, are taken as one.
     */
    private static final double kMinSeparation = 10.0;

    public Corner(Point point) {
        super(point.x, point.y);
    }

    public boolean isGood() {
        return x >= 0.0 && y >= 0.0;
    }

    public boolean separated(Corner other) {
        return Math.hypot(x - other.x, y - other.y) > kMinSeparation;
    }
}
