/*
 * Static helpers behind the MICR line reader for check images, built on OpenCV. They estimate the
 * MICR strip from the image's aspect ratio and turn binary contours into bounding boxes. They
 * merge and filter those boxes into symbol-sized boxes, compute statistics over box vectors,
 * filter and translate recognised symbols, validate the routing checksum, and warp the line flat
 * with a perspective transform. Many helpers change the Rect or MicrSymbol objects they are given,
 * so callers share those objects with the results. findContours overwrites scratch Mats held
 * statically by MicrReader on every call.
 */
package com.lordevel.checkcapture.core.micr;

import android.graphics.Bitmap;

import com.lordevel.checkcapture.core.CoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * Low-level helpers for MICR reader
 */

public class MicrReaderUtils {
    private static final int scaleUpFactor = 4;
    private static final String TAG = "MicrReaderUtil";
    private static final int kBoxFilterWindowSize = 3;

    /**
     * Picks a nominal check size in inches from the aspect ratio, then cuts a 0.75-inch strip off
     * the bottom, inset 0.125 inch on the left and 0.25 inch on the right. For example, 1200x500
     * has ratio 2.4, giving 8.5 by 3.5 inches, xScale 141.18 and yScale 142.86. The ROI is then
     * x=17, y=392, width 1148, height 107.
     */
    static Rect extractMicrIplFromCheckImage(Mat checkImage) {
        float aspectRatio = checkImage.width() / (float)checkImage.height();
        CCLog.d(TAG, "MICR: check image is " + checkImage.width() + " x " + checkImage.height());
        CCLog.d(TAG, "MICR: check aspect ratio is " + aspectRatio);

        // Estimate check width 6.0, 8.0 or 8.5 inches
        float checkWidth = (aspectRatio < 2.26f) ? 6.0f : ((aspectRatio < 2.38f) ? 8.0f : 8.5f);
        // Estimate check height 2.75, 3.5 or 3.0 inches
        float checkHeight = (aspectRatio < 2.26f) ? 2.75f : ((aspectRatio < 2.6f) ? 3.5f : 3.0f);
        // Width and height use different thresholds, giving four cases. Below 2.26 the size is 6 x
        // 2.75. From 2.26 to 2.38 it is 8 x 3.5, from 2.38 to 2.6 it is 8.5 x 3.5, and from 2.6 up
        // it is 8.5 x 3.0. Pixels per inch are computed per axis.
        float xScale = checkImage.width() / checkWidth;
        float yScale = checkImage.height() / checkHeight;
        CCLog.d(TAG, "MICR: check size  = " + checkHeight + " x " + checkWidth);
        CCLog.d(TAG, "MICR: check scale = " + xScale + " x " + yScale);

        // Calculate ROI to look for MICR
        int x = (int) (0.125f*xScale); // 0.125" from left edge
        // Truncating both y and height keeps y + height at or below the image height, so the ROI
        // stays inside the image.
        int y = (int) (checkImage.height() - 0.75*yScale); // 0.75" above bottom edge
        int width = checkImage.width() - x - (int) (0.25f*xScale); // 0.25" from right edge
        int height = (int) (0.75*yScale); // capture 0.75" tall line

        // Create a ROI in the MICR region to speed up processing
        Rect microiplCheckROI = new Rect(x, y, width, height);
        CCLog.d(TAG, "MICR ROI: " + microiplCheckROI);

        return microiplCheckROI;
    }

    /**
     * Finds the box r would occupy on a grid spaced avg_dist apart, starting at the first box, and
     * squares the gap between their right edges. Example: avg_dist 20, first.x 10, r.x 55 gives k
     * 2. With that box at x 50 and width 20, and r width 18, the right edges are 69 and 72, so the
     * result is 9. k must be a valid index into boxes, or get throws.
     */
    static double squaredDiff(double avg_dist, Rect r, Vector<Rect> boxes)
    {
        //Expect to get the box index k
        Rect first = boxes.get(0);
        int k = (int) ((r.x - first.x) / avg_dist); //Theoretical  box
        Rect theo_dist_box = boxes.get(k);
        double diff2 = (theo_dist_box.x + theo_dist_box.width - 1) - (r.x + r.width - 1);
        return diff2*diff2;
    }

