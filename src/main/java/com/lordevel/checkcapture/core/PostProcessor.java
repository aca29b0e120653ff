/*
 * Turns a camera frame and its four document corners into a flat, resized image of the document,
 * with an optional border and optional gray or black-and-white output, and reads the MICR line
 * from it on demand. processedImage widens the corners, warps the quadrilateral to a rectangle,
 * rejects the result if its focus metric is under the threshold, then resizes and converts it,
 * keeping the unresized deskewed image in micrInputMat. The MICR reader is built on a background
 * thread after setWantsMicrAnalysis(true), guarded by a one-permit semaphore. The MICR getters
 * read symbols lazily from the last deskewed image and cache them until the next processedImage
 * call clears them.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.core.micr.CCLog;
import com.lordevel.checkcapture.core.micr.FileLocatorI;
import com.lordevel.checkcapture.core.micr.MicrReader;
import com.lordevel.checkcapture.core.micr.MicrReaderUtils;
import com.lordevel.checkcapture.core.micr.MicrSymbol;
import com.lordevel.checkcapture.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class PostProcessor {

    private static String TAG = "CC::PostProcessor:";
    private FileLocatorI fileLocator;
    private static Scalar kBorderColor = new Scalar(40,40,40);

    private MicrReader _micrReader = null;
    private Vector<MicrSymbol> micrSymbols;
    boolean wantsMicrAnalysis = false;
    /**
     * One permit guarding _micrReader; the loader holds it for the whole construction, so once
     * loading has begun, micrReader() blocks until it finishes.
     */
    private Semaphore micrReaderLock = new Semaphore(1);
    private Thread micrLoaderThread;
    /**
     * Set by readMICR when it finishes, and polled from other threads, hence volatile.
     */
    private volatile boolean symbolsReady;
    /**
     * Unresized deskewed image from the last successful processedImage; the MICR getters read from
     * it, so processedImage must have succeeded before they are called.
     */
    private volatile Mat micrInputMat;


    public PostProcessor(FileLocatorI fileLocator) {
        this.fileLocator = fileLocator;
    }

    public void setWantsMicrAnalysis(boolean yes) {
        wantsMicrAnalysis = yes;
        // The loader is started at most once, because startLoadingMicrClassInBackground checks
        // micrLoaderThread; turning analysis off later keeps any reader already built.
        if (wantsMicrAnalysis) {
            startLoadingMicrClassInBackground(fileLocator);
        }
    }

    private void loadMicrClass(FileLocatorI fileLocator) {
        try {
            micrReaderLock.acquire();
            // Checked while holding the permit, so a second call cannot build a second reader.
            if (_micrReader == null) {
                Log.d(TAG, "Loading MICR Reader...");
                long startTimeMillis = System.currentTimeMillis();
                setMicrReader(new MicrReader(fileLocator, "SYMBOLS", "TEMPLATES"));
                long endTimeMillis = System.currentTimeMillis();
                long dt = endTimeMillis - startTimeMillis;
                Log.d(TAG, "...Loaded MICR Reader in " + dt + " msec");
            }
            micrReaderLock.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    private void startLoadingMicrClassInBackground(final FileLocatorI fileLocator) {
        if (micrLoaderThread == null) {
            micrLoaderThread = new Thread() {
                @Override
                public void run() {
                    loadMicrClass(fileLocator);
                }
            };
            micrLoaderThread.start();
            int micrPriority = micrLoaderThread.getPriority();
            int myPriority = Thread.currentThread().getPriority();
            Log.d(TAG, "MICR loader is at priority " + micrPriority);
            Log.d(TAG, "Postprocessor is at priority " + myPriority);
            // Moves the loader one level below the calling thread, so building the reader competes
            // less with the caller's work.
            micrLoaderThread.setPriority(myPriority - 1);
            micrPriority = micrLoaderThread.getPriority();
            Log.d(TAG, "MICR loader moved to priority " + micrPriority);
        }
    }

    /**
     * Reads the reader under the semaphore; the result stays null until loading has finished, and
     * also when loading was never started.
     */
    MicrReader micrReader() {
            MicrReader rtn = null;
            try {
                micrReaderLock.acquire();
                rtn = _micrReader;
                micrReaderLock.release();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return rtn;
    }
    void setMicrReader(MicrReader rdr) {
        _micrReader = rdr;
    }

    public Mat processedImage(Mat mat, Corner[] corners, Size deskewOutputSize,
                              CheckCaptureManager.OutputColor outputColor, int outputBorderPct,
                              Conditions conditions) {
        // calculate the size of the output document area and deskewed input image
        Size documentArea = documentArea(corners);

        // warp the extracted document with a perspective transformation
        Mat deskewedImage = deskew(mat, corners, documentArea);
        // don't waste time doing anything else if the image is too blurry
        double focus = laplacianFocusMetric(deskewedImage);
        // Below the threshold the method returns null and leaves micrInputMat and the cached
        // symbols as they were.
        if (focus >= conditions.getPostProcessingFocusThreshold()) {
            // drop the alpha channel if present
            if (deskewedImage.channels() == 4) {
                Mat colorMat = new Mat();
                long colorTime = System.currentTimeMillis();
                Imgproc.cvtColor(deskewedImage, colorMat, Imgproc.COLOR_RGBA2RGB);
                long colorTimeEnd = System.currentTimeMillis();
                long dtColor = colorTimeEnd-colorTime;
                Log.i(TAG, "Color conversion in " + dtColor + " msec");
                deskewedImage = colorMat;
            }

            // special case: resize width to match caller's request and calculate AR to scale height
            double ar = (float) documentArea.height / (float) documentArea.width;
            deskewOutputSize.height = ar * deskewOutputSize.width;
            Mat resizedDeskewedMat = new Mat();
            long deskewResizeStart = System.currentTimeMillis();
            Imgproc.resize(deskewedImage, resizedDeskewedMat, deskewOutputSize, 0, 0, Imgproc.INTER_CUBIC);
            long deskewResizeEnd = System.currentTimeMillis();
            long dt = deskewResizeEnd-deskewResizeStart;
            Log.i(TAG, "Deskew resize in " + dt + " msec");

            // keep the unresized image around for later MICR reading
            micrInputMat = deskewedImage;
            deskewedImage = resizedDeskewedMat;
            // if border requested, add it now
            if (outputBorderPct > 0) {
                float aspectRatio = (float) deskewedImage.width() / deskewedImage.height();
                deskewedImage = addBorderToImage(deskewedImage, (float) outputBorderPct / 100, kBorderColor, aspectRatio);
            }

            // handle grayscale (either conversion of color, or as thresholded binary)
            if (outputColor == CheckCaptureManager.OutputColor.COLOR_GRAY
                    || outputColor == CheckCaptureManager.OutputColor.COLOR_BW
                    ) {
                Mat grayMat = new Mat();
                Imgproc.cvtColor(deskewedImage, grayMat, Imgproc.COLOR_BGRA2GRAY, 3);
                deskewedImage = grayMat;
            }

            if (outputColor == CheckCaptureManager.OutputColor.COLOR_BW ) {
                Mat thresholdMat = new Mat();
                // Each pixel becomes 255 if it is above the mean of its 25x25 neighbourhood minus
                // 10, and 0 otherwise.
                Imgproc.adaptiveThreshold(deskewedImage, thresholdMat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 25, 10);
                deskewedImage = thresholdMat;
            }

            // Clears cached symbols so the next MICR getter reads the new image rather than the
            // previous document.
            resetMicrSymbols();
            return deskewedImage;
        } else {
            Log.d(TAG, "PostProcessing failed. Focus metric " + focus + " < " + conditions.getPostProcessingFocusThreshold());
            return null;
        }
    }

    private void readMICR(Mat mat) {
        long readMicrStart = System.currentTimeMillis();
        float aspectRatio = (float) mat.height() / mat.width();

        // resize to a fixed width of 1600 pixels
        Mat resizedMat = new Mat();
        Size npix = new Size();
        npix.width = 1600;
        npix.height = aspectRatio * 1600.0F;

        Imgproc.resize(mat, resizedMat, npix, 0, 0, Imgproc.INTER_CUBIC);

        Mat bwMat = new Mat();
        Imgproc.cvtColor(resizedMat, bwMat, Imgproc.COLOR_RGB2GRAY, 3);
        MicrReader rdr = micrReader();
        CCLog.setLogLevel(MicrReader.LEVEL_INFO);

        rdr.processGrayOrBinaryImage(bwMat);
        Vector<MicrSymbol> symbols = rdr.getSymbols();
        rdr.examineSymbols(symbols);
        boolean checksumOK = MicrReaderUtils.isRoutingChecksumOK(symbols);
        String micrString = rdr.stringOfSymbols(symbols);
        Log.d(TAG, "MICR: " + micrString + " checksum: "+checksumOK);
        // Lets waitForSymbolsReady and the thread from startReadingMICR see that the reader now
        // holds this image's symbols.
        symbolsReady = true;
        long readMicrEnd = System.currentTimeMillis();
        long dt = readMicrEnd-readMicrStart;
        Log.i(TAG, "Read MICR in " + dt + " msec");
    }

    /**
     * Runs readMICR on its own thread after polling once a second until the reader is loaded;
     * symbolsReady stays false until readMICR finishes.
     */
    private void startReadingMICR(final Mat mat) {
        symbolsReady = false;
        Thread readerThread = new Thread() {
            @Override
            public void run() {
                // wait for precondition
                while (micrReader() == null) {
                    try {
                        Log.d(TAG, "Waiting for MICR reader to load");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                readMICR(mat);
            }
        };
        readerThread.start();
    }

    /**
     * Corner indices follow the mapping in deskew: 0 is bottom-left, 1 top-left, 2 top-right and 3
     * bottom-right. The width is the longer of the bottom and top edges; the height is the longer
     * of the left and right edges, stretched by skew/1.5. Example: a bottom edge of 1000 and a top
     * edge of 800 give a width of 1000 and a skew of 0.2, so a side of 500 becomes 500 +
     * (int)(500*0.1333) = 566.
     */
    private Size documentArea(Corner[] corners) {
        int docWidth = (int) Math.max(Math.abs(corners[3].x - corners[0].x), Math.abs(corners[1].x - corners[2].x));
        // difference between the two edge widths, relative to the larger one
        float skew = (int) Math.abs(Math.abs(corners[3].x - corners[0].x) - Math.abs(corners[1].x - corners[2].x));
        skew /= docWidth;
        int width = (int) Math.max(Math.abs(corners[3].x - corners[0].x), Math.abs(corners[1].x - corners[2].x));
        // scale the height as a function of the skew percentage/measure
        int height = (int) Math.max(Math.abs(corners[1].y - corners[0].y), Math.abs(corners[2].y - corners[3].y));
        height = height + (int)(height*(skew/1.5));

        Size size = new Size(width, height);
        Log.d(TAG, "Document area is " + width + " x " + height + " AR="+(float)width/height);
        return size;
    }

    private double laplacianFocusMetric(Mat mat) {
        // Passes the full extent of the deskewed image, rows then cols, to
        // FocusAnalyzer.maxLaplacianValue.
        int width = mat.rows();
        int height = mat.cols();
        long startTime = System.currentTimeMillis();
        double focus = FocusAnalyzer.maxLaplacianValue(mat,0, width, 0, height);
        long endTime = System.currentTimeMillis();
        long elapsedMillis = (endTime - startTime);

        Log.i(TAG,"Max Laplacian (deskewed) = " + focus + " in " + elapsedMillis + " msec");
        return focus;
    }

    private Mat addBorderToImage(Mat mat, float borderWidth, Scalar color, float dstWidthToHeightRatio) {
        // The border is a fraction of the width, and the height is derived from the given ratio so
        // the image keeps its proportions. Example: a 1600x900 image with a 0.05 border gives dx
        // 80, an output of 1760x990 and dy 45.
        int dx = (int) (borderWidth * mat.width());
        int outputWidth = mat.width() + 2*dx;
        int outputHeight = (int) (outputWidth / dstWidthToHeightRatio);
        int dy = (outputHeight - mat.height())/2;
        // preallocate mat of correct size and then copy image into output region
        Mat resultMat = new Mat(outputHeight, outputWidth, mat.type(), color);
        mat.copyTo(resultMat.submat(new Rect(dx,dy,mat.width(), mat.height())));
        return resultMat;
    }


    /**
     * Warps the corner quadrilateral onto an upright rectangle of documentArea's size; it widens
     * the caller's corners in place first.
     */
    private Mat deskew(Mat mat, Corner[] corners, Size documentArea) {

        long deskewStart = System.currentTimeMillis();

        // The margin is 2% of the frame height, so a 720-pixel-high frame adds 14.4 pixels.
        double cornerMargin = 0.02 * mat.height();
        double maxWidth = mat.width() - 1;
        double maxHeight = mat.height() - 1;

        // widen the corner quad by a margin, clamped to the image bounds
        Log.i(TAG,"expanding corners by " + cornerMargin);
        expandCorners(corners, cornerMargin, maxWidth, maxHeight);

        List<Point> src = new ArrayList<Point>(4);
        for (int i = 0; i < 4; i++) {
            src.add(corners[i]);
            Log.i(TAG,"corner["+i+"] = "+corners[i]);
        }
        Mat srcRect = Converters.vector_Point2f_to_Mat(src);

        Mat dstMat = new Mat(documentArea, mat.type());

        //mapping the corners
        List<Point> dst = new ArrayList<Point>(4);
        // The destination points are listed in the same order as the corners, so corner 0 lands at
        // the bottom-left and corner 2 at the top-right.
        dst.add(new Point(0, documentArea.height));
        dst.add(new Point(0, 0));
        dst.add(new Point(documentArea.width, 0));
        dst.add(new Point(documentArea.width, documentArea.height));

        // this is where the perspective transform is happening
        Size size = new Size(documentArea.width, documentArea.height);

        Imgproc.warpPerspective(mat, dstMat, Imgproc.getPerspectiveTransform(srcRect, Converters.vector_Point2f_to_Mat(dst)), size, Imgproc.INTER_CUBIC);

        long deskewEnd = System.currentTimeMillis();
        long dt = deskewEnd - deskewStart;
        Log.i(TAG, "deskewed Mat = " + dstMat.width() + " x " + dstMat.height() + " in " + dt + " msec");
        return dstMat;
    }

    /**
     * Bottom corners move outward horizontally only, while top corners move both outward and up;
     * the clamps keep each coordinate inside the frame. The caller's array is modified.
     */
    private void expandCorners(Corner[] corners, double cornerMargin, double maxWidth, double maxHeight) {
        corners[0].x = Math.max(0, corners[0].x-cornerMargin);
        corners[0].y = Math.min(maxHeight, corners[0].y+0);
        corners[1].x = Math.max(0, corners[1].x-cornerMargin);
        corners[1].y = Math.max(0, corners[1].y-cornerMargin);
        corners[2].x = Math.min(maxWidth, corners[2].x+cornerMargin);
        corners[2].y = Math.max(0, corners[2].y-cornerMargin);
        corners[3].x = Math.min(maxWidth, corners[3].x+cornerMargin);
        corners[3].y = Math.min(maxHeight, corners[3].y+0);
    }

    public boolean isMicrCheckSumGood() {
        boolean rtn = false;
        // Returns false without touching the reader when analysis is off; otherwise it may block
        // until the reader loads and then read the MICR line on this thread.
        if (wantsMicrAnalysis) {
            ensureMicrSymbols();
            rtn = MicrReaderUtils.isRoutingChecksumOK(micrSymbols);
        }
        return rtn;
    }

    public String getMicrString() {
        // Returned as-is when analysis is off.
        String micrString = "MICR Analysis Disabled";
        if (wantsMicrAnalysis) {
            ensureMicrSymbols();
            micrString = micrReader().stringOfSymbols(micrSymbols);
        }
        return micrString;
    }

    private void resetMicrSymbols() {
        micrSymbols = null;
    }

    private void ensureMicrSymbols() {
        // Blocks until the reader exists, then reads micrInputMat on the calling thread only if no
        // symbols are cached; the symbols are taken from the reader after readMICR.
        waitForMicrReaderToBeReady();
        if (micrSymbols == null) {
            readMICR(micrInputMat);
            micrSymbols = micrReader().getSymbols();
        }
    }

    private void waitForSymbolsReady() {
        // Polls every 100 ms until readMICR sets the flag.
        while (!symbolsReady) {
            try {
                Log.d(TAG, "Waiting for MICR symbols to finish processing.");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void waitForMicrReaderToBeReady() {
        // now must wait for MICR reader class to finish loading if it needs to
        while (wantsMicrAnalysis && micrReader() == null) {
            try {
                Log.d(TAG, "Waiting for MICR reader to become ready.");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public double getMicrConfidence() {
        // Stays 0 when analysis is off.
        double rtn = 0;
        if (wantsMicrAnalysis) {
            ensureMicrSymbols();
            rtn = micrReader().confidenceOfSymbols(micrSymbols);
        }
        return rtn;
    }
}
