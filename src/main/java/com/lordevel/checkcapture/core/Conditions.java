/*
 * Holds the per-frame state the analyzers share: a capture level that climbs one step at a time
 * from LEVEL_INIT, the lock status and edge and corner findings, focus and stability flags, and
 * focus thresholds that depend on the document side and kind. FrameAnalyzer passes one instance
 * through every analyzer in turn, so a later analyzer reads what an earlier one wrote in the same
 * frame. setIsFront derives both thresholds from isFront and documentKind, and setDocumentKind
 * re-runs it so the thresholds follow either change.
 */
package com.lordevel.checkcapture.core;

import android.annotation.SuppressLint;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class Conditions {
    private static final String TAG = "CheckCapture::Conditions";


    public enum DebugStage {
        DBG_STAGE_NONE,
        DBG_STAGE_DIAGNOSTICS,
        DBG_STAGE_CANNY,
        DBG_STAGE_LINES
    }

    /**
     * Ordered capture levels; isAtLeastLevel compares them numerically, so their values define the
     * ladder that conditionChanged climbs.
     */
    public static final int LEVEL_INIT = 0;
    public static final int LEVEL_SETTLED = 1;

    public static final int LEVEL_CONTRAST = 2;
    public static final int LEVEL_LIGHTING = 3;
    public static final int LEVEL_CAMERA = 4;
    public static final int LEVEL_LOCK_INIT = 5;
    public static final int LEVEL_LOCK = 6;
    public static final int LEVEL_CAPTURE = 7;
    /**
     * Has the value 7, the same as LEVEL_CAPTURE, so both names refer to the same top level.
     */
    public static final int LEVEL_STABLE = 7;

    private int mLevel = LEVEL_INIT;
    private Mat quarterGrayFrame;
    private CheckCaptureManager.TorchMode mUseTorch = CheckCaptureManager.TorchMode.TORCH_ON;

    /**
     * Sharpness thresholds: setIsFront picks one of the first pair into focusThreshold and one of
     * the second pair into postProcessingFocusThreshold.
     */
    private static final double kBackFocusThreshold = 40.0;      // 40.0
    private static final double kFrontFocusThreshold = 90.0;     // 90.0
    private double focusThreshold;
    private static final double kFrontPPFocusThreshold = 56.0;   // 56.0
    private static final double kBackPPFocusThreshold = 12.0;    // 12.0
    private double postProcessingFocusThreshold;


    private boolean requireTilt = true;
    private boolean isStable;
    private boolean isGoodFocus;
    private LockAnalyzer.LockStatus lockStatus = LockAnalyzer.LockStatus.LOCK_NOT_FOUND;
    private static final int kNumEdges = 4;
    /**
     * One flag per reticule edge, indexed 0 to 3 as LockAnalyzer uses them; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean[] edgesFound = new boolean[kNumEdges];
    private int numGoodPoints = 0;
    private int numEdgesFound = 0;
    private Corner[] corners = new Corner[kNumEdges];
    private DebugStage debugStage = DebugStage.DBG_STAGE_NONE;
    private CheckCaptureManager.DocumentKind documentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;
    private int colorSourceIndex = 3;
    private boolean isFront = true;

    public Conditions() {
        for (int i=0; i<kNumEdges; ++i) {
            corners[i] = new Corner(new Point(-1.0, -1.0)); // Marks the corner as not yet found
        }
        setIsFront(true); // This sets the initial focus thresholds
    }

    public boolean isGoodFocus() {
        return isGoodFocus;
    }

    public void setGoodFocus(boolean goodFocus) {
        isGoodFocus = goodFocus;
    }

    public CheckCaptureManager.DocumentKind getDocumentKind() {
        return documentKind;
    }

    public void setDocumentKind(CheckCaptureManager.DocumentKind documentKind) {
        this.documentKind = documentKind;
        setIsFront(isFront); // This resets the attendant focus thresholds
    }


    public int getNumEdgesFound() {
        return numEdgesFound;
    }

    public void setIsStable(boolean flag) {
        isStable = flag;
    }

    public void setNumEdgesFound(int numEdgesFound) {
        this.numEdgesFound = numEdgesFound;
    }

    public int getNumGoodPoints() {
        return numGoodPoints;
    }

    public void setNumGoodPoints(int numGoodPoints) {
        this.numGoodPoints = numGoodPoints;
    }

    /**
     * True once the current level has reached or passed level; at LEVEL_CAMERA (4),
     * isAtLeastLevel(LEVEL_CONTRAST) is true.
     */
    public boolean isAtLeastLevel(int level) {
        return (mLevel >= level);
    }

    // A met condition advances to level only from level - 1.
    // A failed condition at or below the current level drops to level - 1.
    public void conditionChanged(int level, boolean newCondition) {
        // Worked cases from level 2: (3, true) moves to 3; (5, true) stays at 2; (2, false) drops
        // to 1; (4, false) stays at 2 because the failed level is above the current one. A failure
        // reported at LEVEL_INIT sets the level to -1.
        int curLevel = mLevel;
        if (newCondition) {
            if (level == curLevel + 1)  // You can only advance 1 level at a time
                curLevel = level;
        } else {
            if (level <= curLevel)
                curLevel = level - 1;
        }

        mLevel = curLevel;
    }

    public int getColorSourceIndex() {
        return colorSourceIndex;
    }

    public void setColorSourceIndex(int index) {
        colorSourceIndex = index;
    }

    public LockAnalyzer.LockStatus getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(LockAnalyzer.LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }

    public int getLevel() {
        return mLevel;
    }

    public boolean isContrastOk() {
        return isAtLeastLevel(LEVEL_CONTRAST);
    }

    public void setTorchMode(CheckCaptureManager.TorchMode mode) {
        mUseTorch = mode;
    }

    public CheckCaptureManager.TorchMode getTorchMode() {
        return mUseTorch;
    }

    public boolean isStable() {
        return isStable;
    }

    public void setEdgeIsClose(int which, boolean isIt) {
        edgesFound[which] = isIt;
    }

    public boolean isEdgeClose(int which) {
        return edgesFound[which];
    }

    /**
     * Goes back to LEVEL_INIT through setLevel, so the change is logged, and clears the lock,
     * point and edge counts, the focus flag and the frame reference. Edge flags, corners,
     * stability, torch mode, tilt requirement and debug stage keep their values.
     */
    public void reset() {
        setLevel(Conditions.LEVEL_INIT);
        lockStatus = LockAnalyzer.LockStatus.LOCK_NOT_FOUND;
        numGoodPoints = 0;
        numEdgesFound = 0;
        isGoodFocus = false;
        quarterGrayFrame = null;
    }

    /**
     * Returns the array itself, not a copy, so changes made through it are seen by every later
     * reader of this instance.
     */
    public Corner[] getCorners() {
        return corners;
    }


    public void setCorners(Corner[] corners) {
        this.corners = corners;
    }

    @SuppressLint("LongLogTag")
    public void setLevel(int level) {
        Log.i(TAG, "Condtion level set to " + level);
        mLevel = level;
    }

    public void setDebugStage(DebugStage stage) {
        debugStage = stage;
    }

    public DebugStage getDebugStage() {
        return debugStage;
    }

    public void setQuarterGrayFrame(Mat quarterGrayFrame) {
        this.quarterGrayFrame = quarterGrayFrame;
    }

    public Mat quarterGrayFrame() {
        return quarterGrayFrame;
    }

    public boolean getRequireTilt() {
        return requireTilt;
    }

    public void setRequireTilt(boolean requireTilt) {
        this.requireTilt = requireTilt;
    }

    public double getPostProcessingFocusThreshold() {
        return postProcessingFocusThreshold;
    }

    public double getFocusThreshold() {
        return focusThreshold;
    }

    /**
     * Worked values: a check front gives 90 and 56, and a check back gives 40 and 12. For DOC_CARD
     * each is divided by 1.5, so a card front gives 60 and about 37.3, and a card back gives about
     * 26.7 and 8.
     */
    public void setIsFront(boolean isFront) {
        this.isFront = isFront;

        focusThreshold = isFront ? kFrontFocusThreshold : kBackFocusThreshold;
        postProcessingFocusThreshold = isFront ? kFrontPPFocusThreshold : kBackPPFocusThreshold;

        if (this.documentKind == CheckCaptureManager.DocumentKind.DOC_CARD) {
            focusThreshold /= 1.5;
            postProcessingFocusThreshold /= 1.5;
        }
    }

    public boolean isFront() {
        return isFront;
    }

    /**
     * Frees the stored frame's native memory and drops the reference, so a second call does
     * nothing.
     */
    public void release() {
        if (null != quarterGrayFrame) {
            quarterGrayFrame.release();
            quarterGrayFrame = null;
        }
    }
}