    // Root mean square of the right-edge differences
    static double rmsDistance(double projected_avg_dist, Vector<Rect> boxes, Vector<Rect> corrected_boxes)
    {
        // With an empty boxes vector this computes 0.0/0, so the result is NaN.
        double sumOfSquares = 0;
        for (int i = 0; i < boxes.size(); ++i) {
            sumOfSquares += squaredDiff(projected_avg_dist, boxes.get(i), corrected_boxes);
        }
        return Math.sqrt(sumOfSquares / boxes.size());
    }

    // Rearrange boxes based on distance
    static void scaleBoxes(Vector<Rect> boxes, int start_x, double dist)
    {
        // Rewrites each box in place onto an even grid. x is computed from i*dist rather than by
        // adding truncated widths, so rounding does not build up. With dist 20.6, box 3 gets x
        // start_x+61 and width 20.
        for (int i = 0; i < boxes.size() ; i++)  {
            Rect box = boxes.get(i);
            box.x = start_x + (int) (i * dist);
            box.width = (int) dist;
            boxes.set(i, box);
        }
    }

    /**
     * Takes the element at index size/2 in the current order, so callers must sort first. For an
     * even count this is the upper of the two middle elements. An empty vector throws.
     */
    static Rect medianBox(Vector<Rect> v) {
        return v.get(v.size() / 2);
    }

    /**
     * No sort is applied here, so this is the y of whichever box sits in the middle of the
     * caller's order.
     */
    static int medianY(Vector<Rect> v) {
        return medianBox(v).y;
    }
    static int medianH(Vector<Rect> v) {
        // Sorts a shallow clone so the caller's vector keeps its order. The Rect objects
        // themselves are shared.
        Vector<Rect> values = (Vector<Rect>) v.clone();
        Collections.sort(values, MicrReader.COMPARE_BY_HEIGHT);
        return medianBox(values).height;
    }
    static int medianCenter(Vector<Rect> v) {
        Vector<Rect> values = (Vector<Rect>)v.clone();
        Collections.sort(values, MicrReader.COMPARE_BY_CENTER);
        Rect median = medianBox(values);
        // The center uses integer division, so a box at y 10 with height 25 has center 22.
        return median.y + median.height / 2;
    }

    /**
     * Integer mean that truncates. An empty vector causes an ArithmeticException from the division
     * by zero, as do avgW and avgH.
     */
    static int avgY(Vector<Rect> boxes)
    {
        int res = 0;
        for (int i = 0; i < boxes.size(); ++i) {
            res += boxes.get(i).y;
        }
        return res / boxes.size();
    }

    static int avgW(Vector<Rect> boxes) {
        int res = 0;
        for (int i = 0; i < boxes.size(); ++i) {
            res += boxes.get(i).width;
        }
        return res / boxes.size();
    }

    static int minY(Vector<Rect> boxes) {
        // 1000 is the starting value, so the minimum found never exceeds 1000. An empty vector is
        // reported as 0 here, while minW and minH return 1000 when empty.
        int v = 1000;
        for (int i = 0; i < boxes.size(); ++i) {
            Rect box = boxes.get(i);
            if (box.y < v) {
                v = box.y;
            }
        }
        return boxes.size() > 0 ? v : 0;
    }
    static int maxY(Vector<Rect> boxes) {
        // Starts at 0, so an empty vector gives 0 and negative coordinates are never reported.
        int v = 0;
        for (int i = 0; i < boxes.size(); ++i) {
            Rect box = boxes.get(i);
            if (box.y > v) {
                v = box.y;
            }
        }
        return v;
    }
    // max of (y+height)
    static int maxYH(Vector<Rect> boxes) {
        // y + height is the exclusive bottom edge. Together with minY it bounds the vertical span
        // of all boxes.
        int v = 0;
        for (int i = 0; i < boxes.size(); ++i) {
            Rect box = boxes.get(i);
            if ((box.y + box.height) > v) {
                v = box.y + box.height;
            }
        }
        return v;
    }

    static int maxW(Vector<Rect> boxes) {
        int v = 0;
        for (int i = 0; i < boxes.size(); ++i) {
            Rect box = boxes.get(i);
            if (box.width > v) {
                v = box.width;
            }
        }
        return v;
    }
    static int minW(Vector<Rect> boxes) {
        int v = 1000;
        for (int i = 0; i < boxes.size(); ++i) {
            Rect box = boxes.get(i);
            if (box.width < v) {
                v = box.width;
            }
        }
        return v;
    }
    static int maxH(Vector<Rect> boxes) {
        int v = 0;
        for (int i = 0; i < boxes.size(); ++i) {
            Rect box = boxes.get(i);
            if (box.height > v) {
                v = box.height;
            }
        }
        return v;
    }
    static int minH(Vector<Rect> boxes) {
        int v = 1000;
        for (int i = 0; i < boxes.size(); ++i) {
            Rect box = boxes.get(i);
            if (box.height < v) {
                v = box.height;
            }
        }
        return v;
    }
    static int avgH(Vector<Rect> boxes) {
        int res = 0;
        for (int i = 0; i < boxes.size(); ++i) {
            res += boxes.get(i).height;
        }
        return res / boxes.size();
    }

