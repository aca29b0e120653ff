/*
 * Draws capture guidance onto OpenCV Mats: a translucent mask with a clear trapezoid window (the
 * reticule), the detected document edges, focus brackets and centred text labels. The document
 * kind is one static field shared by every caller. setDocumentKind changes it, and
 * getReticulePoints reads it to pick the trapezoid's margins. makeOverlayMat and drawReticule both
 * take their geometry from getReticulePoints, so the cleared window and its grey outline always
 * line up. makeOverlayBitmap converts that overlay into an Android bitmap.
 */
package com.lordevel.checkcapture.core;

import android.graphics.Bitmap;

import com.lordevel.checkcapture.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CaptureViewHelper {

    private static final String TAG = "CaptureViewHelper::";
    /**
     * Colours are three-channel, so OpenCV fills any fourth channel with 0.
     */
    private static final Scalar boxShadowColor = new Scalar(100,100,100);
    private static final Scalar boxColor = new Scalar(255,255,255);
    private static final Scalar textColor = boxColor;

    private final static Scalar mRedScalar = new Scalar(255,0,0);
    private final static Scalar mGreenScalar = new Scalar(0,255,0);
    /**
     * The blue and grey scalars carry alpha 255, so the lines drawn with them are opaque on a
     * four-channel overlay.
     */
    private final static Scalar mBlueScalar = new Scalar(50,50,255,255);
    private final static Scalar mGreyScalar = new Scalar(110,110,110,255);

    private static final int kThickness = 7;
    /**
     * Static and shared across all overlays; it defaults to DOC_CHECK until setDocumentKind is
     * called.
     */
    private static CheckCaptureManager.DocumentKind mDocumentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;

    /**
     * Percent that the box is inset from the side of the screen.
     */
    private static final double kPageXMarginPercentage = 0.18;
    /**
     * Fraction of the width that pages pull the top edge inward when tilt is required; at 0.0 the
     * page reticule stays a rectangle.
     */
    private static final double kPageXInsetPercentageWithTilt = 0.0;
    private static final double kPageYInsetMargin = 0.05;

    private static final double kCheckXMarginPercentage = 0.06;
    private static final double kCheckXInsetPercentageWithTilt = 0.03;
    private static final double kCardXMarginPercentage = 0.12;
    private static final double kCardXInsetPercentageWithTilt = 0.06;

    /**
     * Top and bottom margin as a fraction of height, used for checks and cards; pages use
     * kPageYInsetMargin instead.
     */
    private static final double kYInsetMargin = 0.15;


    /**
     * Returns true only when the kind actually changes, so callers can rebuild overlays just in
     * that case.
     */
    public static boolean setDocumentKind(CheckCaptureManager.DocumentKind documentKind)
    {
        CheckCaptureManager.DocumentKind oldDocumentKind = mDocumentKind;

        mDocumentKind = documentKind;

        if (oldDocumentKind != documentKind) {
            return true;
        }

        return false;
    }

    public static Mat makeOverlayMat(final int width, final int height, boolean requireTilt, final Scalar maskColor)
    {
        Size mOverlaySize = new Size(width, height);

        // Four-channel 8-bit Mat with rows equal to height and columns equal to width.
        Mat overlay = new Mat(height, width, CvType.CV_8UC4);
        // Only the first three channels of maskColor are used; alpha is forced to 50 so the mask
        // stays mostly see-through.
        Scalar color = new Scalar(maskColor.val[0],maskColor.val[1],maskColor.val[2],50);
        overlay.setTo(color);

        // Draw an outline the aspect of the image frame inside the resulting screen
        Scalar boundingRect = new Scalar(128, 128, 128, 255);
        Imgproc.rectangle(overlay, new Point(0, 0), new Point(width - 1, height - 1), boundingRect);

        List<Point> reticulePts = getReticulePoints(requireTilt, mOverlaySize);

        MatOfPoint mop = new MatOfPoint();
        mop.fromList(reticulePts);
        // Filling the reticule with all-zero channels, including alpha, makes the window fully
        // transparent inside the mask.
        Imgproc.fillConvexPoly(overlay, mop, new Scalar(0, 0, 0, 0));

        // The grey outline is drawn after the fill so it sits on top of the edge of the cleared
        // window.
        drawReticule(requireTilt, overlay);

        return overlay;
    }

    /**
     * Returns four points ordered bottom-left, top-left, top-right, bottom-right. Example for a
     * check with tilt on 1000x500: bottom x 60 and 940, top x 90 and 910, top y 75, bottom y 425.
     */
    public static List<Point> getReticulePoints(boolean requireTilt, Size overlaySize) {
        double topLeftXPct = 0.0;
        double topRightXPct = 0.0;
        // These page margins remain in effect only for DOC_PAGE, because checks and cards override
        // them below.
        double botLeftXPct = kPageXMarginPercentage;
        double botRightXPct = 1 - kPageXMarginPercentage;
        // Without tilt the top insets stay 0, so the shape is a rectangle.
        if (requireTilt) {
            if (mDocumentKind == CheckCaptureManager.DocumentKind.DOC_CHECK) {
                topLeftXPct = kCheckXInsetPercentageWithTilt;
                topRightXPct = topLeftXPct;
            }
            else if (mDocumentKind == CheckCaptureManager.DocumentKind.DOC_CARD) {
                topLeftXPct = kCardXInsetPercentageWithTilt;
                topRightXPct = topLeftXPct;
            }
            else {
                topLeftXPct = kPageXInsetPercentageWithTilt;
                topRightXPct = topLeftXPct;
            }
        }
        if (mDocumentKind == CheckCaptureManager.DocumentKind.DOC_CHECK) {
            botLeftXPct = kCheckXMarginPercentage;
            botRightXPct = 1 - botLeftXPct;
        }
        else if (mDocumentKind == CheckCaptureManager.DocumentKind.DOC_CARD) {
            botLeftXPct = kCardXMarginPercentage;
            botRightXPct = 1 - botLeftXPct;
        }

        double topHeightFactor = kYInsetMargin;
        if(mDocumentKind == CheckCaptureManager.DocumentKind.DOC_PAGE) {
            topHeightFactor = kPageYInsetMargin;
        }

        double topY = topHeightFactor * overlaySize.height;
        // The bottom margin mirrors the top margin, keeping the shape vertically centred.
        double bottomY = (1-topHeightFactor*1) * overlaySize.height;
        double upperLeft = botLeftXPct * overlaySize.width;
        double upperRight = botRightXPct * overlaySize.width;
        // upperLeft and upperRight are the x values of the bottom corners; the inset values move
        // the top corners inward by the tilt percentage.
        double upperLeftInset = (topLeftXPct + botLeftXPct) * overlaySize.width;
        double upperRightInset = (botRightXPct - topRightXPct) * overlaySize.width;

        List<Point> pointsArray = new ArrayList<>(4);
        pointsArray.add(0, new Point(upperLeft, bottomY));
        pointsArray.add(1, new Point(upperLeftInset, topY));
        pointsArray.add(2, new Point(upperRightInset, topY));
        pointsArray.add(3, new Point(upperRight, bottomY));
        return pointsArray;
    }

    /**
     * The bitmap is created at the same width and height as the Mat, as matToBitmap requires
     * matching sizes.
     */
    public static Bitmap makeOverlayBitmap(final int width, final int height, boolean requireTilt, final Scalar maskColor)
    {
        Log.d(TAG, "makeOverlayBitmap size = " + width + " x " + height);

        Mat overlay = makeOverlayMat(width, height, requireTilt, maskColor);

        Bitmap mOverlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(overlay, mOverlayBitmap);

        return mOverlayBitmap;
    }

    /**
     * Draws only when all four corners are found. Each edge runs from corner i to the next one,
     * with 3 wrapping to 0. An edge is green when conditions reports it close and red otherwise.
     */
    public static void drawDocument(Conditions conditions, Mat frame, int scaleFactor)
    {
        if (conditions.getNumGoodPoints() == 4) {
            Corner[] goodEdges = conditions.getCorners();
            for (int i = 0; i < 4; i++) {
                int next = (i == 3) ? 0 : i + 1;
                if (pointsOk(goodEdges, i, next)) {
                    // 500/100 is integer arithmetic, giving a 5-pixel outward push.
                    Point p0 = expandPoint(goodEdges, i, 500/100, scaleFactor);
                    Point p1 = expandPoint(goodEdges, next, 500/100, scaleFactor);
                    Scalar lineColor = conditions.isEdgeClose(i) ? mGreenScalar : mRedScalar;
                    Imgproc.line(frame, p0, p1, lineColor, 5);
                }
            }
        }
    }

    /**
     * A corner counts as identified only if both coordinates are strictly positive, so a point at
     * 0 on either axis suppresses that edge.
     */
    private static boolean pointsOk(Corner[] corners, int pos0, int pos1) {
        Point p0 = corners[pos0];
        Point p1 = corners[pos1];

        if (p0.x > 0 && p0.y > 0 && p1.x > 0 && p1.y > 0) {
            return true; // we have an identified edge
        }
        return false;
    }

    /**
     * Scales the corner first, then pushes it outward. Corners 0 and 1 move left, corners 1 and 2
     * move up. With scale 1 and push 5, corner 0 at (100,200) becomes (95,205).
     */
    private static Point expandPoint(Corner[] corners, int pos, int expandSize, int scaleFactor) {
        Point p = new Point(corners[pos].x * scaleFactor, corners[pos].y * scaleFactor);
        int dx = ((pos == 0) || (pos == 1)) ? -1 : 1;
        int dy = ((pos == 1) || (pos == 2)) ? -1 : 1;
        p.x += dx * expandSize;
        p.y += dy * expandSize;
        return p;
    }

    public static void drawReticule(boolean requireTilt, Mat mat)
    {
        List<Point> pointsArray = getReticulePoints(requireTilt, mat.size());
        for (int i = 0; i < 4; i++) {
            int next = (i == 3) ? 0 : i + 1;
            // Draws the four sides, closing the shape from point 3 back to point 0.
            Imgproc.line(mat, pointsArray.get(i), pointsArray.get(next), mGreyScalar, kThickness);
        }
    }

    /**
     * Box side is 30% of the width, and each bracket arm is 20% of that. For a 1000x600 Mat: box
     * 300, arm 60, top 150, bottom 450, left 350, right 650.
     */
    public static void drawFocusIndicator(boolean isFocussed, Mat mat)
    {
        Point pt0 = new Point();
        Point pt1 = new Point();
        int thickness = 2;

        int focusBoxSize = (int) (mat.size().width * .3);
        int lineLength = (int) (focusBoxSize * .2);

        int up = (int) (mat.size().height / 2.0 - focusBoxSize/2);
        int dwn = up + focusBoxSize;
        int lt = (int) (mat.size().width / 2.0 - focusBoxSize/2);
        int rt = lt + focusBoxSize;

        pt0.x = lt;
        pt0.y = up;
        pt1.x = lt+lineLength;
        pt1.y = up;
        drawShadowedLine(mat, pt0, pt1, thickness);

        // drawShadowedLine shifts its first point, so these corners build on the shifted position
        pt1.x = pt0.x;
        pt1.y = dwn;
        drawShadowedLine(mat, pt0, pt1, thickness);

        pt0.x += lineLength;
        pt0.y = dwn;
        drawShadowedLine(mat, pt1, pt0, thickness);

        pt0.x = rt-lineLength;
        pt0.y = up;
        pt1.x = rt;
        pt1.y = up;
        drawShadowedLine(mat, pt0, pt1, thickness);

        pt0.x = rt;
        pt0.y = dwn;
        drawShadowedLine(mat, pt1, pt0, thickness);

        pt1.x = rt-lineLength;
        pt1.y = dwn;
        drawShadowedLine(mat, pt0, pt1, thickness);
        // The label is centred in the Mat, which is also the centre of the focus box.
        int center_x = (int) (mat.size().width / 2.0);
        int center_y = (int) (mat.size().height / 2.0);

        // Add a status label in the centre of the box
        if (isFocussed) {
            drawText(mat, "Focussed", new Point(center_x, center_y), Imgproc.FONT_HERSHEY_COMPLEX, 1, textColor, 2);
        }
        else {
            drawText(mat, "Focussing", new Point(center_x, center_y), Imgproc.FONT_HERSHEY_COMPLEX, 1, textColor, 2);
        }
    }

    /**
     * Centres the text on the given position. The filled background box extends 8 pixels beyond
     * the text on each side, plus the baseline depth below.
     */
    public static void drawText(Mat mat, String string, Point position, int fontFace, double fontScale, Scalar textColor, int thickness)
    {

        int x_pos = (int)position.x;
        int y_pos = (int)position.y;

        int xOffset = 8;
        int yOffset = 8;

        // One-element array that getTextSize fills with the baseline offset.
        int[] baseLine = {0};
        Size boxSize = Imgproc.getTextSize(string, fontFace, fontScale, thickness, baseLine);
        Point textPosition = new Point(x_pos - boxSize.width/2.0, y_pos + boxSize.height/2.0);
        Imgproc.rectangle(mat, new Point(textPosition.x - xOffset, textPosition.y + baseLine[0] + yOffset),
                new Point(textPosition.x + boxSize.width + xOffset, textPosition.y - boxSize.height - yOffset ),
                boxShadowColor, -1);
        Imgproc.putText(mat, string, textPosition, fontFace, fontScale, textColor, thickness);
    }

    /**
     * Draws a shadow-coloured line, then moves the caller's pt0 in place by thickness on both
     * axes. It then draws a box-coloured rectangle outline from the moved pt0 to pt1.
     */
    private static void drawShadowedLine(Mat mat, Point pt0, Point pt1, int thickness)
    {
        Imgproc.line(mat, pt0, pt1, boxShadowColor, thickness);
        pt0.x += thickness;
        pt0.y += thickness;
        Imgproc.rectangle(mat, pt0, pt1, boxColor, thickness);
    }
}
