package com.lordevel.checkcapture.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Finds the document's four corners: the largest convex four-sided outline among the edges of the
 * quarter-size gray frame that ImageAnalyzer leaves in conditions. Corners are stored in frame
 * pixels in the order bottom-left, top-left, top-right, bottom-right, or all (-1, -1) when none is
 * found. In the CANNY debug stage the edges are drawn into out, in LINES the outline found.
 */
public class ContourAnalyzer implements AnalyzerI {

    /** The outline must cover at least this share of the frame */
    private static final double kMinAreaFraction = 0.1;
    private static final double kCannyLow = 50.0;
    private static final double kCannyHigh = 150.0;
    private static final Scalar kOutlineColor = new Scalar(0, 255, 0);

    private final int width;

    public ContourAnalyzer(int width, int height) {
        this.width = width;
    }

    @Override
    public void start() {
    }

    @Override
    public boolean analyze(Mat in, Mat out, Conditions conditions, CaptureEventsI events) {
        Mat gray = conditions.quarterGrayFrame();
        double scale = (double) width / gray.width();

        Mat edges = new Mat();
        Imgproc.GaussianBlur(gray, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, kCannyLow, kCannyHigh);
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        Point[] quad = largestQuad(edges);
        Corner[] corners = new Corner[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new Corner(quad == null ? new Point(-1.0, -1.0)
                    : new Point(quad[i].x * scale, quad[i].y * scale));
        }
        conditions.setCorners(corners);

        boolean drew = false;
        if (conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_CANNY) {
            Mat edgesOut = new Mat();
            Imgproc.resize(edges, edgesOut, out.size());
            Imgproc.cvtColor(edgesOut, out, out.channels() == 4 ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_GRAY2RGB);
            drew = true;
        } else if (conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES) {
            if (quad != null) {
                List<MatOfPoint> outline = new ArrayList<>();
                outline.add(new MatOfPoint(corners));
                Imgproc.polylines(out, outline, true, kOutlineColor, 3);
            }
            drew = true;
        }
        edges.release();
        return drew;
    }

    /**
     * The largest convex four-sided outline, its corners ordered bottom-left, top-left, top-right,
     * bottom-right, or null.
     */
    static Point[] largestQuad(Mat edges) {
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        double minArea = kMinAreaFraction * edges.width() * edges.height();
        double bestArea = 0.0;
        Point[] best = null;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            if (approx.rows() != 4) {
                continue;
            }
            MatOfPoint polygon = new MatOfPoint(approx.toArray());
            double area = Math.abs(Imgproc.contourArea(polygon));
            if (area >= minArea && area > bestArea && Imgproc.isContourConvex(polygon)) {
                bestArea = area;
                best = approx.toArray();
            }
        }
        return best == null ? null : orderCorners(best);
    }

    /**
     * Orders four corners of a convex outline as bottom-left, top-left, top-right, bottom-right,
     * y down: clockwise around their centre, starting after the top-left one.
     */
    static Point[] orderCorners(Point[] points) {
        double cx = 0.0;
        double cy = 0.0;
        for (Point p : points) {
            cx += p.x / 4.0;
            cy += p.y / 4.0;
        }
        final double centreX = cx;
        final double centreY = cy;
        Point[] clockwise = points.clone();
        Arrays.sort(clockwise, Comparator.comparingDouble(p -> Math.atan2(p.y - centreY, p.x - centreX)));

        int topLeft = 0;
        for (int i = 1; i < 4; i++) {
            if (clockwise[i].x + clockwise[i].y < clockwise[topLeft].x + clockwise[topLeft].y) {
                topLeft = i;
            }
        }
        Point[] ordered = new Point[4];
        for (int i = 0; i < 4; i++) {
            ordered[i] = clockwise[(topLeft + i + 3) % 4];
        }
        return ordered;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void release() {
    }
}
