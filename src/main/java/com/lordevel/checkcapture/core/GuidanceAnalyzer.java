/*
 * Picks one guidance message and icon per frame from the capture level, stability, focus and lock
 * status in Conditions. It shows them only after they have stayed the same for several frames in a
 * row. The icon goes to the view renderer, and the text is drawn at the centre of the analysis
 * input frame; analyze always reports that nothing was drawn to the output. When there is no
 * message, a summary of level, lock and focus is logged instead.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class GuidanceAnalyzer implements AnalyzerI {
    private static final int kFontType = Imgproc.FONT_HERSHEY_COMPLEX;
    private static String TAG = "CheckCapture::GuidanceAnalyzer:";

    private CaptureViewRendererI mViewRenderer = null;
    private String mGuidanceText;
    private int mGuidanceIconType;
    private boolean mUseGuidance = true;
    private static final Scalar mWhiteScalar = new Scalar (255, 255, 255);
    private static final Scalar mRedScalar = new Scalar (255, 10, 10);
    private int guidanceTextElections;
    private int guidanceIconTypeElections;
    /**
     * A repeated choice must exceed this count. The counter is 0 on the frame a new value first
     * appears, so the value is shown from the seventh identical frame in a row onward.
     */
    private static final  int kElectionThreshold = 5;

    public GuidanceAnalyzer (CaptureViewRendererI renderer) {
        mViewRenderer = renderer;
    }

    @Override
    public void start() {

    }

    @Override
    public void release() {
        mViewRenderer = null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean analyze(Mat inFrame, Mat outFrame, Conditions conditions, CaptureEventsI callbacks) {
        showGuidance(inFrame, conditions);
        return false;
    }

    private void showGuidance(Mat inFrame, Conditions conditions) {
        String text = null;
        // 7 remains the icon when only "Hold Steady" applies; every other branch sets its own
        // code.
        int iconCode = 7;
        LockAnalyzer.LockStatus lockStatus = conditions.getLockStatus();
        Size frameSize = inFrame.size();
        Point pt = new Point (frameSize.width / 2.0, frameSize.height / 2.0);

        // Guidance names what is needed to reach the next level
        if (conditions.getLevel() == Conditions.LEVEL_CONTRAST) {
            iconCode = 1;
            text = "Improve Lighting";
        }
        else if (conditions.getLevel() == Conditions.LEVEL_SETTLED) {
            iconCode = 2;
            text = "Improve Contrast";
        }
        else if (conditions.getLevel() == Conditions.LEVEL_LOCK && !conditions.isStable()) {
            text = "Hold Steady";
        }
        else if ((conditions.getLevel() == Conditions.LEVEL_CAPTURE) && !conditions.isGoodFocus())
        {
            iconCode = 8;
            text = "Unable to Focus";
        }
        else if (mUseGuidance) {
            // Reached for levels 0, 3, 4 and 5, for level 6 when stable, and for level 7 with good
            // focus. For example, level 4 with LOCK_TOO_FAR gives icon 5 and "Move camera closer".
            switch (lockStatus) {
                case LOCK_NOT_FOUND:
                    iconCode = 0;
                    text = "Frame check in camera";
                    break;

                case LOCK_PARTIAL:
                    iconCode = 0;
                    text = "Align more edges";
                    break;

                case LOCK_TILTED_FORWARD:
                    iconCode = 3;
                    text = "Tilt camera back";
                    break;

                case LOCK_TILTED_BACK:
                    iconCode = 4;
                    text = "Tilt camera forward";
                    break;

                case LOCK_TOO_CLOSE:
                    iconCode = 6;
                    text = "Move camera back";
                    break;

                case LOCK_TOO_FAR:
                    iconCode = 5;
                    text = "Move camera closer";
                    break;

                case LOCK_LOCKED:
                    iconCode = 0;
                    break;

                case LOCK_UNKNOWN:
                    iconCode = 0;
                    break;

                default:
                    iconCode = 0;
                    break;
            }
        }
        else {
            iconCode = 0;
        }

        if (iconCode == mGuidanceIconType) {
            ++guidanceIconTypeElections;
        }
        else {
            // A changed icon clears the displayed one at once and restarts the count, so a choice
            // that flickers never reaches the renderer.
            mGuidanceIconType = iconCode;
            guidanceIconTypeElections = 0;
            showGuideIcon(0);
        }

        if (guidanceIconTypeElections > kElectionThreshold) {
            showGuideIcon(iconCode);
        }

        // Compares references: repeats of the same string literal match because literals are
        // interned, and a null text counts as a repeat of an earlier null.
        if (text == mGuidanceText) {
            ++guidanceTextElections;
        }
        else {
            mGuidanceText = text;
            guidanceTextElections = 0;
        }

        if ((guidanceTextElections > kElectionThreshold) && (null != text)) {
            CaptureViewHelper.drawText(inFrame, text, pt, kFontType, 1.0, mWhiteScalar, 2);
        }
        // The summary is only logged, never drawn, because the drawing step has already run.
        if (null == text) {
            text = "Condition Level(" + conditions.getLevel() + ") Lock(" + conditions.getLockStatus()
                    + ")Focus(" + conditions.isGoodFocus() + ")";
        }

        Log.i(TAG, "Guidance Text: " + text);
    }

    private void showGuideIcon(int iconType) {
        mViewRenderer.showGuidanceIcon(iconType);
    }

    public void useGuidance(boolean flag) {
        mUseGuidance = flag;
    }

}