    /**
     * Keeps the symbol order, so index i of the result matches symbol i.
     */
    static Vector<Rect> boxesOfSymbols(Vector<MicrSymbol> syms)
    {
        Vector<Rect> result = new Vector<>();
        for (int i = 0; i < syms.size(); ++i) {
            result.add(syms.get(i).box());
        }
        return result;
    }

    // Return ROI, tight around the boxes, but with MinX for x and W extent
    static Rect roiOfBoxes(int MinX, int W, Vector<Rect> boxes) {
        int ymin = minY(boxes);
        int ymax = maxYH(boxes);
        return new Rect(MinX, ymin, W, ymax-ymin);
    }

    /**
     * Keeps symbols whose correlation is at least min_corr, in their original order. The kept
     * objects are the same instances.
     */
    static Vector<MicrSymbol> filterSymbolsByCorrelation(Vector<MicrSymbol> symbols, double min_corr)
    {
        Vector<MicrSymbol> result = new Vector<>();
        for (int i = 0; i < symbols.size(); ++i) {
            MicrSymbol sym = symbols.get(i);
            if (sym.correlation < min_corr)
                continue;
            result.add(sym);
        }
        return result;
    }

    /**
     * Clamps each segment in place to the vertical span of boxes, and the result holds the same
     * Rect objects. Example: span 10..40 and a segment with y 5 and height 50 become y 10, height
     * 30. A segment entirely outside the span ends up with zero or negative height.
     */
    static Vector<Rect> clipSegments(Vector<Rect> segments, Vector<Rect> boxes)
    {
        Vector<Rect> result = new Vector<>();
        int ymin = minY(boxes);
        int ymax = maxYH(boxes);
        for (int i = 0; i < segments.size(); ++i) {
            Rect r = segments.get(i);
            int y = r.y;
            // Clip y and h to fit
            r.y = Math.max(y, ymin);
            r.height = Math.min(y+r.height, ymax) - r.y;
            // The result grows in step with i, so inserting at i appends.
            result.add(i, r);
        }
        return result;
    }

    // Approximate boxes by looking at their W, Y and H to come up with an estimate
    static Vector<Rect> approxBoxes(Vector<Rect> boxes)
    {
        Vector<Rect> result = new Vector<>();
        Rect last = boxes.get(boxes.size()-1);
        int MaxW = maxW(boxes);
        int Y = minY(boxes) - 1;
        int H = maxYH(boxes) - Y + 2;
        for (int x = 0; x <= last.x; x += MaxW) {
            result.add( new Rect(x, Y, MaxW, H) );
        }
        return result;
    }

    // Drop boxes whose size is outside the size range of likeBoxes
    static Vector<Rect> dropBoxes(Vector<Rect> boxes, Vector<Rect> likeBoxes)
    {
        Vector<Rect> result = new Vector<>();
        int maxH = maxH(likeBoxes);
        int minH = minH(likeBoxes);
        int maxW = maxW(likeBoxes);
        int minW = minW(likeBoxes);
        final int minW2 = (int)(minW * .80);
        final int maxW2 = (int)(maxW * 1.2);
        final int minH2 = (int)(minH * .80);
        final int maxH2 = (int)(maxH * 1.2);
        for (int i = 0; i < boxes.size(); ++i) {
            Rect r = boxes.get(i);
            final int w = r.width;
            final int h = r.height;
            if (w > minW2 && w < maxW2 && h > minH2 && h < maxH2) {
                result.add(boxes.get(i));
            } else {
                CCLog.d(TAG, String.format("Dropped box [%d x %d]", r.width, r.height));
            }
        }
        return result;
    }

    // predicates for merging boxes and symbols
    static boolean notTooWide(Rect r, Size symbol, Size margin)
    {
        return (r.width <= margin.width);
    }
    static boolean notTooTall(Rect r, Size symbol, Size margin)
    {
        return (r.height <= margin.height);
    }

