package com.lordevel.checkcapture.core;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Decides contrast and light from a quarter-size gray copy of the frame, which it leaves in
 * conditions for the analyzers after it. Draws nothing.
 */
public class ImageAnalyzer implements AnalyzerI {

    /** Standard deviation of the gray levels needed for contrast */
    private static final double kMinContrast = 20.0;
    /** Mean gray level needed for light */
    private static final double kMinLight = 50.0;

    @Override
    public void start() {
    }

    @Override
    public boolean analyze(Mat in, Mat out, Conditions conditions, CaptureEventsI events) {
        Mat gray = new Mat();
        Imgproc.cvtColor(in, gray, in.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_RGB2GRAY);
        Mat quarterGray = new Mat();
        Imgproc.resize(gray, quarterGray, new Size(in.width() / 2, in.height() / 2), 0, 0, Imgproc.INTER_AREA);
        gray.release();
        Mat previous = conditions.quarterGrayFrame();
        if (previous != null) previous.release();
        conditions.setQuarterGrayFrame(quarterGray);

        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stdDev = new MatOfDouble();
        Core.meanStdDev(quarterGray, mean, stdDev);

        if (stdDev.get(0, 0)[0] >= kMinContrast) {
            events.Contrast();
        } else {
            events.LowContrast();
        }
        if (mean.get(0, 0)[0] >= kMinLight) {
            events.Light();
        } else {
            events.LowLight();
        }
        return false;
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
