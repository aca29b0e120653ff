/*
 * Judges how well the detected corners in Conditions line up with the reticule. For each of the
 * four edges it tests whether the matching corners lie within a margin of the reticule line, and
 * for edges 0 and 2 whether their horizontal run matches within a slope margin. It stores per-edge
 * flags and the counts of close edges and well-separated good corners, reports the edge count to
 * the callbacks, and classifies the result into a LockStatus that GuidanceAnalyzer reads later in
 * the same frame.
 */
package com.lordevel.checkcapture.core;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class LockAnalyzer implements AnalyzerI {

    static public enum LockStatus {
        LOCK_LOCKED,
        LOCK_NOT_FOUND,
        LOCK_TOO_CLOSE,
        LOCK_TOO_FAR,
        LOCK_TILTED_FORWARD,
        LOCK_TILTED_BACK,
        LOCK_PARTIAL,
        LOCK_UNKNOWN
    }

    private static final double DCheckMargin = 0.04;
    private static final double DCardMargin = 0.08;
    private static final double DPageMargin = 0.05;

    private static final int kTiltEdgesThreshold = 1;

    /**
     * Static and rewritten at the start of every analyze call, so the static isClose helpers use
     * the latest frame's margin; a 480-pixel-wide frame of a check gives 0.04 x 480 = 19.2 pixels.
     */
    static private double margin;

    @Override
    public boolean analyze(Mat closeFrame, Mat rectFrame, Conditions conditions, CaptureEventsI callbacks) {
        Corner[] corners = conditions.getCorners();
        CheckCaptureManager.DocumentKind documentKind = conditions.getDocumentKind();
        double scaleMargin;
        double width = closeFrame.width();

        if (documentKind == CheckCaptureManager.DocumentKind.DOC_CHECK) {
            scaleMargin = DCheckMargin;
        }
        else if (documentKind == CheckCaptureManager.DocumentKind.DOC_CARD) {
            scaleMargin = DCardMargin;
        }
        else {
            scaleMargin = DPageMargin;
        }
        margin = width * scaleMargin;
        List<Point> reticulePoints = CaptureViewHelper.getReticulePoints( conditions.getRequireTilt(), closeFrame.size());
        double slopeMarginFactor = 0.1; // 10%
        // The slope tolerance is 10% of the horizontal span between reticule points 1 and 2, so a
        // 300-pixel span allows 30 pixels.
        double slopeMargin = Math.abs(reticulePoints.get(2).x - reticulePoints.get(1).x) * slopeMarginFactor;

        
        int topParallel = 0;
        int bottomParallel = 0;
        int numEdges = 0;
        boolean isTilted = true;

        for (int i=0; i<4; ++i) {
            int nextIndex = (i == 3) ? 0 : i+1;
            boolean isClose = isLineClose(i, nextIndex, corners, reticulePoints, slopeMargin);

            boolean slopeOk = true;
            if (i == 0) {
                topParallel = slopeCompare(reticulePoints.get(0), reticulePoints.get(1), corners[0], corners[1], slopeMargin);
                slopeOk = (0 == topParallel);
            }
            else if (i == 2) {
                bottomParallel = slopeCompare(reticulePoints.get(2), reticulePoints.get(3), corners[2], corners[3], slopeMargin);
                slopeOk = (0 == bottomParallel);
            }
            // Edges 0 and 2 also need slopeCompare to return 0, and its sign is kept in
            // topParallel or bottomParallel for the tilt checks.
            isClose = isClose && slopeOk;

            conditions.setEdgeIsClose(i, isClose);
            isTilted = isTilted && (slopeOk);
            numEdges += isClose ? 1 : 0;
        }

        int numGood = 0;
        for (int i = 0; i < 4; ++i) {
            int nextIndex = (i == 3) ? 0 : i+1;
            // A corner counts only if Corner reports it good and separated from the next corner
            // round the loop, with corner 3 wrapping to 0.
            if (corners[i].isGood() && corners[i].separated(corners[nextIndex])) {
                ++numGood;
            }
        }
        conditions.setNumGoodPoints(numGood);
        conditions.setNumEdgesFound(numEdges);

        callbacks.Lock(numEdges);
        LockStatus lockStatus = determineLockStatus(numEdges, topParallel, bottomParallel, numGood);
        conditions.setLockStatus(lockStatus);
        return false;
    }

    private LockStatus determineLockStatus(int numEdges, int topParallel, int bottomParallel, int numGood) {
        LockStatus lockStatus = LockStatus.LOCK_UNKNOWN;
        // Checks run in priority order, so a full lock wins over tilt and tilt wins over partial.
        // 3 close edges, 4 good corners and both slopes 0 give LOCK_PARTIAL. 0 close edges with
        // both slopes 1 skip tilt but count as parallel, giving LOCK_PARTIAL. 1 close edge, both
        // slopes 0 and 4 good corners give LOCK_TOO_FAR.
        boolean parallel = (bottomParallel == topParallel) && (bottomParallel != 0);
        boolean tiltedBack = (topParallel == 1) && (bottomParallel == 1);
        boolean tiltedForward = (topParallel == -1) && (bottomParallel == -1);

        if ((4 == numEdges) && (numGood == 4)) {
            lockStatus = LockStatus.LOCK_LOCKED;
        }
        else if ((numEdges >= kTiltEdgesThreshold) && tiltedForward) {
            lockStatus = LockStatus.LOCK_TILTED_FORWARD;
        }
        else if ((numEdges >= kTiltEdgesThreshold) && tiltedBack) {
            lockStatus = LockStatus.LOCK_TILTED_BACK;
        }
        else if ((numEdges >=2) || parallel) {
            lockStatus = LockStatus.LOCK_PARTIAL;
        }
        else if ((numGood == 4) && (numEdges <= 1)) {
            lockStatus = LockStatus.LOCK_TOO_FAR;
        }
        return  lockStatus;
    }

    /**
     * Edge i runs from reticule point i to point j. An index of 0 or 1 tests corner 0 against the
     * line through reticule points 0 and 1; any other index tests corner 3 against the line
     * through points 2 and 3. Edges 1 and 3 skip the slope test.
     */
    static boolean isLineClose(int i, int j, Corner[] c, List<Point> r, double slopeMargin) {
        boolean iclose;
        if (i == 0 || i == 1)
            iclose = isClose(r.get(0), r.get(1), c[0]);
        else
            iclose = isClose(r.get(2), r.get(3), c[3]);

        boolean jclose;
        if (j ==0 || j == 1)
            jclose = isClose(r.get(0), r.get(1), c[0]);
        else
            jclose = isClose(r.get(2), r.get(3), c[3]);

        int slopeChecked;
        if (i == 1 || i == 3) {
            slopeChecked = 0;
        } else {
            slopeChecked = slopeCompare(r.get(i), r.get(j), c[i], c[j],slopeMargin);
        }

        return (((i == 1) || (i == 3) || (0 == slopeChecked)) && iclose && jclose);
    }

    // No Horizontal lines can pass this test
    private static boolean isClose(Point p1, Point p2, Corner corner) {
        double distance;
        if (Math.abs(p1.x - p2.x) < 2.0) {
            // Line is essentially vertical
            distance = Math.abs(p2.x - corner.x);
        }
        else {
            // x is where the line reaches the corner's height, solved from y = m x + b. With m = 0
            // the division gives an infinite or NaN x, which never passes the margin test.
            double m = slopeOfLine(p1, p2);
            double b = p1.y - m * p1.x;
            double x = (corner.y - b) / m;
            distance = Math.abs(x - corner.x);
        }

        return corner.isGood() && (distance <= margin);
    }

    private static boolean isClose(Point p1, Corner corner) {
        double distance = Math.sqrt((corner.x - p1.x)*(corner.x - p1.x) + (corner.y - p1.y)*(corner.y - p1.y));

        return corner.isGood() && (distance < margin);
    }

    private static double slopeOfLine(Point p1, Point p2) {
        return (p1.y - p2.y) / (p1.x - p2.x);
    }

    private static int slopeCompare(Point p1, Point p2, Corner corner1, Corner corner2, double slopeMargin) {
        double invertedSlopeT = (p1.x - p2.x);
        double invertedSlopeC = (corner1.x - corner2.x);

        int retValue;
        // Compares horizontal runs rather than slopes. With a 30-pixel margin, a reticule run of
        // -200 and a corner run of -250 differ by 50, and -250 is the smaller, so the result is 1;
        // a corner run of -180 gives 0.
        if (Math.abs(invertedSlopeC - invertedSlopeT) < slopeMargin) {
            retValue = 0;
        } else if (invertedSlopeC < invertedSlopeT) {
            retValue = 1;
        } else {
            retValue = -1;
        }
        return retValue;
    }

    @Override
    public void start() {

    }

    @Override
    public void release() {
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }
}
