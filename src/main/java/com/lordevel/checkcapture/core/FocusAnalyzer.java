package com.lordevel.checkcapture.core;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Judges the frame's sharpness by its largest Laplacian against the focus threshold.
 */
public class FocusAnalyzer implements AnalyzerI {

    @Override
    public void start() {
    }

    @Override
    public boolean analyze(Mat in, Mat out, Conditions conditions, CaptureEventsI events) {
        double sharpness = maxLaplacianValue(in, 0, in.rows(), 0, in.cols());
        conditions.setGoodFocus(sharpness >= conditions.getFocusThreshold());
        return false;
    }

    /**
     * The largest absolute Laplacian of the gray levels inside rows rowStart..rowEnd and columns
     * colStart..colEnd of a gray, RGB or RGBA image.
     */
    public static double maxLaplacianValue(Mat mat, int rowStart, int rowEnd, int colStart, int colEnd) {
        Mat window = mat.submat(rowStart, rowEnd, colStart, colEnd);
        Mat gray = new Mat();
        if (window.channels() == 4) {
            Imgproc.cvtColor(window, gray, Imgproc.COLOR_RGBA2GRAY);
        } else if (window.channels() == 3) {
            Imgproc.cvtColor(window, gray, Imgproc.COLOR_RGB2GRAY);
        } else {
            gray = window;
        }
        Mat laplacian = new Mat();
        Imgproc.Laplacian(gray, laplacian, CvType.CV_16S);
        if (gray != window) gray.release();
        Core.MinMaxLocResult range = Core.minMaxLoc(laplacian);
        laplacian.release();
        return Math.max(Math.abs(range.minVal), Math.abs(range.maxVal));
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
