/*
 * Reads the magnetic-ink (MICR) line of a check image and returns the symbols found, each with a
 * character, a box and a correlation score. The public entry crops a band of the image, filters it
 * into segmentation, classifier and inverted images, and then narrows the band over three
 * contour-and-classify passes. Each pass re-estimates symbol height and derives pixels-per-inch
 * and character width from it. It then masks out ink that matches no scaled template, reclassifies
 * the vertical-projection segments, filters the results and blanks symbols whose size or score
 * does not fit. Most steps share instance state (the ROI, the current images, the size estimates),
 * so one reader handles one image at a time and the calls must run in the order the entry method
 * uses.
 */
package com.lordevel.checkcapture.core.micr;

import com.lordevel.checkcapture.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MicrReader {

    static final String TAG = "CheckCapture::MicrReader";

    static final double CORRELATION_THRESHOLD = 0.75;
    static final char DASH = 'D';

    // These are the possible OCR methods used to recognize micr symbols.
    //
    static final int OCR_M_CLASSIFY  = 1;
    static final int OCR_M_TEMPLATE = 2;

    // These are the possible methods used to segment micr symbols.
    //
    static final int OCR_SEGMENT_CONTOURS =  0;
    static final int OCR_SEGMENT_VERT_PROJECTION =  1;

    // Methods to inject additional machine learning into the final results.
    //

    static final int OCR_FILTER_NONE = 0;
    static final int OCR_FILTER_GLOBAL = 1;
    static final int OCR_FILTER_LOCAL = 2;

    // How to order the use of OCR_FILTER_* methods
    //
    static final int OCR_ORDER_NONE = 0;
    static final int OCR_ORDER_FILTER = 2;  // only applies machine learning based filters
    static final int OCR_ORDER_MERGE = 1; // only tweaks symbols, like merging (E,F) -> A
    static final int OCR_ORDER_FILTER_MERGE = 4;
    static final int OCR_ORDER_MERGE_FILTER = 3;

    static final double MICR_SYMBOL_HEIGHT_INCHES = 0.125; // "approx 1/8th inch tall"
    /**
     * With a 0.125 in symbol height and this 0.75 in band height, the first height estimate is one
     * sixth of the ROI height.
     */
    static final double MICR_ROI_HEIGHT_INCHES = 0.375 * 2;

    private static final double kMinSymbolHeightModifier = 3;
    /**
     * Subtracted from the estimated symbol height before the templates are scaled for cleanup, so
     * a 20 px estimate loads 18 px templates.
     */
    private static final int kTemplateHeightReductionFactor = 2;

    public static final int      LEVEL_NONE = 0;
    public static final int      LEVEL_INFO = 1;
    public static final int      LEVEL_DEBUG = 2;

    private static final boolean wantsDeskewMICR = false;
    private static final boolean visualizeMICR = true;

    static Mat hierarchy = new Mat();
    static MatOfPoint2f approxCurve = new MatOfPoint2f();

    private FileLocatorI locator;
    private static int debugLevel = LEVEL_NONE;
    BasicOCR _ocr;
    String path;
    String templatesPath;
    Vector<MicrTemplate> alphabet;

    /**
     * Correlation floor passed to cleanupMICR during the final pass; setMatchThreshold must be
     * called before processing for a new value to apply.
     */
    private double kTemplateMatchThreshold = 0.55;

    /* images used as masks and output display of findCharContours, getEdges, etc */
    Mat micrImg;
    /**
     * Scratch image that is recloned from the current classifier or MICR image before each markup
     * and save, so its content only matters right after assignment.
     */
    Mat markupImg = new Mat();
    Mat tempImage = new Mat();
    Mat segmentationImg = new Mat();
    Mat invertedImg = new Mat();
    Mat classifierImg = new Mat();
    Mat fillMask = new Mat();

    /**
     * Set from the whole check image by symbolsOfGrayOrBinaryImage, then shrunk vertically in
     * place by reduceMicrArea, and finally used to shift symbol boxes back to full-image
     * coordinates.
     */
    Rect micrROI;

    /* Approximate height of a MICR symbol in pixels. */
    int approximateSymbolHeight;
    /**
     * Holds the last result of processGrayOrBinaryImage; stays null until that has run once.
     */
    private Vector<MicrSymbol> foundSymbols;

    /* Scale derived from the approximate symbol height. */
    float pixPerInch;
    /**
     * Expected spacing of one character: an eighth of an inch in pixels, for example 170.9 px/in
     * gives about 21.4 px.
     */
    float pixPerCharWidth;

    /**
     * Only stores the collaborators; no image work happens until symbolsOfGrayOrBinaryImage is
     * called.
     */
    public MicrReader(FileLocatorI loc, String imagePath, String pathBase) {
        this.locator = loc;
        _ocr = new BasicOCR(loc, imagePath);
        path = imagePath;
        templatesPath = pathBase;
    }

    /**
     * Rebuilds the template alphabet at the given pixel height, replacing the previous one;
     * cleanupMICR and matchSymbolOfSegment read the result.
     */
    private void loadAlphabetToScale(int height, boolean clearStray) {
        alphabet = MicrTemplate.newAlphabet(locator, templatesPath, CvType.CV_8UC4, height, clearStray);
        MicrTemplate.showAlphabet(alphabet, height);
    }

    /**
     * Classifies one box of the image with the OCR classifier and turns its numeric response into
     * a character, keeping the classifier's confidence as the symbol's correlation.
     */
    private MicrSymbol classifySymbolOfSegment(Mat inputImage, Rect bb) {
        MicrSymbol sym = null;
        do {
            Mat char_image = inputImage.submat(bb);

            // look
            BasicOCR.Classification classification = _ocr.classify(char_image, true);
            char match=0;
            if (classification.response >= 0) {
                if (classification.response < 10) {
                    // Responses 0 to 9 become digits and higher ones letters from 'A', so response
                    // 12 gives 'C'; a negative response falls through to '?'.
                    match = (char)('0' + classification.response);
                } else {
                    match = (char)('A' + (classification.response - 10));
                }
            } else {
                CCLog.d(TAG, "oops. no match response for bb: " + bb);
                match='?';
            }
            sym = new MicrSymbol(match, bb, classification.confidence);
        } while (false);
        return sym;
    }

    /**
     * Scores one box against every template in the alphabet, keeping the best value of one minus
     * the smallest difference; templates whose difference image cannot be built are skipped.
     */
    private MicrSymbol matchSymbolOfSegment(Mat inputImage, Rect bb) {
        MicrSymbol sym = null;
        double bestCorrelation = 0.0;

        do {
            Mat char_image = inputImage.submat(bb);
            for (int i = 0; i < alphabet.size(); i++) {

                Mat differenceImage = MicrTemplate.createDifferenceImageForMicrTemplate(
                        char_image, alphabet.get(i), bb,
                        1
                );
                if (differenceImage == null) {
                    continue;
                }

                // correlation is one minus the minimal difference
                Core.MinMaxLocResult mmres = Core.minMaxLoc(differenceImage);
                double min = mmres.minVal;
                // A smallest difference of 0.2 gives correlation 0.8, which replaces a previous
                // best of 0.7.
                if (1.0-min > bestCorrelation) {
                    bestCorrelation = 1.0-min;
                }
            }

            {
                CCLog.d(TAG, String.format("Best correlation: %.8f symbol: %c", bestCorrelation, '?'));

                sym = new MicrSymbol('?', bb, bestCorrelation);
            }
        } while (false);
        return sym;
    }

    /**
     * Walks a segment left to right, cutting windows at most one symbol height wide and
     * recognising each. A hit becomes a symbol, any skipped span before it becomes a '?' junk
     * entry with zero correlation, and the scan resumes at the hit's right edge. Whatever is left
     * after the last hit is also stored as junk, so the returned boxes tile the segment in x
     * order.
     */
    private Vector<MicrSymbol> symbolsOfSegment(Mat inputImage, Rect contour, int segmentationMethod) {
        int minSymbolWidth;
        Vector<MicrSymbol> result = new Vector<MicrSymbol>();

        do {
            int rangeWidth = contour.x + contour.width;
            // start of the part of the contour not yet claimed by a symbol
            int unclaimedX = contour.x;
            // Windows narrower than a third of the symbol height are not tried; with a 21 px
            // height the scan stops when fewer than 7 px remain.
            minSymbolWidth = (int)(approximateSymbolHeight / 3.0);

            // Start at 1st x; sub-width by at most the symbol height
            for (int x = contour.x; x < rangeWidth; /*x++*/) {

                // remaining distance available
                int remainingWidth = rangeWidth - x;

                // bail out if we don't have enough room for another char (a third of the symbol height)
                if (remainingWidth < minSymbolWidth)
                    break;

                // remaining distance is at most average symbol width
                int widthAtMostAverage = Math.min(remainingWidth, approximateSymbolHeight);

                // Try to match from start-x to the end, or the average, or something smaller than the average
                Rect sub = new Rect(x, contour.y, widthAtMostAverage, contour.height);
                MicrSymbol match;
                // The value compared here is an OCR method, not a segmentation method:
                // OCR_M_CLASSIFY picks the classifier, any other value the template correlation.
                if (segmentationMethod == OCR_M_CLASSIFY)
                    match = classifySymbolOfSegment(inputImage, sub);
                else
                    match = matchSymbolOfSegment(inputImage, sub);

                // If we find nothing, advance and try again
                if (match.correlation < 0.50 || match.symbol == '?') { // strongCorrelation
                    // A result below 0.50 or a '?' slides the window one pixel right, so a segment
                    // with no hits costs one recognition per pixel.
                    x += 1;
                    continue; // loop for
                }

                // We matched symbols
                // Assume contours are ordered left-to-right; store potential unclaimed interstitial as junk
                if (x > unclaimedX) {
                    // The pixels between the last claimed edge and this hit are kept as junk so
                    // later filters still see them.
                    MicrSymbol junk = new MicrSymbol('?',
                            new Rect(unclaimedX, contour.y, (x - unclaimedX), contour.height),
                            0.0f);
                    result.add(junk);
                }
                result.add(match);
                // This sets x to the match's right edge, match.x + match.width; for a hit at 40
                // that is 18 wide, scanning resumes at 58.
                x = x + (match.x - x) + match.width;
                unclaimedX = x;
            } /* for (int x = contour.x; x < end; x++) */

            // after using all the x and potential junk to the end of the contour.
            int leftoverJunkWidth = rangeWidth - unclaimedX;

            // If nothing is left over, stop
            if (leftoverJunkWidth <= 0)
                break;

            // If anything left over, save it as junk
            MicrSymbol junk = new MicrSymbol('?',
                    new Rect(unclaimedX, contour.y, leftoverJunkWidth, contour.height),
                    0.0f);
            // A segment ending with 5 unclaimed pixels gets a final 5 px wide '?' entry.
            result.add(junk);

        } while (false);
        return result;
    }

    /**
     * Flattens the per-segment results in segment order, so the output order follows the order of
     * the boxes passed in.
     */
    private Vector<MicrSymbol> symbolsOfSegments(Mat inputImage, Vector<Rect> segments, int segmentationMethod) {
        Vector<MicrSymbol> symbols = new Vector<MicrSymbol>();

        for (int i = 0; i < segments.size(); i++) {
            Rect bb = segments.get(i);
            inputImage.submat(bb);

            Vector<MicrSymbol> cxtSymbolsOut = symbolsOfSegment(inputImage, bb, segmentationMethod);
            for (int j = 0; j < cxtSymbolsOut.size(); j++) {
                MicrSymbol sym = cxtSymbolsOut.get(j);
                symbols.add(sym);
            }
        }
        return symbols;
    }

    /**
     * Crops the current ROI, smooths it and derives the segmentation and classifier images; on the
     * second pass it also builds the inverted image that cleanupMICR and templateFitAnalysis need.
     * Each stage is saved for inspection.
     */
    private void preprocessImages(Mat grayOrBinaryImage, boolean firstPass) {
        CCLog.d(TAG, "Processing Images (firstPass = " + firstPass + ") with ROI: " + micrROI.toString());

        micrImg = grayOrBinaryImage.submat(micrROI);
        if (micrImg == null) {
            CCLog.e(TAG, "MicrImg is null.");
        }
        String passSuffix = firstPass? "_1st" : "_2nd";
        MicrReaderUtils.saveImageToStorage(micrImg, "aaGray_Raw"+passSuffix);

        MicrUtils.smooth(micrImg, tempImage);
        // From here micrImg refers to the smoothed tempImage rather than a view of the input, and
        // a later call overwrites that same buffer.
        micrImg = tempImage;
        MicrReaderUtils.saveImageToStorage(micrImg, "aaGray_Smooth"+passSuffix);

        MicrUtils.filterForSegmentation(micrImg, segmentationImg, true, firstPass);
        MicrReaderUtils.saveImageToStorage(segmentationImg, "aaSegmentationImg"+passSuffix);

        MicrUtils.filterForClassification(micrImg, classifierImg, true, passSuffix);
        MicrReaderUtils.saveImageToStorage(classifierImg, "aaClassifierImg"+passSuffix);

        // Only the second pass needs the inverted image, because template cleanup runs after the
        // ROI has been narrowed.
        if (!firstPass) {
            MicrUtils.filterForInversion(micrImg, invertedImg, true);
            MicrReaderUtils.saveImageToStorage(invertedImg, "aaInvertedImg"+passSuffix);
        }

        if (debugLevel >= LEVEL_NONE)
            CCLog.d(TAG, "Saved preprocessed images to "+path);
    }

    /* Sort contours in left to right order. */
    final public static Comparator<Rect> COMPARE_BY_X = new Comparator<Rect>() {
        @Override
        public int compare(Rect a, Rect b) {
            return a.x - b.x;
        }
    };
    /**
     * Orders boxes by top edge; the subtraction is fine for pixel coordinates.
     */
    final public static Comparator<Rect> COMPARE_BY_Y = new Comparator<Rect>() {
        @Override
        public int compare(Rect a, Rect b) {
            return a.y - b.y;
        }
    };
    /**
     * Compares vertical centres with integer halving, so y=10, height=5 gives centre 12.
     */
    final public static Comparator<Rect> COMPARE_BY_CENTER = new Comparator<Rect>() {
        @Override
        public int compare(Rect a, Rect b) {
            return (a.y + a.height/2) - (b.y + b.height/2);
        }
    };
    /**
     * Orders boxes from shortest to tallest.
     */
    final public static Comparator<Rect> COMPARE_BY_HEIGHT = new Comparator<Rect>() {
        @Override
        public int compare(Rect a, Rect b) {
            return a.height - b.height;
        }
    };

    /**
     * Returns candidate boxes either from contours, sorted left to right, or from runs of columns
     * in the vertical projection; any other method value yields an empty vector.
     */
    private Vector<Rect> findSegments(Mat inputImage, int segmentationMethod) {
        Vector<Rect> segments = new Vector<Rect>();
        if (segmentationMethod == OCR_SEGMENT_CONTOURS) {

            // most popular
            segments = MicrReaderUtils.findContours(inputImage, null);
            // Later steps assume left-to-right order, for example the junk logic in
            // symbolsOfSegment.
            Collections.sort(segments, COMPARE_BY_X);

        } else if (segmentationMethod == OCR_SEGMENT_VERT_PROJECTION) {

            // 2nd most popular
            Vector<Integer> verticalProjection = MicrReaderUtils.verticalProjection(inputImage);
            int maxval = 0;
            int minval = 10000;
            for (int x = 0; x < verticalProjection.size(); x++) {
                int val = verticalProjection.get(x);
                if (val < minval) minval = val;
                if (val > maxval) maxval = val;
            }

            // threshold at a fraction of the maximum value
            float graytol = 0.2f;
            // The threshold is a tenth of the highest column value: a peak of 500 gives 50, and
            // columns at or below 50 end a run.
            int tol = (int)(maxval * graytol * 0.5f);

            // look for regions above the threshold
            boolean startedSegment = false;
            int startSegment = 0;
            int h = inputImage.height();
            for (int x = 0; x < verticalProjection.size(); x++) {
                int val = verticalProjection.get(x);
                // A run closes at the first column at or below the threshold; a run still open at
                // the last column is never closed, so it is not added.
                if (val <= tol && startedSegment) {
                    Rect seg = new Rect(startSegment, 0, x - startSegment, h);
                    Rect shrunk = MicrUtils.boundingBoxOfRoi(inputImage, seg);
                    // The bounding box is computed inside the run, so its offsets are shifted by
                    // the run's origin to return to image coordinates.
                    shrunk.x += seg.x;
                    shrunk.y += seg.y;
                    segments.add(shrunk);
                    inputImage.submat(shrunk);
                    startedSegment = false;
                } else if (val > tol && !startedSegment) {
                    startedSegment = true;
                    startSegment = x;
                }
            }
        }

        return segments;
    }

    /**
     * Finds segments on the segmentation image when none are given, prunes them by size and count
     * with the reduction factors, then recognises symbols on the classifier image; each stage is
     * drawn and saved.
     */
    private Vector<MicrSymbol> findSymbolContours(Vector<Rect> segments, Size minSize, Size maxSize,
                                                  int ocrMethod, int symbolSizeReductionFactor,
                                                  int symbolCountReductionFactor, int segmentationMethod) {
        Vector<Rect> reducedContours;
        // Passing null makes the segmentation image the source, so preprocessImages must have run
        // first.
        if (segments == null)
            segments = findSegments(segmentationImg, segmentationMethod);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, segments);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaContours");

        // The size window and the reduction factors decide which boxes survive; pixPerInch is
        // passed through, so it must already match the current height estimate.
        reducedContours = MicrReaderUtils.reduceContours(minSize, maxSize, segments, symbolSizeReductionFactor, symbolCountReductionFactor, pixPerInch);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, reducedContours);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaReducedContours");

        return symbolsOfSegments(classifierImg, reducedContours, ocrMethod);
    }

    /**
     * Runs three passes that refine the symbol height and return the final x-sorted boxes of
     * well-classified symbols. Each pass re-derives the size window from the latest median height,
     * and the last step narrows micrROI around the boxes. An empty vector is returned as soon as a
     * pass keeps nothing.
     */
    private Vector<Rect> reduceMicrArea() {
        int symbolContourSizeFactor = 2;

        // 1st pass: use thresholded image
        int maxm = (int)(1.5 * approximateSymbolHeight);
        int minm = (int)(0.5 * approximateSymbolHeight);
        // A digit is 0.117 in tall, so a 20 px height gives about 170.9 px/in.
        pixPerInch = (float)(approximateSymbolHeight / 0.117);
        CCLog.d(TAG, "1st pass: approx symbol height = " + approximateSymbolHeight);
        CCLog.d(TAG, "1st pass: pixels/inch = " + pixPerInch);
        CCLog.d(TAG, "1st pass: min..max symbol size = " + minm + ".." +maxm);
        Vector<MicrSymbol> symbols = findSymbolContours(null,
                new Size(minm, minm),
                new Size(maxm, maxm),
                OCR_M_CLASSIFY,
                symbolContourSizeFactor,
                0 /* NO_FACTOR */,
                OCR_SEGMENT_CONTOURS
        );
        markupImg = micrImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPass");

        // Ditch anything below 90%, then find segments
        CCLog.d(TAG, "Filtering poorly correlating symbols");
        double min_correlation = 0.9;
        // Keeps only symbols with correlation of at least 0.9 before their boxes seed the second
        // pass.
        symbols = MicrReaderUtils.filterSymbolsByCorrelation(symbols, min_correlation);
        markupImg = micrImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPass"+(int)(100.0*min_correlation)+"percent");

        // lightly prune the segments returned by the contours, allowing for shards of MICR symbols
        // shards are partial symbols typically
        Vector<Rect> segments = MicrReaderUtils.boxesOfSymbols(symbols);
        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, segments);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPassSegments");
        if (segments.size() == 0)
            return segments;

        // The median box height replaces the band-based estimate, so a few tall or broken contours
        // do not shift it much.
        approximateSymbolHeight = MicrReaderUtils.medianH(segments);

        // 2nd pass: use classified image
        maxm = (int)(1.5 * approximateSymbolHeight);
        minm = (int)(0.75 * approximateSymbolHeight);
        pixPerInch = (float)(approximateSymbolHeight / 0.117);
        // At 170.9 px/in a character is about 21 px wide, giving an accepted width range of 10 to
        // 32 px.
        pixPerCharWidth = (float)(pixPerInch * 0.125);
        int minw = (int)(0.5 * pixPerCharWidth);
        int maxw = (int)(1.5 * pixPerCharWidth);
        Size minSize = new Size(minw, minm); // often find overly tall contours
        Size maxSize = new Size(maxw, maxm);
        CCLog.d(TAG, "2nd pass: approx symbol height = " + approximateSymbolHeight);
        CCLog.d(TAG, "2nd pass: pixels/inch = " + pixPerInch);
        CCLog.d(TAG, "2nd pass: min..max symbol height = " + minm + ".." + maxm);
        CCLog.d(TAG, "2nd pass: min..max symbol width = " + minw + ".." + maxw);

        symbols = findSymbolContours(segments,
                minSize, // usually taller than expected, so ask for min
                maxSize,
                OCR_M_CLASSIFY,
                symbolContourSizeFactor,
                0 /* NO_FACTOR */,
                OCR_SEGMENT_CONTOURS
        );
        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPass");

        CCLog.d(TAG, "Filtering poorly correlating symbols again.");
        min_correlation = 0.9;
        symbols = MicrReaderUtils.filterSymbolsByCorrelation(symbols, min_correlation);
        segments = MicrReaderUtils.boxesOfSymbols(symbols);
        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPass"+(int)(100.0*min_correlation)+"percent");

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, segments);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPassSegments");

        // Sort symbols by increasing x, then filter further
        Collections.sort(segments, COMPARE_BY_X);
        // Boxes must be sorted by x first, because the filter receives them in that order.
        segments = MicrReaderUtils.filterBoxes(segments, minSize, maxSize, 2);
        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, segments);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPassSegmentsFiltered");
        if (segments.size() == 0)
            return segments;

        // 3rd pass: take the median height of the filtered boxes
        approximateSymbolHeight = MicrReaderUtils.medianH(segments);
        pixPerInch = approximateSymbolHeight / 0.117f;
        pixPerCharWidth = pixPerInch * 0.125f;
        CCLog.d(TAG, "3rd pass: approx symbol height = " + approximateSymbolHeight);
        CCLog.d(TAG, "3rd pass: pixels/inch = " + pixPerInch);

        // Narrow the ROI vertically to the boxes found, with a small margin
        Rect rr = micrROI;
        // The box extent is measured within the current MICR image, so its y is relative to the
        // old ROI top and is added to it.
        Rect sizes = MicrReaderUtils.roiOfBoxes(0, micrImg.width(), segments);
        // This changes micrROI itself; the net shift is sizes.y - 3 with 4 px extra height, so ROI
        // y 400 with boxes from y 10 to 32 becomes y 407, height 26.
        rr.y += sizes.y - 1;
        rr.height = sizes.height;
        rr.y -= 2;
        rr.height += 4;
        micrROI = rr;

        return segments;
    }

    /**
     * Takes the refined boxes, re-crops the narrower ROI, masks out ink that matches no template,
     * then classifies vertical-projection segments and filters the symbols. An empty result from
     * reduceMicrArea ends the read early with no symbols.
     */
    private Vector<MicrSymbol> symbolsOfMicrImage(Mat grayOrBinaryImage) {

        Vector<MicrSymbol> symbols = new Vector<MicrSymbol>();
        Vector<Rect> segments = reduceMicrArea();
        if (segments.size() == 0)
            return symbols;

        // Average out the results from contour location; throw out outliers; average out dimensions
        approximateSymbolHeight = MicrReaderUtils.medianH(segments);
        CCLog.d(TAG, "Final: approx symbol height = " + approximateSymbolHeight);
        pixPerInch = (float)(approximateSymbolHeight / 0.117);
        CCLog.d(TAG, String.format("Final: Pixels per inch = %.1f", pixPerInch));

        pixPerCharWidth = (float)(pixPerInch * 0.125);
        CCLog.d(TAG, String.format("Spacing width = %.1f", pixPerCharWidth));

        // This second pass crops the ROI narrowed by reduceMicrArea and fills invertedImg, which
        // cleanupMICR reads next.
        preprocessImages(grayOrBinaryImage, false);

        // Cleanup the processed image, removing MICR glyps that don't match the alphabet
        Mat cleaned = cleanupMICR(approximateSymbolHeight - kTemplateHeightReductionFactor,
                kTemplateMatchThreshold, false, true);
        // When a cleaned image comes back, the segmentation and classifier images are rebuilt from
        // it so the final pass works on suppressed noise.
        if (cleaned != micrImg && cleaned != null) {
            MicrReaderUtils.saveImageToStorage(cleaned, "aaGray_Cleaned");

            MicrUtils.filterForSegmentation(cleaned, segmentationImg, false, false);
            MicrReaderUtils.saveImageToStorage(segmentationImg, "aSegmentationImg_Cleaned");

            MicrUtils.filterForClassification(cleaned, classifierImg, false, "_Cleaned");
            MicrReaderUtils.saveImageToStorage(classifierImg, "aClassifierImg_Cleaned");
        }

        // Runs after the classifier image is final and before any final classification.
        _ocr.retrainForImageData();

        // Contour size limits scale with the pixel density
        float reductionFactor = pixPerInch * 0.013f;
        // Limits scale with density: at 170.9 px/in the factor is about 2.22, so contours run from
        // 6x4 up to 111x26 pixels.
        Size minContourSize = new Size((int)(reductionFactor * 3.0), (int)(2.0f * reductionFactor));
        Size maxSize = new Size((int)(50.0f * reductionFactor), (int)(12.0f * reductionFactor));

        CCLog.d(TAG, "Running final classifier");
        int contourSizeFactor = 3;
        int contourCountFactor = 2;
        // Passing null segments makes this pass segment the cleaned segmentation image by vertical
        // projection.
        symbols = findSymbolContours(null, minContourSize, maxSize,
                OCR_M_CLASSIFY,
                contourSizeFactor,
                contourCountFactor,
                OCR_SEGMENT_VERT_PROJECTION);

        if (debugLevel >= LEVEL_NONE) {
            CCLog.d(TAG, "Results of findSymbolContours via classifcation");
            examineSymbols(symbols);
        }

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContoursLastPass");

        // The semantic filter runs before the size-based one, which takes the same reduction
        // factor as the contour limits.
        symbols = MicrReaderUtils.filterSymbolsSemantic(symbols);
        symbols = MicrReaderUtils.filterSymbols(symbols, reductionFactor);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContoursLastFiltered");

        // Last step: symbols that fail the size or score check, and every 'E' or 'F', are blanked
        // to '?'.
        symbols = checkSymbols(symbols);

        return symbols;
    }

    /* Run a quick analysis to find best threshold and size for MICR area. */
    private Point templateFitAnalysis() {
        // Tries heights within 3 px of the estimate and thresholds from 0.85 in 0.01 steps below
        // 1.0, keeping the mask with the best fit score against the inverted image. Returns a
        // point with the height as x and the threshold as y; if no mask is built it returns (0,
        // 0.0). invertedImg must already be filled by the second preprocessing pass.
        Mat bestMaskImg = null;
        Mat originalImg = invertedImg;
        Mat erodedImg = new Mat();
        double bestScore = 0.0, bestThreshold = 0.0;
        int bestTryHeight = 0;
        // Each height reloads the alphabet inside cleanupMICR, so every try replaces alphabet.
        for (int tryHeight = approximateSymbolHeight - 3; tryHeight <= approximateSymbolHeight + 3; tryHeight++) {
            for (double t = 0.85; t < 1.0; t += 0.01) {
                Mat maskImg = cleanupMICR(tryHeight, t, true, false);
                if (maskImg == null)
                    continue;
                double score = MicrReaderUtils.calculateFitScore(originalImg, maskImg, erodedImg);
                if (score > bestScore) {
                    bestMaskImg = maskImg;
                    bestScore = score;
                    bestThreshold = t;
                    bestTryHeight = tryHeight;
                }
            }
        }
        if (bestMaskImg != null) {
            CCLog.d(TAG, "Best for symbol height " + approximateSymbolHeight
                    + " is tryHeight=" + bestTryHeight + " t=" + bestThreshold + " score=" + bestScore);
            String filename = String.format("%s_%d_%d", "aBestMask", bestTryHeight, (int)(100.0 * bestThreshold));
            Imgproc.rectangle(bestMaskImg, new Point(0,0), new Point(bestMaskImg.width()-1, bestMaskImg.height()-1),  new Scalar(255));
            MicrReaderUtils.saveImageToStorage(bestMaskImg, filename);
        } else {
            CCLog.d(TAG, "No suitable maskImg was found during best fit analysis.");
        }
        // The saved best mask gets a one-pixel white border for display only.
        return new Point(bestTryHeight, bestThreshold);
    }

    /**
     * Maps a recognised character to a nominal width in inches and scales by pixPerInch; 'C', 'D',
     * '0', '8' and any unlisted character use 0.091 in, so '4' at 170.9 px/in expects 13 px.
     */
    private int expectedWidth(MicrSymbol sym) {
        double c = 0;
        switch (sym.symbol) {
            case '1':
            case '2':
                c = 0.052; // widths in inches
                break;
            case '3':
            case '5':
            case '7':
                c = 0.065;
                break;
            case '4':
            case '6':
            case '9':
                c = 0.078;
                break;
            case 'C':
            case 'D':
            case '0':
            case '8':
            default:
                c = 0.091;
                break;
        }
        return (int) (c * pixPerInch);
    }

    /**
     * Symbols 'C' and 'D' have their own nominal heights; every other character uses the 0.117 in
     * digit height, about 19 px at 170.9 px/in.
     */
    private int expectedHeight(MicrSymbol sym) {
        double c = 0;
        switch (sym.symbol) {
            case 'C':
                c = 0.091;
                break;
            case 'D':
                c = 0.052;
                break;

            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '0':
            default:
                c = 0.117;
                break;
        }
        int pixels = (int) (c * pixPerInch);
        return pixels;
    }

    /**
     * Accepts a symbol whose correlation meets the tolerance; otherwise accepts it only if both
     * width and height lie within 30% of the expected size for its character.
     */
    private boolean checkSymbol(MicrSymbol sym, float tol) {
        if (sym.correlation >= tol)
            return true;

        // Figure out what the symbol was supposed to be
        int expectedHeight = expectedHeight(sym);
        int expectedWidth = expectedWidth(sym);
        int diffxw = Math.abs(sym.width - expectedWidth);
        int diffyw = Math.abs(sym.height - expectedHeight);
        // For '1' at 170.9 px/in the expected size is 8x19, so width may differ by at most 2.4 px
        // and height by at most 5.7 px.
        boolean good = (diffxw <= (0.3 * expectedWidth) && diffyw <= (0.3 * expectedHeight));
        if (!good)
            Log.w(TAG, "checkSymbol rejected " + sym.symbol + " because " + (diffxw > (0.3 * expectedWidth)? " width difference " + diffxw + " > " + (int)(0.3 * expectedWidth) : " height difference " + diffyw + " > " + (int)(0.3 * expectedHeight)));
        return good;
    }

    /**
     * Changes the symbol objects in place and returns them in a new vector of the same length and
     * order.
     */
    private Vector<MicrSymbol> checkSymbols(Vector<MicrSymbol> contours) {
        Vector<MicrSymbol> checkedSymbols = new Vector<MicrSymbol>();

        for (int i = 0; i < contours.size(); i++) {
            MicrSymbol sym = contours.get(i);
            // 'E' and 'F' are blanked even when they pass the check.
            if (!checkSymbol(sym, 0.9f) || sym.symbol == 'E' || sym.symbol == 'F')
                sym.symbol = '?';

            checkedSymbols.add(sym);
        }
        return checkedSymbols;
    }

    /**
     * Merges an 'E' followed by 'F' into one 'A' covering both boxes with their mean correlation,
     * drops any other 'E', and keeps the rest unchanged.
     */
    private Vector<MicrSymbol> mergeSymbols(Vector<MicrSymbol> checked) {
        Vector<MicrSymbol> correctedSymbols = new Vector<MicrSymbol>();
        char previousSymbol = '?';
        MicrSymbol sym = new MicrSymbol(previousSymbol, new Rect(0,0,0,0), 0.0f);

        for (int i = 0; i < checked.size(); i++) {
            MicrSymbol s2 = checked.get(i);
            char currentSymbol = s2.symbol;

            // F preceded by E becomes A
            if (previousSymbol == 'E' && currentSymbol == 'F') {
                // 'E' at 0.8 then 'F' at 0.9 yields 'A' at 0.85; since the previous symbol becomes
                // 'A', a second 'F' right after is kept as an 'F'.
                Rect u = MicrUtils.unionRects(sym, s2);
                double averageCorrelation = (sym.correlation + s2.correlation) / 2.0;
                sym = new MicrSymbol('A', u, averageCorrelation);
                previousSymbol = sym.symbol;
                correctedSymbols.add(sym);
            } else {
                // An 'E' is held back as the candidate partner of the next symbol and is lost if
                // that symbol is not 'F'.
                if (currentSymbol != 'E') {
                    correctedSymbols.add(s2);
                }
                previousSymbol = currentSymbol;
                sym = s2;
            }
        }
        return correctedSymbols;
    }

    /**
     * Public entry: locates the MICR band, estimates symbol height from it, runs both
     * preprocessing passes through symbolsOfMicrImage, and translates the symbols. Shares instance
     * state, so calls on one reader must not overlap.
     */
    public Vector<MicrSymbol> symbolsOfGrayOrBinaryImage(Mat grayOrBinaryImage) {
        long startTime = System.currentTimeMillis();
        micrROI = MicrReaderUtils.extractMicrIplFromCheckImage(grayOrBinaryImage);

        // A 120 px band gives 120 * 0.125 / 0.75 = 20 px.
        approximateSymbolHeight = (int)((micrROI.height * MICR_SYMBOL_HEIGHT_INCHES) / MICR_ROI_HEIGHT_INCHES);

        preprocessImages(grayOrBinaryImage, true);
        Vector<MicrSymbol> symbols = symbolsOfMicrImage(grayOrBinaryImage);

        symbols = MicrReaderUtils.translateSymbols(symbols);

        long endTime = System.currentTimeMillis();
        CCLog.i(TAG, "Processed MICR symbols in " + (endTime - startTime) + " msec.");
        // The offset uses micrROI as narrowed during the passes, which is the band the final boxes
        // were measured in.
        return MicrReaderUtils.offsetSymbolsToROI(symbols, micrROI);
    }

    /**
     * Takes effect on the next read; it is not checked for range.
     */
    public void setMatchThreshold(double kTemplateMatchThreshold) {
        this.kTemplateMatchThreshold = kTemplateMatchThreshold;
    }

    /**
     * Joins the symbol characters in vector order; an empty vector gives an empty string.
     */
    public String stringOfSymbols(Vector<MicrSymbol> resultSymbols) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < resultSymbols.size(); i++) {
            MicrSymbol s = resultSymbols.get(i);
            sb.append(s.symbol);
        }
        return sb.toString();
    }

    /**
     * Logs each symbol's character, correlation and box, one line per symbol.
     */
    public void examineSymbols(Vector<MicrSymbol> symbols) {
        for (int i = 0; i < symbols.size(); i++) {
            MicrSymbol sym = symbols.get(i);
            CCLog.d(TAG, String.format("%c %.2f at (%d,%d) [%d x %d]",
                    sym.symbol, sym.correlation, sym.x, sym.y, sym.width, sym.height));
        }
    }

    /**
     * Scales the alphabet to tryHeight and marks every place on the inverted image where a
     * template scores above tolerance, ORing that template's mask into a blank image. With
     * maskOnly it returns this mask; otherwise it keeps only inverted pixels under the mask and
     * complements the result.
     */
    private Mat cleanupMICR(int tryHeight, double tolerance, boolean maskOnly, boolean scaleTemplates) {

        // The flag is passed as the alphabet's clear-stray option, not as a switch for scaling.
        loadAlphabetToScale(tryHeight, scaleTemplates);
        // Prepare the inclusion mask
        Mat maskImg = new Mat(micrImg.size(), micrImg.type(), new Scalar(0.0, 0.0, 0.0));

        // Match templates against the inverted image to create a mask showing reasonable MICR symbols
        //
        Rect rect = new Rect(0, 0, micrImg.width(), micrImg.height());
        for (int i = 0; i < alphabet.size(); i++) {
            MicrTemplate template = alphabet.get(i);
            // Compares the template with the whole inverted image; a null result skips that
            // template.
            Mat differenceImage = MicrTemplate.createDifferenceImageForMicrTemplate(invertedImg, template, rect, 5);
            if (differenceImage == null) {
                continue;
            }

            // Threshold, then use span as a mask only showing possible matches
            Imgproc.threshold(differenceImage, differenceImage, tolerance, 1.0, Imgproc.THRESH_TOZERO);

            // THRESH_TOZERO has already zeroed every score at or below tolerance, so the loop
            // below only sees candidate peaks.
            fillMask = new Mat();
            for (;;) {
                Core.MinMaxLocResult mmres = Core.minMaxLoc(differenceImage);
                // Stops once the strongest remaining peak falls below tolerance; each round
                // removes one peak, so the loop ends when none are left.
                if (! (mmres.maxVal >= tolerance))
                    break;
                // 1. Select area under the max loc in the mask, 2. bitwise or with the alphabet volume mask image, 3. zero out the match found
                Mat regionOfInterest = maskImg.submat(new Rect((int)mmres.maxLoc.x, (int)mmres.maxLoc.y, template.width, template.height));
                // The match location plus the template size must lie inside the mask image, or the
                // submatrix cannot be taken.
                Core.bitwise_or(template.mask, regionOfInterest, regionOfInterest);
                // Flood filling from the peak with a 0.1 lower and 1 upper difference zeroes the
                // surrounding high-score region, so the next round finds a different match.
                Imgproc.floodFill(differenceImage, fillMask, mmres.maxLoc, new Scalar(0.0, 0.0, 0.0), null,
                        new Scalar(1 / 10.0), new Scalar(1), 0);
            }
        }

        // Draw a border around a copy of the mask and save it
        markupImg = maskImg.clone();
        Point startPx = new Point(0,0);
        Point endPx = new Point(maskImg.width()-1, maskImg.height()-1);
        Imgproc.rectangle(markupImg, startPx, endPx, new Scalar(255));

        String filename = String.format("%s_%d_%d", "aMaskImg", tryHeight, (int)(100.0 * tolerance));
        MicrReaderUtils.saveImageToStorage(markupImg, filename);

        if (maskOnly)
            return maskImg;

        // Image with non-MICR code suppressed
        Core.bitwise_and(maskImg, invertedImg, maskImg);
        // Pixels outside every match are 0 after the AND and become the maximum value after
        // complementing.
        Core.bitwise_not(maskImg, maskImg);
        return maskImg;
    }

    /**
     * Runs a full read and stores it for getSymbols.
     */
    public void processGrayOrBinaryImage(Mat img) {
        foundSymbols = symbolsOfGrayOrBinaryImage(img);
    }

    /**
     * Returns the stored vector itself, not a copy.
     */
    public Vector<MicrSymbol> getSymbols() {
       return foundSymbols;
    }

    public static int debugLevel() {
        return debugLevel;
    }

    /**
     * Mean correlation of the symbols, e.g. 0.8, 0.9 and 1.0 give 0.9; junk entries with 0.0 lower
     * the mean.
     */
    public double confidenceOfSymbols(Vector<MicrSymbol> symbols) {
        int count = symbols.size();
        double sigma = 0.0;
        for (int i = 0; i < symbols.size(); i++) {
            sigma += symbols.get(i).correlation;
        }
        double meanCorrelation = 0.0;
        // An empty vector yields 0.0 instead of dividing by zero.
        if (count != 0)
            meanCorrelation = sigma / count;
        return meanCorrelation;
    }
}
