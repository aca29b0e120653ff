/*
 * Runs one shared analysis pass per camera frame. The input is shrunk into a reused buffer and
 * handed, with one Conditions object, to seven analyzers in a fixed order. Anything they draw into
 * a second reused buffer is scaled back onto the caller's output frame. Order matters because
 * later analyzers read what earlier ones wrote into Conditions; for example, LockAnalyzer sets the
 * lock status that GuidanceAnalyzer turns into guidance. start, onResume, onPause and release are
 * forwarded to each analyzer in list order.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import java.util.Vector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FrameAnalyzer implements AnalyzerI {
    private final static String TAG = "CC::FrameAnalyzer:";

    private Vector<AnalyzerI> analyzers = new Vector<>();
    private Mat choppedMat;
    private Mat scratchChoppedMat;
    private Size choppedSize;
    private ContourAnalyzer contourAnalyzer;

    public FrameAnalyzer(CaptureViewRendererI viewRenderer,
                  CCJavaCameraView cameraView,
                  int width, int height,
                  int scaleDown) {
        // Integer division: 1920 x 1080 with scaleDown 4 gives a 480 x 270 working size, and a
        // scaleDown of 0 throws ArithmeticException.
        width = width / scaleDown;
        height = height / scaleDown;
        choppedSize = new Size(width, height);
        choppedMat = new Mat(choppedSize, CvType.CV_8UC3);
        scratchChoppedMat = new Mat(choppedSize, CvType.CV_8UC3);

        analyzers.add(new ImageAnalyzer());
        analyzers.add(contourAnalyzer = new ContourAnalyzer(width, height));
        analyzers.add(new MotionAnalyzer(cameraView.getContext()));
        analyzers.add(new CameraAnalyzer(cameraView));
        analyzers.add(new FocusAnalyzer());
        analyzers.add(new LockAnalyzer());
        analyzers.add(new GuidanceAnalyzer(viewRenderer));
    }

    @Override
    public void start() {
        for (AnalyzerI analyzer : analyzers) analyzer.start();
    }

    @Override
    public void release() {
        for (AnalyzerI analyzer : analyzers) analyzer.release();
        // Emptying the list means later lifecycle calls reach no analyzer.
        analyzers.clear();
        choppedMat.release();
        scratchChoppedMat.release();

        contourAnalyzer = null;
    }

    @Override
    public void onResume() {
        for (AnalyzerI analyzer : analyzers) analyzer.onResume();
    }

    @Override
    public void onPause() {
        for (AnalyzerI analyzer : analyzers) analyzer.onPause();
    }

    @Override
    public boolean analyze(Mat inputFrame, Mat outputFrame, Conditions conditions, CaptureEventsI events) {
        Size outputSize = outputFrame.size();
        long t1 = System.currentTimeMillis();
        Imgproc.resize(inputFrame, choppedMat, choppedSize, 0.0, 0.0, Imgproc.INTER_NEAREST);
        long  timeTaken = System.currentTimeMillis() - t1;
        Log.i(TAG, "Frame analyzer resize took " + timeTaken + " msec");
        Mat inFrame = choppedMat;
        Mat outFrame = scratchChoppedMat;
        boolean drew = false;
        // Debug rendering starts from a black buffer each frame, so nothing drawn on the previous
        // frame remains.
        if (conditions.getDebugStage() != Conditions.DebugStage.DBG_STAGE_NONE) {
            outFrame.setTo(new Scalar(0.0, 0.0, 0.0));
        }

        for (AnalyzerI analyzer : analyzers) {
            t1 = System.currentTimeMillis();
            // The analyzer call comes before the ||, so every analyzer still runs after an earlier
            // one has drawn.
            drew = analyzer.analyze(inFrame, outFrame, conditions, events) || drew;
            timeTaken = System.currentTimeMillis() - t1;
            if (timeTaken > 25) {
                Log.i(TAG, analyzer + " time took " + timeTaken + " msec");
            }
        }

        // The scratch buffer is scaled onto the output only when some analyzer reported drawing;
        // otherwise outputFrame is left untouched.
        if (drew) {
            Imgproc.resize(outFrame, outputFrame, outputSize);
        }

        return drew;
    }

}