    // Merge boxes that are left of the decimal point
    static Vector<Rect> mergeHorizontalBoxes(Vector<Rect> boxes, float avgDecimalWindowWidth)
    {
        final float minDecimalWindowWidth = (float) (0.108 * avgDecimalWindowWidth);
        final float maxDecimalWindowWidth = (float) (avgDecimalWindowWidth * 0.049999999999999996);

        Vector<Rect> upperBoxes = new Vector<>();
        for (int i = boxes.size() - 1; i >= 0; --i) {
            Rect r = boxes.get(i);
            while (r.width < minDecimalWindowWidth) {
                if (i - 1 < 0) {
                    break;
                }
                Rect larger = boxes.get(i - 1);
                Rect mergedBox = MicrUtils.unionRects(r, larger);
                if (larger.width < maxDecimalWindowWidth
                        && mergedBox.width <= minDecimalWindowWidth) {
                    // Stepping i inside the loop skips the absorbed neighbour, because the for
                    // loop's own decrement then moves past it.
                    --i;
                    r = mergedBox;
                } else {
                    break;
                }
            }
            upperBoxes.add(r);
        }
        // The result was built right to left, so it is sorted back into x order.
        Collections.sort(upperBoxes, MicrReader.COMPARE_BY_X);
        return upperBoxes;
    }

    // Merge boxes that overlap in X into one
    static Vector<Rect> mergeVerticalBoxes(Vector<Rect> boxes, Size symbolSize, Size maxSize)
    {
        Vector<Rect> results = new Vector<>();
        int current = 0;
        for (int i = 0; i < boxes.size(); ++i) {
            Rect r = boxes.get(i);
            // A box starts a new entry if it is the first, if it is wider than maxSize, or if it
            // does not overlap the previous result in X. Only the most recent result entry is ever
            // a merge candidate.
            if (current == 0 || !notTooWide(r, symbolSize, maxSize) || !MicrUtils.overlapsInX(results.get(current-1), r)) {
                results.add(r);
                ++current;
            } else {
                Rect merged = MicrUtils.unionRects(results.get(current-1), r);
                // The merge is kept only if the union still fits maxSize in both dimensions.
                // Otherwise the box is appended unmerged.
                if (notTooWide(merged, symbolSize, maxSize) && notTooTall(merged, symbolSize, maxSize)) {
                    results.set(current-1, merged);
                } else {
                    results.add(r);
                    ++current;
                }
            }
        }
        return results;
    }

    /**
     * Mode 0 never drops. Mode 1 compares the box center with the global center, using a tolerance
     * of 33% of symbolHeight. Other modes use the median center of up to six neighbours within
     * three indices when at least three exist, otherwise the passed center, with a tolerance of
     * 20%. Example: height 30 gives tolerances 9 and 6, and a difference exactly equal to the
     * tolerance is kept.
     */
    static boolean shouldDropY(Vector<Rect> boxes, int k, int avg_center, int y_center,
                               int symbolHeight, int varianceMode)
    {
        if (varianceMode == 0)
            return false;
        if (varianceMode == 1) {
            // Look in general
            final boolean tooSmallVariance =  Math.abs(y_center - avg_center) > (int)(symbolHeight*0.33);
            return tooSmallVariance;
        } else {
            // Look at neighbors
            final int max_center_variance = (int)(symbolHeight*0.20);
            final int maxk = boxes.size() - 1;
            Vector<Rect> neighbors = new Vector<>();
            for (int i = k-3; i <= k+3; ++i) {
                if (i < 0 || i > maxk || i == k)
                    continue;
                neighbors.add(boxes.get(i));
            }
            if (neighbors.size() >= 3) {
                avg_center = medianCenter(neighbors);
            }
            int variance = y_center - avg_center;
            boolean dropped = Math.abs(variance) > max_center_variance;
            if (dropped) {
                CCLog.d(TAG, "Drop " + boxes.get(k) + " with center " + y_center + " for variance = " + Math.abs(variance) + " > " + max_center_variance + " from avg = " + avg_center);
            }
            return dropped;
        }
    }

