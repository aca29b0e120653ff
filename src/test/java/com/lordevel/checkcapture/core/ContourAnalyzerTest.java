/*
 * Checks that ContourAnalyzer, run after ImageAnalyzer on the same frame and Conditions, finds a
 * light quad's four corners within 6 px and in a fixed order, and that a featureless frame then
 * leaves no corner good. A second test checks what is drawn into the output Mat at each debug
 * stage, and that analyze returns false with no stage set and true with the two stages tried.
 */
package com.lordevel.checkcapture.core;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * ContourAnalyzer after ImageAnalyzer, as FrameAnalyzer runs them, on a light quad drawn on a dark
 * 1280 x 720 frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ContourAnalyzerTest {

    /** The check reticule with tilt, bottom-left, top-left, top-right, bottom-right */
    private static final Point[] RETICULE = {
            new Point(76.8, 612), new Point(115.2, 108), new Point(1164.8, 108), new Point(1203.2, 612)};
    /**
     * Every call on this proxy returns null and is otherwise dropped, so the analyzers can raise
     * events that the tests never look at.
     */
    private static final CaptureEventsI NO_EVENTS = (CaptureEventsI) Proxy.newProxyInstance(
            CaptureEventsI.class.getClassLoader(), new Class<?>[]{CaptureEventsI.class}, (p, m, a) -> null);

    @BeforeClass
    public static void loadOpenCV() {
        assertTrue(OpenCVLoader.initDebug());
    }

    @Test
    public void cornersComeBottomLeftTopLeftTopRightBottomRightOrNotAtAll() {
        Point[] turned = new Point[4];
        double angle = Math.toRadians(8); // clockwise on screen, y down
        // The offsets follow RETICULE's order (bottom-left, top-left, top-right, bottom-right), so
        // turned[i] can be compared with corner i below.
        double[][] offsets = {{-450, 225}, {-450, -225}, {450, -225}, {450, 225}};
        for (int i = 0; i < 4; i++) {
            double dx = offsets[i][0];
            double dy = offsets[i][1];
            // Turning a 900 x 450 rectangle about (640, 360) with y pointing down. For the
            // bottom-left offset (-450, 225), x = 640 - 445.6 - 31.3 = 163.1 and y = 360 - 62.6 +
            // 222.8 = 520.2.
            turned[i] = new Point(640 + dx * Math.cos(angle) - dy * Math.sin(angle),
                    360 + dx * Math.sin(angle) + dy * Math.cos(angle));
        }
        // Each quad gets a new Conditions, so corners found for one cannot leak into the other.
        for (Point[] quad : new Point[][]{RETICULE, turned}) {
            Conditions conditions = new Conditions();
            analyze(scene(quad), conditions);
            Corner[] corners = conditions.getCorners();
            for (int i = 0; i < 4; i++) {
                assertEquals("corner " + i + " x", quad[i].x, corners[i].x, 6.0);
                assertEquals("corner " + i + " y", quad[i].y, corners[i].y, 6.0);
            }

            // The same Conditions is reused with a uniform gray frame that has no edges, so
            // corners from the previous frame must no longer count as good.
            analyze(new Mat(720, 1280, CvType.CV_8UC4, new Scalar(128, 128, 128, 255)), conditions);
            for (Corner corner : conditions.getCorners()) {
                assertFalse("no quad, yet a corner at " + corner, corner.isGood());
            }
        }
    }

    @Test
    public void drawsEdgesInCannyTheOutlineInLinesAndNothingOtherwise() {
        Mat frame = scene(RETICULE);
        Conditions conditions = new Conditions();
        Mat out = new Mat(720, 1280, CvType.CV_8UC3, Scalar.all(0));

        assertFalse(analyze(frame, out, conditions));
        // Channel 1 would be nonzero for both the white Canny edges and the green outline, so a
        // zero sum means neither was drawn.
        assertEquals(0.0, Core.sumElems(out).val[1], 0.0);

        conditions.setDebugStage(Conditions.DebugStage.DBG_STAGE_CANNY);
        assertTrue(analyze(frame, out, conditions));
        Corner[] corners = conditions.getCorners();
        // Row 360 lies midway between the left corners' rows (612 and 108), so the averaged
        // column, about 96 for the reticule, falls on the left edge. The comparison is exact, so
        // that truncated pixel itself must be white.
        assertArrayEquals(new double[]{255, 255, 255}, out.get(360, (int) ((corners[0].x + corners[1].x) / 2)), 0.0);
        assertArrayEquals(new double[]{0, 0, 0}, out.get(360, 640), 0.0);

        conditions.setDebugStage(Conditions.DebugStage.DBG_STAGE_LINES);
        // Cleared first, so white Canny edges cannot affect the check on the outline.
        out.setTo(Scalar.all(0));
        assertTrue(analyze(frame, out, conditions));
        corners = conditions.getCorners();
        // The top edge's midpoint, about (640, 108) for the reticule, must be drawn pure green.
        assertArrayEquals(new double[]{0, 255, 0},
                out.get((int) ((corners[1].y + corners[2].y) / 2), (int) ((corners[1].x + corners[2].x) / 2)), 0.0);
        assertArrayEquals(new double[]{0, 0, 0}, out.get(360, 640), 0.0);
    }

    /**
     * A dark opaque background and a light fill give one strong step along the outline.
     * fillConvexPoly expects the points to form a convex shape.
     */
    private static Mat scene(Point[] quad) {
        Mat frame = new Mat(720, 1280, CvType.CV_8UC4, new Scalar(60, 50, 40, 255));
        Imgproc.fillConvexPoly(frame, new MatOfPoint(quad), new Scalar(225, 225, 220, 255));
        return frame;
    }

    private static void analyze(Mat frame, Conditions conditions) {
        analyze(frame, new Mat(720, 1280, CvType.CV_8UC3, Scalar.all(0)), conditions);
    }

    private static boolean analyze(Mat frame, Mat out, Conditions conditions) {
        new ImageAnalyzer().analyze(frame, out, conditions, NO_EVENTS);
        return new ContourAnalyzer(1280, 720).analyze(frame, out, conditions, NO_EVENTS);
    }
}
