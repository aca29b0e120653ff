/*
 * Runs a document capture from camera frames. It turns frame analysis into state machine events
 * and keeps the shared Conditions level in step with the machine's handlers. processFrame waits
 * out a settling period, hands each frame to FrameAnalyzer, snapshots the first frame that reaches
 * LEVEL_CAPTURE, and draws edges and focus state over it. The public event methods forward to
 * CaptureFSM, while the on-handlers and is-predicates update or read the level and three
 * timestamps. The expected order is: construct, startCapture, processFrame per frame, postProcess
 * after a capture, then release once.
 */
package com.lordevel.checkcapture.core;

import android.media.MediaPlayer;
import android.net.Uri;

import com.lordevel.checkcapture.core.micr.FileLocatorI;
import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CheckCaptureManager implements CaptureEventListenerI, CaptureEventsI {

    private static String TAG = "CheckCapture::Manager:";

    /**
     * processFrame skips 30 calls, and Settled fires from the 31st call onward. Because the count
     * stops at 30, it fires on every later frame as well.
     */
    private static final int kSettlingFramesRequired = 30;
    /**
     * Scale factor between analysed and full coordinates; at 1 the corners pass through unchanged.
     */
    private static final int kChop = 1;

    // *** allow 2 seconds before a lock is acquired to verify that the same edge point is stable
    private static final long kLockHoldOffThreshold = 2000;

    // *** allow 2 seconds for the focus to settle
    private static final long kFocusSettleTimeThreshold = 2000;
    /**
     * Used by isExtendedLowLight as the low-light window, not by any focus check.
     */
    private static final long kFocusHoldOffThreshold = 2000;

    /**
     * Becomes STATE_ACQUIRED once a frame is captured; startCapture and resetForCapture set it
     * back to STATE_ACQUIRING.
     */
    private State state = State.STATE_INIT;

    private FrameAnalyzer frameAnalyzer;
    /**
     * Holds its own clone of the captured frame, released before each replacement and in release.
     */
    private Mat capturedFrame = new Mat();
    private Conditions conditions;
    private OutputColor targetColor = OutputColor.COLOR_BW;
    private int targetAddedBorder = 0;
    private PostProcessor postProcessor;
    private CaptureViewRendererI mViewRenderer;
    protected AutoFocusManager autoFocusManager;
    CCJavaCameraView mCameraView;
    protected CaptureFSM _fsm;

    long lockTime = 0;
    private long focusTime = 0;
    /**
     * Holds a timestamp in milliseconds, not a duration; isExtendedLowLight subtracts it from the
     * current time.
     */
    private long timeSinceLastGoodLight;
    private MediaPlayer shutterSound;
    /**
     * Guards release so resources are freed once, including when finalize calls it.
     */
    private boolean released = false;

    public enum DocumentFace {
        FACE_FRONT,
        FACE_BACK
    }

    public enum OutputColor {
        COLOR_BW,
        COLOR_GRAY,
        COLOR_COLOR
    }

    public enum DocumentKind
    {
        DOC_CHECK,
        DOC_CARD,
        DOC_PAGE
    }

    private enum State {
        STATE_INIT,
        STATE_ACQUIRING,
        STATE_ACQUIRED
    }

    /*
    Modes of operation of the Torch
     */
    public enum TorchMode {
        TORCH_ON,       // On all the time the capture is running
        TORCH_AUTO,     // auto-illuminate in extended low light
        TORCH_OFF       // torch off
    }

    /**
     * Counts frames skipped since the last reset; it stays at kSettlingFramesRequired once
     * reached.
     */
    private int settledFrames;


    public CheckCaptureManager(FileLocatorI fileLocator, CaptureViewRendererI mViewRenderer,
                               CCJavaCameraView parentCameraView, int mLowResWidth,
                               int mLowResHeight, DocumentKind docKind) {
        Log.d(TAG, "CheckCaptureManager(" + mLowResWidth + " x " + mLowResHeight + ") " + this);

        /*
          Default to requiring tilt
         */

        this.conditions = new Conditions();
        this.frameAnalyzer = new FrameAnalyzer(mViewRenderer, parentCameraView, mLowResWidth, mLowResHeight, kChop);
        this.postProcessor = new PostProcessor(fileLocator);
        this._fsm = new CaptureFSM(this);
        // The start state is entered before autoFocusManager and mCameraView are assigned.
        this._fsm.enterStartState();
        this.autoFocusManager = new AutoFocusManager(parentCameraView);
        this.mCameraView = parentCameraView;
        this.conditions.setRequireTilt(true);
        // The kind reaches conditions and CaptureViewHelper before createOverlays, so analysis and
        // the first overlay already use its geometry.
        this.conditions.setDocumentKind(docKind);
        CaptureViewHelper.setDocumentKind(docKind);

        this.mViewRenderer = mViewRenderer;

        // Builds overlays with the tilt requirement set above.
        this.mViewRenderer.createOverlays(conditions.getRequireTilt());
    }

    /**
     * Conditions is always updated, but overlays are rebuilt only when the helper's shared kind
     * really changed.
     */
    public void setDocumentKind(DocumentKind documentKind) {
        conditions.setDocumentKind(documentKind);
        if (CaptureViewHelper.setDocumentKind(documentKind)) {
            mViewRenderer.createOverlays(conditions.getRequireTilt());
        }
    }

    public void setFace(CheckCaptureManager.DocumentFace face) {
        this.conditions.setIsFront(face == DocumentFace.FACE_FRONT);
    }

    public void setMicrAnalysisMode(boolean wantsMicrAnalysis) {
        this.postProcessor.setWantsMicrAnalysis(wantsMicrAnalysis);
    }

    public void onResume() {
        this.frameAnalyzer.onResume();
    }

    public void onPause() {
        this.frameAnalyzer.onPause();
    }

    /**
     * With reset, settling, torch, conditions and the low-light timer all start over. Without it,
     * LEVEL_LOCK is restored so a resumed capture continues from the locked stage.
     */
    public void startCapture(boolean reset) {
        this.state = State.STATE_ACQUIRING;
        if (reset) {
            this.settledFrames = 0;
            // Re-applies the stored torch mode to the camera before conditions are reset.
            setTorchMode(conditions.getTorchMode());
            this.conditions.reset();
            this.timeSinceLastGoodLight = System.currentTimeMillis();
        } else {
            this.conditions.setLevel(Conditions.LEVEL_LOCK);
        }
        // The FSM receives Start before the analyser starts producing events.
        Start();
        this.frameAnalyzer.start();
    }

    public void setDebugStage(Conditions.DebugStage stage){
        this.conditions.setDebugStage(stage);
    }

    /**
     * Returns true for the capturing frame and for every later frame until the state is reset.
     * During settling it returns false without analysing or drawing.
     */
    public boolean processFrame(Mat frame)
    {
        if (!analyzeSettlingTime()) {
            return false;
        }

       // The same Mat is passed as both input and output, so the analyser works on the displayed
       // frame.
       this.frameAnalyzer.analyze(frame, frame, this.conditions, this);
       // The capture clone is taken before drawDocument and the focus indicator draw on the frame,
       // so those marks are not in the snapshot.
       boolean didCapture = maybeCapture(frame);
       CaptureViewHelper.drawDocument(this.conditions, frame, kChop);

        if (this.conditions.isAtLeastLevel(Conditions.LEVEL_LOCK_INIT) && this.autoFocusManager.shouldShowFocusIcon()) {
            this.mCameraView.drawFocusIndicator(false,frame);
        }

        return didCapture;
    }

    private boolean maybeCapture(Mat frame)
    {
        // Any debug stage other than NONE or DIAGNOSTICS blocks capture entirely.
        boolean isDebug = true;
        if (conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_NONE ||
                conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_DIAGNOSTICS) {
            isDebug = false;
        }

        boolean alreadyCaptured = (this.state == State.STATE_ACQUIRED);
        boolean nativeCaptureConditionsMet = conditions.isAtLeastLevel(Conditions.LEVEL_CAPTURE) && !isDebug && !alreadyCaptured;

        if (nativeCaptureConditionsMet) {
            if (this.state != State.STATE_ACQUIRED) {
                this.state = State.STATE_ACQUIRED;
                autoFocusManager.stop();

                // The previous clone is released before being replaced, to free its native memory.
                this.capturedFrame.release();
                this.capturedFrame = frame.clone();
            }
        }
        return alreadyCaptured || nativeCaptureConditionsMet;
    }

    private boolean analyzeSettlingTime()
    {
        if (settledFrames < kSettlingFramesRequired) {
            settledFrames++;
            return false;
        }
        if (settledFrames == kSettlingFramesRequired) {
            Settled();
        }
        return true;
    }

    /**
     * The snapshot is only meaningful after a capture. Before one it is the empty Mat from field
     * initialisation, and after release it is null.
     */
    public Mat postProcess(Size size){
        Corner[] corners = conditions.getCorners();
        // Multiplies the corner coordinates in place on the array returned by getCorners.
        scaleCorners(corners, kChop);
         return this.postProcessor.processedImage(
                 this.capturedFrame,
                 corners,
                 size,
                 targetColor,
                 targetAddedBorder,
                 conditions);
    }

    private void scaleCorners(Corner[] corners, int scaleFactor)
    {
        // Assumes at least four corners in the array.
        for (int i=0; i<4; i++) {
            corners[i].x *= scaleFactor;
            corners[i].y *= scaleFactor;
        }
    }

    public Uri finalImage(){
        return null;
    }

    public void playShutterSound(){
        // Does nothing if no player was set or the sound is still playing.
        if (this.shutterSound != null && !this.shutterSound.isPlaying()) {
            this.shutterSound.start();
        }
    }

    public void setShutterSound(MediaPlayer shutterSound)
    {
        this.shutterSound = shutterSound;
    }

    public void release() {
        // Fields are set to null before or right after their objects are released. Most methods
        // dereference them, so nothing else should be called after this.
        if (!released) {
            Log.d(TAG, "release()");
            if (frameAnalyzer != null) {
                this.frameAnalyzer.release();
            }

            if (capturedFrame != null) {
                Mat oldCapturedColorFrame = capturedFrame;
                capturedFrame = null;
                oldCapturedColorFrame.release();
            }

            if (mViewRenderer != null) {
                this.mViewRenderer.release();
                mViewRenderer = null;
            }

            if (mCameraView != null) {
                CCJavaCameraView oldCameraView = mCameraView;
                mCameraView = null;
                oldCameraView.release();
            }

            if (shutterSound != null) {
                shutterSound.release();
                shutterSound = null;
            }

            if (conditions != null) {
                conditions.release();
                conditions = null;
            }
        }

        // Marked released even on repeated calls.
        released = true;
    }

    public void resetForCapture() {
        // Only clears the captured state so maybeCapture can capture again; the Conditions level
        // is left as it is.
        this.state = State.STATE_ACQUIRING;
    }

    public void setOutputColor(OutputColor targetColor) { this.targetColor = targetColor; }

    public void setAddedBorder(int border) { this.targetAddedBorder = border; }

    public void onCaptureStopped() {
        // Turns the torch off whatever the torch mode is.
        this.mCameraView.turnOnTorch(false);
    }


    /*
     * Public method to programmatically set the torch mode.
     */
    public void setTorchMode(TorchMode mode) {
        this.conditions.setTorchMode(mode);
        // Only TORCH_ON lights the torch at once; TORCH_AUTO waits for maybeTurnOnTorch.
        this.mCameraView.turnOnTorch(mode == TorchMode.TORCH_ON);
    }

    public void stopCapture() {
        onCaptureStopped();
    }

    //
    // State machine events
    //
    public void Camera() {
        // Each event method below forwards to the state machine, some of them logging first.
        this._fsm.Camera();
    }

    public void Contrast() {
        Log.i(TAG, "Contrast");
        this._fsm.Contrast();
    }

    public void Light() {
        Log.i(TAG, "Light");
        this._fsm.Light();
    }

    public void Lock(int nActiveEdges) {
        Log.i(TAG, "Locked " + nActiveEdges + " edges");
        this._fsm.Lock(nActiveEdges);
    }

    public void LowContrast() {
        Log.i(TAG, "LowContrast");
        this._fsm.LowContrast();
    }

    public void LowLight() {
        Log.i(TAG, "LowLight");
        // If the torch is off, report low light; if it is on, treat the light as good
        if (this.mCameraView.isTorchOn() == false) {
            this._fsm.LowLight();
        }
        else {
            this._fsm.Light();
        }
    }

    // The signal fired after a set of frames to indicate that the conditions should start being checked
    public void Settled() {
        this._fsm.Settled();
    }

    public void Start() {
        this._fsm.Start();
    }

    public void Unstable() {
        // NOT USED
    }

    //
    // State machine handlers
    //
    public void onInit() {
        // Resetting the count makes processFrame skip another 30 frames.
        this.settledFrames = 0;
        this.conditions.setLevel(Conditions.LEVEL_INIT);
    }

    public void onSettled() {
        this.conditions.setLevel(Conditions.LEVEL_SETTLED);
    }

    public void onContrast() {
        this.conditions.setLevel(Conditions.LEVEL_CONTRAST);
    }

    public void onLight() {
        this.conditions.setLevel(Conditions.LEVEL_LIGHTING);
        // Good light restarts the timestamp that isExtendedLowLight measures from.
        this.timeSinceLastGoodLight = System.currentTimeMillis();
    }

    public void onCamera() {
        this.conditions.setLevel(Conditions.LEVEL_CAMERA);
    }

    public void startFocus() {
        // Records the start time that isFocusSettleTimeReached measures from.
        this.focusTime = System.currentTimeMillis();
        this.autoFocusManager.start();
    }

    public void onLockInit() {
        Log.i(TAG, "onLockInit()");
        // Both lock handlers reset lockTime, so the hold-off is measured from the latest lock
        // stage.
        this.lockTime = System.currentTimeMillis();
        this.conditions.setLevel(Conditions.LEVEL_LOCK_INIT);
    }

    public boolean isFocussed() {
        return autoFocusManager.isFocussed();
    }

    public void onLocked() {
        Log.i(TAG, "onLocked()");
        this.lockTime = System.currentTimeMillis();
        this.conditions.setLevel(Conditions.LEVEL_LOCK);
    }

    public boolean isStable() {
        Log.i(TAG, "isStable() -> " + this.conditions.isStable());
        return this.conditions.isStable();
    }

    public void onCapture() {
        this.conditions.setLevel(Conditions.LEVEL_CAPTURE);
    }

    /*
     * It has been N seconds since a Lock has been acquired 
     */
    public boolean isLockHoldoffReached() {
        // Strictly greater: with lockTime 1000, the result is false at 3000 and true at 3001.
        return System.currentTimeMillis()-lockTime > kLockHoldOffThreshold;
    }

    /*
     * It has been N seconds since a Focus has been started
     */
    public boolean isFocusSettleTimeReached() {
        return System.currentTimeMillis()-focusTime > kFocusSettleTimeThreshold;
    }

    /*
     * The focus hold-off is not enforced
     */
    public boolean isFocusHoldoffReached() {
        return true;
    }

    public boolean isFocusSharp() {
        return this.conditions.isGoodFocus();
    }

    /*
     * It has been N seconds since you have seen good light
     */
    public boolean isExtendedLowLight() {
        // True once more than 2000 ms have passed since light was last good or the torch was last
        // requested.
        return System.currentTimeMillis()-this.timeSinceLastGoodLight > kFocusHoldOffThreshold;
    }

    public void triggeredFocus() {
        // kick off the autofocus
        autoFocusManager.start();
    }

    public void maybeTurnOnTorch() {
        // turn the torch on unless the torch mode is off
        if (conditions.getTorchMode() != CheckCaptureManager.TorchMode.TORCH_OFF) {
            this.mCameraView.turnOnTorch(true);
        }
        // The timestamp is reset whether or not the torch came on, so another 2000 ms of low light
        // must pass before isExtendedLowLight is true again.
        this.timeSinceLastGoodLight = System.currentTimeMillis();
    }

    public String getMicrString(){
        return this.postProcessor.getMicrString();
    }

    public double getMicrConfidence(){
        return this.postProcessor.getMicrConfidence();
    }

    public boolean isMicrChecksumGood(){
        return this.postProcessor.isMicrCheckSumGood();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "finalize() " + this);
        // Frees native resources if the owner never called release.
        if (released == false) {
            release();
        }
    }
}