    /**
     * Two passes: a size check with inclusive bounds, then the vertical-center check on the
     * survivors. An empty input returns an empty vector.
     */
    static Vector<Rect> filterBoxes(Vector<Rect> boxes, Size symbolSize, Size maxSize, int varianceMode)
    {
        Vector<Rect> filteredBoxes = new Vector<>();
        Vector<Rect> filtered = new Vector<>();

        if (boxes.size() == 0) {
            return filtered;
        }

        // The reference center comes from all boxes, including those the size check will reject.
        int avg_y = medianCenter(boxes);
        // Find contours that are reasonable width/height
        int maxh = (int) maxSize.height;
        int minh = (int) symbolSize.height;
        int maxw = (int) maxSize.width;
        int minw = (int) symbolSize.width;
        CCLog.d(TAG, "Contour reduction limits are [" + minw + ".." + maxw + "] x [" +minh + ".." + maxh + "]");
        for (int i = 0; i < boxes.size(); ++i) {
            Rect r = boxes.get(i);
            if (r.height <= maxh && r.height >= minh && r.width <= maxw && r.width >= minw) {
                filteredBoxes.add(r);
            } else {
                CCLog.d(TAG, "Dropped (" + r.x + "," + r.y + ") [" + r.width + " x " + r.height + "] bad size");
            }
        }
        // Find contours that have reasonable y_center
        for (int i = 0; i < filteredBoxes.size(); ++i) {
            Rect r = filteredBoxes.get(i);
            final int y_center = r.y + r.height/2;
            // The maximum height is passed as the symbol height, and the neighbours are the boxes
            // of a good size around this one.
            if (shouldDropY(filteredBoxes, i, avg_y, y_center, maxh, varianceMode)) {
                CCLog.d(TAG, "Dopped (" + r.x + "," + r.y + ") [" + r.width + " x " + r.height + "] for bad Ycenter=" +
                        y_center + " compared to average Y= " + avg_y
                );
                continue;
            }
            filtered.add(r);
        }
        return filtered;
    }

    // Select symbols that are in right size range
    static Vector<MicrSymbol> filterSymbols(Vector<MicrSymbol> symbols, float avgDecimalWindowWidth)
    {
        final float decimalHeight = avgDecimalWindowWidth;
        final int minDecimalArea = (int) (22.400000000000002 * decimalHeight);
        final int maxDecimalArea = (int) (decimalHeight * 75.60000000000001);
        final int minDecimalWidth = (int) (decimalHeight * 4 * 0.8f);
        final int maxDecimalHeight = (int) (1.2f * decimalHeight * 9);
        final int minDecimalHeight = (int) (decimalHeight * 0.8f * 4);
        final int minDecimalArea2 = (int) (minDecimalArea * 1.5f);
        final int maxDecimalArea2 = (int) (maxDecimalArea * 5.0f);

        Vector<MicrSymbol> filtered = new Vector<>();
        for (int i = 0; i < symbols.size(); ++i) {
            // Assigning a MicrSymbol to a Rect compiles only because MicrSymbol is a Rect subtype.
            // Its box fields are read directly.
            Rect rect = symbols.get(i);
            final int area = rect.width * rect.height;
            if (area > maxDecimalArea2 || area < minDecimalArea2 || rect.width < minDecimalWidth || rect.height > maxDecimalHeight || rect.height < minDecimalHeight) {
                continue;
            }
            filtered.add(symbols.get(i));
        }
        return filtered;
    }

    // Reduce number of boxes by merging into
    static Vector<Rect> reduceContours(Size symbolSize, Size maxSize, Vector<Rect> boxes,
                                       int mergeMode, int varianceMode, float avgDecimalWindowWidth)
    {
        int merges = 0;
        int filters = 0;
        switch (mergeMode) {
            case 0:
                break;
            case 1:
                merges = 1; filters = 0;
                break;
            case 2:
                merges = 0; filters = 1;
                break;
            case 3:
                merges = 2; filters = 1;
                break;
            case 4:
                merges = 1; filters = 2;
                break;
        }
        // Works on a shallow clone so the final sort never reorders the caller's vector. The Rect
        // objects are still shared.
        Vector<Rect> reduced = (Vector<Rect>) boxes.clone();

        if (merges > 0 && merges > filters) {
            // merge a few boxes into one (left of decimal point)
            reduced = mergeHorizontalBoxes(reduced, avgDecimalWindowWidth);
            // merge any touching boxes into one
            reduced = mergeVerticalBoxes(reduced, symbolSize, maxSize);
        }
        if (filters > 0) {
            // Filter all bad symbols
            reduced = filterBoxes(reduced, symbolSize, maxSize, varianceMode);
        }
        if (merges > 0 && filters > merges) {
            // merge any touching boxes into one
            reduced = mergeVerticalBoxes(reduced, symbolSize, maxSize);
            // merge a few boxes into one (left of decimal point)
            reduced = mergeHorizontalBoxes(reduced, avgDecimalWindowWidth);
        }
        // Sort them
        Collections.sort(reduced, MicrReader.COMPARE_BY_X);
        return reduced;
    }

