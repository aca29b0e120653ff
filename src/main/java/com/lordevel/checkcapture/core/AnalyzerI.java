package com.lordevel.checkcapture.core;

import org.opencv.core.Mat;

/**
 * One step of the per-frame analysis that FrameAnalyzer runs in order.
 */
public interface AnalyzerI {
    void start();

    /**
     * Returns true when the analyzer drew into out, so FrameAnalyzer shows it.
     */
    boolean analyze(Mat in, Mat out, Conditions conditions, CaptureEventsI events);

    void onResume();

    void onPause();

    void release();
}