    /**
     * Keeps only outer contours whose area exceeds 0.02% of the image; a 1000x100 image needs more
     * than 20 square pixels. Each kept contour is simplified with a tolerance of 2% of its
     * perimeter and replaced by its bounding rect. MicrReader.hierarchy and approxCurve are
     * overwritten on each call.
     */
    static Vector<Rect> findContours(Mat imageBwVect, Mat drawBGR)
    {
        Vector<Rect> boxes = new Vector<>();
        // Find contours in black/white imageBwVect, e.g. letters
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(imageBwVect, contours, MicrReader.hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // Check contours
        final double minContourArea = imageBwVect.rows() * 0.0002 * imageBwVect.cols();
        for (int i = 0; i < contours.size(); ++i) {
            // orientation does not matter
            final double contourArea = Imgproc.contourArea(contours.get(i));
            if (contourArea > minContourArea) {
                MatOfPoint2f dst = new MatOfPoint2f(contours.get(i).toArray());
                // approximate the contours
                final double epsilon = 0.02*Imgproc.arcLength(dst, true);
                Imgproc.approxPolyDP(dst, MicrReader.approxCurve, epsilon, true);
                // now get rectangle
                Rect rect = Imgproc.boundingRect(new MatOfPoint(MicrReader.approxCurve.toArray()));
                boxes.add(rect);
            }
        }
        return boxes;
    }

    static void saveImageToStorage(Mat mat, String fileName)
    {
        // Writes a file only at debug level or above, so in normal runs this does nothing.
        if (MicrReader.debugLevel() >= MicrReader.LEVEL_DEBUG) {
            Bitmap.CompressFormat fmt = Bitmap.CompressFormat.PNG;
            Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(mat, bitmap);
            File dst = CoreUtils.saveBitmapToFile(bitmap, "IPCC", fileName, fmt);
            CCLog.d(TAG, "saved image to " + dst.getAbsolutePath() + " " + mat.width() + " x " + mat.height());
        }
    }

    // Offset MICR symbol boxes by a ROI offset
    static Vector<MicrSymbol> offsetSymbolsToROI(Vector<MicrSymbol> symbols, Rect roi)
    {
        Vector<MicrSymbol> results = new Vector<>();
        for (int i = 0; i < symbols.size(); ++i) {
            MicrSymbol r = symbols.get(i);
            r.x += roi.x;
            r.y += roi.y;
            results.add(r);
        }
        return results;
    }

    // Extend boxes in place to minWidth by moving each box up to the neighbor's box edge
    // to widen each box by minWidth
    static Vector<Rect> extendBoxes(Vector<Rect> boxes, float minWidth)
    {
        for (int i = 0; i < boxes.size(); ++i) {
            Rect box = boxes.get(i);
            if (box.width < minWidth) {
                int leftEdge;
                if (i == 0) {
                    leftEdge = 0;
                } else {
                    leftEdge = boxes.get(i-1).x + boxes.get(i-1).width;
                }
                int rightX = box.x + box.width;
                box.x = (int) (box.x - (minWidth - box.width));
                box.x = Math.max(box.x, leftEdge);
                box.width = rightX - box.x;
                boxes.set(i, box);
            }
        }
        return boxes;
    }

    /**
     * Counts black pixels per row of a single-channel 0/255 image. White count is row sum / 255.
     * Example: 100 pixels with 97 white sum to 24735, so black is (25500-24735)/255 = 3.
     */
    static Vector<Integer> horizontalProjection(Mat imageBw)
    {
        Vector<Integer> blackCountVector = new Vector<>();
        for (int y = 0; y < imageBw.rows(); ++y) {
            Mat row = imageBw.row(y);
            Scalar whiteC = Core.sumElems(row);
            double blackC = imageBw.cols()*255 - whiteC.val[0];
            // The cast applies to blackC before the integer division by 255.
            blackCountVector.add((int)blackC / 255);
        }
        return blackCountVector;
    }

    /**
     * Returns the first index at or after startIndex holding symbol, or -1 if none does.
     */
    static int indexOfSymbol(Vector<MicrSymbol> symbols, char symbol, int startIndex)
    {
        for (int i = startIndex; i < symbols.size(); ++i) {
            if (symbols.get(i).symbol == symbol) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Characters from 'A' upward count from 0, so 'A' is 0 and 'B' is 1. Anything below 'A' is
     * measured from '0', so '0'..'9' give 0..9.
     */
    static int digitOfSymbol(MicrSymbol symbol)
    {
        char ch = symbol.symbol;
        if (ch >= 'A') {
            return (int) ch - 'A';
        } else {
            return (int) ch - '0';
        }
    }

    /**
     * Uses only the first and last box, so boxes must be in x order. The points run bottom-left,
     * top-left, top-right, bottom-right, the same order deskew maps onto the output rectangle.
     */
    static Point[] cornersOfMicrBoxes(Vector<Rect> boxes, int ref_Y, Rect roi)
    {
        Point[] corners = new Point[4];
        // fill corner polygon clockwise, starting at bottom-left
        // Move it by 2 pixels outwards to catch stray strokes
        final Rect first = boxes.get(0);
        final int leftBottomY = first.y + first.height + 2;
        final int leftX = first.x - 2;
        final int leftTopY = first.y - 2;

        final Rect last = boxes.get(boxes.size() - 1);
        final int rightTopY = last.y - 2;
        final int rightX = last.x + last.width + 2;
        final int rightBottomY = last.y + last.height + 2;

        // Note: Y down
        corners[0] = new Point(leftX, leftBottomY);
        corners[1] = new Point(leftX, leftTopY);
        corners[2] = new Point(rightX, rightTopY);
        corners[3] = new Point(rightX, rightBottomY);
        return corners;
    }

    /**
     * Counts the pixels where template and region differ by XOR, then returns the fraction that
     * match. Example: 10x10 with 7 differing pixels gives (25500 - 1785) / 25500 = 0.93. temp
     * receives the XOR and is overwritten.
     */
    static double calculateFitScore(Mat boxMat, Mat templBW, Mat temp)
    {
        Mat differenceRegion = boxMat;

        Core.bitwise_xor( templBW, differenceRegion, temp );
        double totalArea = differenceRegion.width() * differenceRegion.height() * 255;
        Scalar diffS = Core.sumElems(temp);
        // Recompute new score in range of 0..1
        double diffArea = diffS.val[0];
        double newScore = (totalArea - diffArea) / totalArea;

        return newScore;
    }

    /*
     * Mark up boxes in BGR image
     * @param checkMatBGR image to use
     * @param rects boxes to draw
     */
    static void markupSegmentsOfImage( Mat checkMatBGR, Vector<Rect> rects)
    {
        for (int i = 0; i < rects.size(); ++i) {
            Rect r = rects.get(i);
            CCLog.d(TAG, String.format("Contour (%d,%d) [%d x %d]", r.x, r.y, r.width, r.height));
            Scalar color = new Scalar( 0, 0, 0 );
            Point pt1 = new Point(r.x, r.y);
            Point pt2 = new Point(r.x + r.width, r.y + r.height);
            Imgproc.rectangle(checkMatBGR, pt1, pt2, color, 1, 8, 0);
        }
    }

    /*
     * Mark up boxes in BGR image
     * @param checkMatBGR image to use
     * @param symbols boxes to draw
     */
    static void markupSymbolsOfImage( Mat checkMatBGR, Vector<MicrSymbol> symbols)
    {
        for (int i = 0; i < symbols.size(); ++i) {
            Rect r = symbols.get(i);
            CCLog.d(TAG, String.format("Contour (%d,%d) [%d x %d]", r.x, r.y, r.width, r.height));
            Scalar color = new Scalar( 0, 0, 0 );
            Point pt1 = new Point(r.x, r.y);
            Point pt2 = new Point(r.x + r.width, r.y + r.height);
            Imgproc.rectangle(checkMatBGR, pt1, pt2, color, 1, 8, 0);
        }
    }

    // Validate that this is a routing number which checksums appropriately
    static public boolean isRoutingChecksumOK(Vector<MicrSymbol> symbols)
    {
        final int t_index = indexOfSymbol(symbols, 'T', 0);
        if (t_index < 0 || symbols.size() - t_index <= 10) {
            return false;
        }
        final int[] w = { 3, 7, 1 };
        int d1 = digitOfSymbol(symbols.get(t_index + 1));
        int d2 = digitOfSymbol(symbols.get(t_index + 2));
        int d3 = digitOfSymbol(symbols.get(t_index + 3));
        int d4 = digitOfSymbol(symbols.get(t_index + 4));
        int d5 = digitOfSymbol(symbols.get(t_index + 5));
        int d6 = digitOfSymbol(symbols.get(t_index + 6));
        int d7 = digitOfSymbol(symbols.get(t_index + 7));
        int d8 = digitOfSymbol(symbols.get(t_index + 8));
        int d9 = digitOfSymbol(symbols.get(t_index + 9));
        final int sum = w[0] * (d1 + d4 + d7)
                + w[1] * (d2 + d5 + d8)
                + w[2] * (d3 + d6 + d9);
        final boolean checked = (sum % 10) == 0;
        return checked;
    }

    /**
     * Same counting as horizontalProjection, but per column, giving one count per x.
     */
    static Vector<Integer> verticalProjection(Mat imageBw)
    {
        Vector<Integer> blackCountVector = new Vector<>();
        for (int x = 0; x < imageBw.width(); ++x) {
            Mat col = imageBw.col(x);
            Scalar whiteC = Core.sumElems(col);
            double blackC = imageBw.height()*255 - whiteC.val[0];
            blackCountVector.add((int)blackC / 255);
        }
        return blackCountVector;
    }

    /**
     * An empty vector returns 0 rather than dividing by zero.
     */
    static float avgCorrelationOfSymbols(Vector<MicrSymbol> symbols)
    {
        int count = symbols.size();
        float sum = 0.0f;
        for (MicrSymbol sym : symbols) {
            sum += sym.correlation;
        }
        double avg = count == 0 ? 0.0f : (sum / count);
        return (float) avg;
    }

    // Translate A..D symbols into T, A, U, -
    static char translateSymbol(char symbol)
    {
        if (symbol == 'A') {
            // Route start
            return 'T';
        }
        if (symbol == 'B') {
            // Routing delimiter
            return 'A';
        }
        if (symbol == 'C') {
            // Amount start
            return 'U';
        }
        // 'D' becomes '-' and '?' becomes 'X', and any other character is left unchanged.
        if (symbol == 'D') {
            return '-';
        }
        if (symbol == '?') {
            return 'X';
        }
        // Use digits as is
        return symbol;
    }

    /**
     * Rewrites symbols in place. Applying it twice changes results: a 'B' becomes 'A' on the first
     * pass and 'T' on the second.
     */
    static Vector<MicrSymbol> translateSymbols(Vector<MicrSymbol> symbols)
    {
        Vector<MicrSymbol> results = new Vector<>();
        for (int i = 0; i < symbols.size(); ++i) {
            MicrSymbol sym = symbols.get(i);
            sym.symbol = MicrReaderUtils.translateSymbol(sym.symbol);
            results.add(sym);
        }
        return results;
    }

    /**
     * Maps the four source corners, in bottom-left, top-left, top-right, bottom-right order, onto
     * the corners of a dst_size image. The warp uses cubic interpolation. src_corners needs at
     * least four points.
     */
    static Mat deskew(Mat img, Point[] src_corners, Size dst_size)
    {
        Mat warp = new Mat(dst_size, img.type());
        // copy corners
        List<Point> srcPoints = new ArrayList<>(4);
        for (int i = 0; i < 4; ++i) {
            srcPoints.add(src_corners[i]);
            CCLog.i(TAG, "corner[" + i + "] = " + src_corners[i]);
        }
        Mat mat0 = Converters.vector_Point2f_to_Mat(srcPoints);
        List<Point> dstPoints = new ArrayList<>(4);
        dstPoints.add(new Point(0, dst_size.height));
        dstPoints.add(new Point(0, 0));
        dstPoints.add(new Point(dst_size.width, 0));
        dstPoints.add(new Point(dst_size.width, dst_size.height));
        Mat mat1 = Converters.vector_Point2f_to_Mat(dstPoints);
        Mat transformMat = Imgproc.getPerspectiveTransform(mat0, mat1);

        Imgproc.warpPerspective(img, warp, transformMat, dst_size, Imgproc.INTER_CUBIC);

        return warp; 
    }

    // Drop symbols at the end
    static Vector<MicrSymbol> filterSymbolsSemantic(Vector<MicrSymbol> symbols)
    {
        Vector<MicrSymbol> result = new Vector<>();
        int lastIndex = symbols.size() - 1;
        for (int i = 0; i < symbols.size(); ++i) {
            MicrSymbol sym = symbols.get(i);
            char ch = symbols.get(i).symbol;
            // Drop 'D' at end
            if (i == lastIndex && ch == 'D') {
                CCLog.i(MicrReader.TAG, "Dropping symbol " + ch + " from end of string");
                continue;
            }
            result.add(sym);
        }
        return result;
    }

}
