/*
 * Runs a camera screen that captures a check, card or page, optionally front and then back,
 * post-processes the detected document, can read MICR data from a check front, and returns image
 * file URIs and MICR results through the activity result. Intent extras are parsed in onCreate
 * into fields, and setupCaptureFromInputParameters copies those fields into the
 * CheckCaptureManager once onCameraViewStarted has created it. Frames arrive in onCameraFrame off
 * the UI thread; when the manager reports a found document, a background thread post-processes it
 * and posts the outcome back to the UI thread through changeStateFromNonUI. Every screen change
 * goes through changeState, which picks a transition from the current State and the requested one
 * and decides when to save, cancel, retry, flip to the back face or finish. Camera, native image
 * and sound resources are freed once by release, called from onDestroy or finalize.
 */
package com.lordevel.checkcapture;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordevel.checkcapture.core.AndroidFileLocator;
import com.lordevel.checkcapture.core.CCJavaCameraView;
import com.lordevel.checkcapture.core.CheckCaptureManager;
import com.lordevel.checkcapture.core.Conditions;
import com.lordevel.checkcapture.util.CheckCaptureAnalyticsI;
import com.lordevel.checkcapture.util.CheckCaptureDependencies;
import com.lordevel.checkcapture.util.CheckCaptureMetric;
import com.lordevel.checkcapture.util.CheckCaptureSessionData;
import com.lordevel.checkcapture.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Activity that is its own camera frame listener and its own click listener for every button
 * registered in registerButtons.
 */
@SuppressWarnings("deprecation")
public class CheckCaptureActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2, View.OnClickListener {
    private static final String TAG = "CheckCapture::Activity";
    private static final String kActivityName = "IPCheckCapture";

    // Keys to pass info to this activity:
    public static final String kTwoSidedCaptureKey = "CheckCaptureTwoSidedCaptureKey";
    /**
     * Read as the starting face, where "BackFace" in any letter case selects the back, and written
     * back into the result as kFrontFace or kBackFace.
     */
    public static final String kResultFaceKey = "CheckCaptureImageFaceKey";
    public static final String kResultImageColor = "CheckCaptureImageColorKey";
    /**
     * Read with getIntExtra and a default of 0, then passed unchanged to
     * CheckCaptureManager.setAddedBorder.
     */
    public static final String kResultPercentBorder = "CheckCapturePercentBorderKey";
    public static final String kDocumentKindKey = "CheckCaptureDocumentKindKey";
    public static final String kTorchKey = "CheckCaptureTorchKey";
    public static final String kMicrAnalysisModeKey = "MicrAnalysisModeKey";
    public static final String kDebugModeKey = "CheckCaptureDebugModeKey";
    /**
     * Integer width of the output image; the height is derived from it, first as half the width
     * and later from the processed image's aspect ratio.
     */
    public static final String kDocumentSizeWidth = "CheckCaptureWidthKey";
    /**
     * Byte array holding an encoded image; when it decodes to a bitmap, start opens the review
     * screen instead of the camera.
     */
    public static final String kReviewImageBitmapKey = "CheckCaptureReviewImageBitmapKey";

    /**
     * Passed to CheckCaptureSessionData to build the analytics session parameters.
     */
    public static final String kDeviceIdKey = "CheckCaptureDeviceIdKey";
    public static final String kAllowDeviceSupportTestKey = "CheckCaptureAllowDeviceSupportTestKey";
    public static final String kAllowAnalyticFeedbackKey = "CheckCaptureAllowAnalyticFeedbackKey";

    // Keys to get info from this activity:
    public static final String kResultFrontImageFileURIKey = "CheckCaptureFrontImageFileURIKey";
    public static final String kResultBackImageFileURIKey = "CheckCaptureBackImageFileURIKey";
    public static final String kResultMicrKey = "CheckCaptureMicrKey";
    /**
     * Result extras are put only when MICR analysis was enabled: the MICR string, a boolean
     * checksum result and a double confidence.
     */
    public static final String kResultMicrChecksumKey = "kResultMicrChecksumKey";
    public static final String kResultMicrConfidenceKey = "kResultMicrConfidenceKey";

    /**
     * Two-sided input is compared ignoring case; the color, kind, torch, debug and MICR values
     * below are compared with exact equals.
     */
    public static final String kTwoSidedCaptureKeyEnabled = "ENABLED";
    public static final String kTwoSidedCaptureKeyDisabled = "DISABLED";
    public static final String kFrontFace = "FrontFace";
    public static final String kBackFace = "BackFace";
    public static final String kColorBW = "BW";
    public static final String kColorGray = "GRAY";
    public static final String kColorColor = "COLOR";
    public static final String kDebugModeNone = "OFF";
    public static final String kDebugModeCanny = "CANNY";
    public static final String kDebugModeLines = "LINES";
    public static final String kDebugModeDiagnostics = "DIAGNOSTICS";
    public static final String kDocumentKindPage = "PAGE";
    public static final String kDocumentKindCard = "CARD";
    public static final String kDocumentKindCheck = "CHECK";
    public static final String kTorchOn = "ON";
    public static final String kTorchOff = "OFF";
    public static final String kTorchAuto = "AUTO";
    /**
     * A missing MICR mode extra counts as enabled for the front face of a check.
     */
    public static final String kMicrAnalysisEnabled = "MicrAnalysisEnabled";
    public static final String kMicrAnalysisDisabled = "MicrAnalysisDisabled";

    /**
     * For both allow keys a missing extra means enabled, and any other value than exactly
     * "ENABLED" means disabled.
     */
    public static final String kAllowDeviceSupportTestEnabled = "ENABLED";
    public static final String kAllowDeviceSupportTestDisabled = "DISABLED";
    public static final String kAllowAnalyticFeedbackEnabled = "ENABLED";
    public static final String kAllowAnalyticFeedbackDisabled = "DISABLED";

    /**
     * Screen states driven by changeState; STATE_START is also the target that a failed or
     * unverified capture posts to ask for a retry.
     */
    private enum State {
        STATE_START,
        STATE_CAPTURE,
        STATE_PROCESSING,
        STATE_REVIEW,
        STATE_SAVE,
        STATE_CANCELLED,
        STATE_END
    }

    /**
     * Duration in milliseconds of each settings page slide.
     */
    private static final long kPageSlideDuration = 250;

    /**
     * Flip animators used once the front has been accepted in two-sided mode: the review image
     * turns out while the backside sample turns in.
     */
    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;

    private CCJavaCameraView mCameraView;
    private MediaPlayer mShutterSound;

    private int mTotalRotation = 0; // rotation applied to camera frames before processing

    /**
     * Static, so the result of the one OpenCV load in the static initializer is seen by every
     * instance; onResume finishes the activity when it is false.
     */
    static private boolean mLibrariesLoaded;
    /**
     * Static, so once the camera permission has been found granted it is not checked again by
     * later instances in the same process.
     */
    static private boolean needsPermissionCheck = true;

    /**
     * Current state, read by changeState to choose a transition and by onCameraFrame to decide
     * whether frames are processed.
     */
    private State state = State.STATE_START;

    /**
     * Bitmap shown on the review screen, either decoded from the intent or converted from
     * processed; recycled in release.
     */
    private Bitmap imageForReview = null;
    /**
     * Output of CheckCaptureManager.postProcess, written on the post-processing thread and
     * released by capturedBitmap after it is scaled for saving.
     */
    private Mat processed;
    private CheckCaptureManager captureManager;
    private DiagnosticsManager diagnosticsManager;
    private CheckCaptureManager.DocumentFace currentFace = CheckCaptureManager.DocumentFace.FACE_FRONT;
    /**
     * Defaults to black and white; any unknown value later maps to COLOR_BW in
     * setupCaptureFromInputParameters.
     */
    private String finalImageColor = kColorBW;
    private CheckCaptureManager.TorchMode torchMode = CheckCaptureManager.TorchMode.TORCH_AUTO;
    private boolean micrAnalysisEnabled = false;
    private CheckCaptureManager.DocumentKind documentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;

    private int percentBorder;
    /**
     * The 800 height is never used as given: extractCaptureFromInputParameters sets it to half the
     * width and capturedBitmap replaces it again.
     */
    private Size finalSize = new Size(1200, 800);
    private String debugMode = kDebugModeNone;
    private boolean showDiagnostics = false;

    private String micrString;
    private boolean micrChecksum;
    private double micrConfidence;
    /**
     * Take counter sent with metrics; reset to 1 when capture starts from STATE_START and
     * increased on each retake from review.
     */
    private int numTakes = 1;
    /**
     * Guard that makes release run its cleanup only once, since both onDestroy and finalize can
     * call it.
     */
    private boolean released = false;

    private CheckCaptureAnalyticsI analytics = null;

    private boolean twoSidedCapture = false;
    private boolean wantsPreview = false;
    private boolean isSupportTestEnabled = true;

    /**
     * Result code handed to setResult; the cancel transitions switch it to RESULT_CANCELED.
     */
    private int resultCode = RESULT_OK;

    private ViewFlipper flipper;

    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    static {
        // Runs once per class load; initDebug loads the OpenCV native library bundled with the
        // app.
        if (OpenCVLoader.initDebug()) {
            mLibrariesLoaded = true;
        } else {
            Log.e(TAG, "OpenCV load failed");
        }
    }

    /**
     * Static flag that keeps a second post-processing thread from starting while one runs; cleared
     * by that thread when it ends.
     */
    static private boolean isPostProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.quiet = true;
        Log.d(TAG, "onCreate() " + this);
        // Keeps the display awake while the camera looks for a document.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_check_capture);
        loadAnimations();

        mCameraView = (CCJavaCameraView) findViewById(R.id.check_capture_activity_surface_view);
        flipper = (ViewFlipper) findViewById(R.id.flipper);

        registerButtons();
        setInfoValues();

        mShutterSound = MediaPlayer.create(this, R.raw.shutter_sound);
        // Extras are read after the views exist because decoding kReviewImageBitmapKey and setting
        // up analytics both happen here, before the first onResume calls start.
        extractCaptureFromInputParameters(getIntent());
    }

    private void loadAnimations() {
        mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.out_flip_animation);
        mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.in_flip_animation);
    }

    private void setInfoValues() {
        setViewText(R.id.buildDateViewValue, CheckCaptureInfo.buildDate);
        setViewText(R.id.clientVersionViewValue, CheckCaptureInfo.clientVersion);
        setViewText(R.id.frameworkVersionViewValue, CheckCaptureInfo.frameworkVersion);
        setViewText(R.id.buildModelViewValue, Build.MODEL);
    }

    private void setViewText(int viewId, final String value) {
        TextView view = (TextView) findViewById(viewId);
        if (view != null)
            view.setText(value);
    }

    private void registerButtons() {
        ((ImageButton)findViewById(R.id.cancelReviewButton)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.retakeButton)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.useButton)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.cancelCaptureButton)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.infoCaptureButton)).setOnClickListener(this);
        // The preview toggle starts from wantsPreview (false by default) and updates that field
        // through onClick.
        ToggleButton btn = ((ToggleButton)findViewById(R.id.previewButton));
        btn.setOnClickListener(this);
        btn.setChecked(wantsPreview);
        ((Button)findViewById(R.id.settingsDoneButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.failedCaptureDoneButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.failedCaptureRetryButton)).setOnClickListener(this);
    }

    private void showFailedCaptureView() {
        findViewById(R.id.failedCaptureLayout).setVisibility(View.VISIBLE);
    }

    private void hideFailedCaptureView() {
        findViewById(R.id.failedCaptureLayout).setVisibility(View.INVISIBLE);
    }

    private void showCaptureView() {
        Log.i(TAG, "showCaptureView()");
        showPostProcessProgressBar(false);
        showMICRProgressBar(false);
        findViewById(R.id.imageCaptureLayout).setVisibility(View.VISIBLE);
        // Guards against a null camera view, which release sets to null.
        if (mCameraView != null) mCameraView.enableView();
    }

    private void hideCaptureView() {
        Log.i(TAG, "hideCaptureView()");
        if (mCameraView != null) mCameraView.disableView();
        findViewById(R.id.imageCaptureLayout).setVisibility(View.GONE);
    }

    private void showPostProcessProgressBar(boolean visible)
    {
        // INVISIBLE keeps the progress bar's space in the layout, so hiding it does not shift
        // other views.
        findViewById(R.id.progressBar1).setVisibility(visible? View.VISIBLE:View.INVISIBLE);
    }

    private void showMICRProgressBar(boolean visible)
    {
        findViewById(R.id.progressBarReview).setVisibility(visible? View.VISIBLE:View.INVISIBLE);
    }

    private void hideReviewView() {
        Log.i(TAG, "hideReviewView()");
        findViewById(R.id.imageReviewLayout).setVisibility(View.INVISIBLE);
    }

    private void showReviewView(boolean showButtons) {
        Log.i(TAG, "showReviewView()");
        showPostProcessProgressBar(false);
        showMICRProgressBar(false);

        findViewById(R.id.imageReviewLayout).setVisibility(View.VISIBLE);

        // With no review bitmap the image view and quality views keep what they had, but the
        // control row below is still shown or hidden.
        if (imageForReview != null) {
            ImageView imageView = (ImageView) findViewById(R.id.imageReview);
            imageView.setImageBitmap(imageForReview);
            imageView.setAlpha(1.0f);
            showQualityReviewViews(showButtons);
        }
        findViewById(R.id.imageReviewControls).setVisibility(showButtons ? View.VISIBLE : View.INVISIBLE);
    }

    private void showProcessedImageView() {
        showReviewView(false);
    }

    /**
     * Shows only the quality view for currentFace, and only when show is true; the backside sample
     * is hidden again after a flip has revealed it.
     */
    private void showQualityReviewViews(boolean show) {
        View frontQualityCheckView = findViewById(R.id.frontQualityCheckView);
        View backQualityCheckView = findViewById(R.id.backQualityCheckView);
        View backsideImage = findViewById(R.id.backsideSample);

        frontQualityCheckView.setVisibility(show && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT ? View.VISIBLE:View.INVISIBLE);
        backQualityCheckView.setVisibility(show && currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? View.VISIBLE:View.INVISIBLE);
        backsideImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Number of failed captures that ends retrying: the eighth failure in a row shows the
     * failed-capture screen.
     */
    private static final int kFailedCaptureThreshold = 8;
    /**
     * Incremented on each PROCESSING to START transition and reset by startCapture(true);
     * captureSucceeded also reads it to force a review on the last allowed attempt.
     */
    private int numFailedCaptures;

    /**
     * completeReset true restarts the manager from scratch and clears the failure count; false is
     * used for an automatic retry and keeps the count.
     */
    private void startCapture(boolean completeReset) {
        Log.i(TAG, "startCapture()");
        if (mCameraView != null) {
            mCameraView.setCvCameraViewListener(this);
            mCameraView.SetCaptureFormat(1);
            mCameraView.enableView();
        } else {
            Log.i(TAG, "startCapture: null CameraView !!!!!");
        }

        // On the first start the manager does not exist yet, so this and the startCapture call
        // below do nothing; onCameraViewStarted repeats both once it creates the manager.
        setupCaptureFromInputParameters();
        showCaptureView();
        if (captureManager != null) {
            captureManager.startCapture(completeReset);
        }
        if (completeReset) numFailedCaptures = 0;
    }

    /**
     * Parses intent extras into fields; only the final size and MICR flag are derived values,
     * everything else is a direct mapping with a default.
     */
    private void extractCaptureFromInputParameters(Intent intent)
    {
        if (intent != null) {
            String twoSidedCaptureValue = intent.getStringExtra(kTwoSidedCaptureKey);
            // A missing extra leaves two-sided capture off; "enabled" in any case turns it on.
            twoSidedCapture = twoSidedCaptureValue == null ? false : twoSidedCaptureValue.equalsIgnoreCase(kTwoSidedCaptureKeyEnabled);

            String faceValue = intent.getStringExtra(kResultFaceKey);
            // Any value other than "BackFace" in some letter case, including null, selects the
            // front.
            currentFace = kBackFace.equalsIgnoreCase(faceValue) ? CheckCaptureManager.DocumentFace.FACE_BACK : CheckCaptureManager.DocumentFace.FACE_FRONT;

            String colorValue = intent.getStringExtra(kResultImageColor);
            finalImageColor = colorValue == null ? finalImageColor : colorValue;

            percentBorder = intent.getIntExtra(kResultPercentBorder, 0);

            String kindValue = intent.getStringExtra(kDocumentKindKey);
            // Unknown or missing kinds fall back to DOC_CHECK, so MICR analysis stays possible by
            // default.
            documentKind = kDocumentKindCard.equals(kindValue) ? CheckCaptureManager.DocumentKind.DOC_CARD : (
                    kDocumentKindCheck.equals(kindValue) ? CheckCaptureManager.DocumentKind.DOC_CHECK : (
                            kDocumentKindPage.equals(kindValue) ? CheckCaptureManager.DocumentKind.DOC_PAGE : CheckCaptureManager.DocumentKind.DOC_CHECK
                    )
            );

            String torchModeValue = intent.getStringExtra(kTorchKey);
            // Unknown or missing torch values fall back to TORCH_AUTO.
            torchMode = kTorchOn.equals(torchModeValue) ? CheckCaptureManager.TorchMode.TORCH_ON : (
                    kTorchOff.equals(torchModeValue) ? CheckCaptureManager.TorchMode.TORCH_OFF : (
                            kTorchAuto.equals(torchModeValue) ? CheckCaptureManager.TorchMode.TORCH_AUTO : CheckCaptureManager.TorchMode.TORCH_AUTO
                    ));

            String micrModeValue = intent.getStringExtra(kMicrAnalysisModeKey);
            // For example a check front with no MICR extra gives true, while the same front with
            // "MicrAnalysisDisabled" gives false here.
            boolean hasMICR =
                    (micrModeValue == null || kMicrAnalysisEnabled.equals(micrModeValue))
                            &&
                            currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT
                            ;

            // In two-sided mode the front is analysed whatever the MICR mode extra says, so the
            // disabled front above becomes enabled again.
            boolean hasMICRFront = twoSidedCapture && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT;

            // Only checks are analysed; a back face never enables MICR because both terms require
            // the front.
            micrAnalysisEnabled = documentKind == CheckCaptureManager.DocumentKind.DOC_CHECK && (hasMICRFront || hasMICR);

            String debugModeValue = intent.getStringExtra(kDebugModeKey);
            debugMode = debugModeValue == null ? debugMode : debugModeValue;
            showDiagnostics = !kDebugModeNone.equals(debugMode);

            final int originalFinalSizeWidth = (int) finalSize.width;
            // Defaults to the current width of 1200 when the extra is missing.
            int finalSizeWidth = intent.getIntExtra(kDocumentSizeWidth, originalFinalSizeWidth);

            // override input for color images:
            finalSizeWidth = kColorColor.equals(finalImageColor) && finalSizeWidth > 840 ? 840 : finalSizeWidth;

            // Height is half the width, truncated: a color request for 1200 is first capped to 840
            // and gives 840 x 420, while black and white 1000 gives 1000 x 500.
            finalSize = new Size(finalSizeWidth, (int) (0.5 * finalSizeWidth));

            // A missing array leaves imageForReview null, which makes start open the camera.
            byte []bytes = intent.getByteArrayExtra(kReviewImageBitmapKey);
            setupImageForReview(bytes);

            String deviceId = intent.getStringExtra(kDeviceIdKey);
            String isSupportTestValue = intent.getStringExtra(kAllowDeviceSupportTestKey);
            String allowFeedbackValue = intent.getStringExtra(kAllowAnalyticFeedbackKey);

            setupAnalytics(deviceId, isSupportTestValue, allowFeedbackValue);
        } else {
            // Without an intent the defaults differ from the field initialisers in one place: the
            // torch is forced on instead of auto.
            currentFace = CheckCaptureManager.DocumentFace.FACE_FRONT;
            finalImageColor = kColorBW;
            torchMode = CheckCaptureManager.TorchMode.TORCH_ON;
            documentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;
        }
    }

    private void setupImageForReview(byte [] bytes) {
        if (bytes != null) {
            imageForReview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    private void setupAnalytics(String deviceId, String isSupportTestValue, String allowFeedbackValue) {
        CheckCaptureSessionData sessionData = new CheckCaptureSessionData(getApplicationContext(), deviceId);
        analytics = CheckCaptureDependencies.getAnalytics(getApplicationContext(), sessionData.getAnalyticsSessionParameters());

        // Null means enabled; only the exact string "ENABLED" keeps it enabled otherwise.
        boolean isSupportTest = isSupportTestValue == null ? true : isSupportTestValue.equals(kAllowDeviceSupportTestEnabled);
        setIsSupportTest(isSupportTest);

        // Same rule as the support test flag: absent means feedback is allowed.
        boolean allowFeedback = allowFeedbackValue != null ? allowFeedbackValue.equals(kAllowAnalyticFeedbackEnabled) : true;
        analytics.setFeedbackEnabled(allowFeedback);
    }

    private void setIsSupportTest(boolean value) {
        isSupportTestEnabled = value;
    }

    /**
     * Maps the string settings to manager enums and pushes them; called from startCapture and
     * again from onCameraViewStarted, since either may run first.
     */
    private void setupCaptureFromInputParameters()
    {
        CheckCaptureManager.OutputColor outputColor = (kColorColor.equals(finalImageColor) ? CheckCaptureManager.OutputColor.COLOR_COLOR :
                (kColorGray.equals(finalImageColor) ? CheckCaptureManager.OutputColor.COLOR_GRAY : CheckCaptureManager.OutputColor.COLOR_BW));

        Conditions.DebugStage debugStage = kDebugModeCanny.equals(debugMode) ? Conditions.DebugStage.DBG_STAGE_CANNY :
                ( kDebugModeDiagnostics.equals(debugMode) ? Conditions.DebugStage.DBG_STAGE_DIAGNOSTICS : (
                  kDebugModeLines.equals(debugMode) ? Conditions.DebugStage.DBG_STAGE_LINES : Conditions.DebugStage.DBG_STAGE_NONE
                )
                );

        // Does nothing until onCameraViewStarted has created the manager.
        if (captureManager != null) {
            captureManager.setFace(currentFace);
            captureManager.setOutputColor(outputColor);
            captureManager.setAddedBorder(percentBorder);
            captureManager.setTorchMode(torchMode);
            captureManager.setDebugStage(debugStage);
            captureManager.setDocumentKind(documentKind);
            captureManager.setTorchMode(torchMode);
            captureManager.setMicrAnalysisMode(micrAnalysisEnabled);
        }
    }

    private void stopCapture() {
        if (captureManager != null) {
            captureManager.stopCapture();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        if (mCameraView != null) {
            // The torch is turned off before the view is disabled so it does not stay lit while
            // the activity is in the background.
            mCameraView.turnOnTorch(false);
            mCameraView.disableView();
        }
        if (captureManager != null) captureManager.onPause();
    }

    /**
     * Opens the default camera just to read its focus mode, accepting only "auto" or
     * "continuous-video", and releases it before returning.
     */
    private boolean hasCameraModes() {
        boolean ok;
        Camera camera = Camera.open();
        ok = (camera != null && (camera.getParameters().getFocusMode().equals("auto") || camera.getParameters().getFocusMode().equals("continuous-video")));
        if (camera != null) {
            camera.release();
        }
        return ok;
    }

    private void start() {
        if (captureManager != null) {
            captureManager.onResume();
        }
        // Forcing STATE_START first makes changeState take its start branch even when resuming
        // from another state, so the camera or review screen is set up again.
        state = State.STATE_START;
        changeState(imageForReview == null ? State.STATE_CAPTURE : State.STATE_REVIEW);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // An empty result array, which happens when the request is interrupted, counts as
                // a refusal.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted) {
                    // The focus-mode check runs only on this path, right after the user grants
                    // permission.
                    boolean hasCameraModes = hasCameraModes();
                    if (!hasCameraModes) {
                        Toast.makeText(this, "Device not supported: missing focus capability.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // Clearing the static flag keeps later onResume calls from asking again.
                        needsPermissionCheck = false;
                        start();
                    }
                } else {
                    Toast.makeText(this, "Enable camera permission and try again.", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume()");

        if (!mLibrariesLoaded) {
            Toast.makeText(this, "Check Capture not supported on this device.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // When a request is issued here, start is deferred to onRequestPermissionsResult because
        // the flag stays set.
        if (needsPermissionCheck) {
            int permissionCheck = PackageManager.PERMISSION_GRANTED;
            // a failing permission check is treated as PERMISSION_GRANTED
            try {
                permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            } catch (Exception e) {}
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
               needsPermissionCheck = false;
            }
        }

        // Runs on every resume once permission is known, restarting capture or review after a
        // pause.
        if (!needsPermissionCheck) {
            start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Capture is stopped before release so the manager is not running while its resources are
        // freed.
        stopCapture();
        release();
    }

    private void flipCapturedImage() {
        View viewOut = findViewById(R.id.imageReview);
        View viewIn = findViewById(R.id.backsideSample);

        // Scales the camera distance with screen density so the 3D flip looks the same on every
        // screen; at density 2.0 the distance is 16000.
        final float distance = 8000 * getApplicationContext().getResources().getDisplayMetrics().density;
        viewOut.setCameraDistance(distance);
        viewIn.setCameraDistance(distance);

        // When the in-animation ends the activity switches to the back face and restarts capture;
        // the posted state change only sets state, as changeState has no branch for leaving
        // STATE_END.
        mSetLeftIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentFace = CheckCaptureManager.DocumentFace.FACE_BACK;
                startCapture(true);
                changeStateFromNonUI(State.STATE_CAPTURE);
            }
        });

        mSetRightOut.setTarget(viewOut);
        mSetLeftIn.setTarget(viewIn);

        mSetRightOut.start();
        mSetLeftIn.start();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCameraViewStarted(int width, int height) {
        Log.i(TAG, "onCameraViewStarted: size=" + width + "x" + height);
        // The renderer and diagnostics work in scaled view coordinates, while the manager receives
        // the raw camera frame size.
        float scale = mCameraView.getScale();
        int scaledWidth = (int) (scale * width);
        int scaledHeight = (int) (scale * height);
        // Stored for onCameraFrame, which rotates every frame by this angle before analysis.
        mTotalRotation = mCameraView.getCameraDisplayOrientation(90);

        // The manager is created only on the first camera start, with the document kind read from
        // the intent, so restarts after a pause reuse it.
        if (captureManager == null) {
            ViewParent parent = mCameraView.getParent();
            CaptureViewRenderer renderer = new CaptureViewRenderer(parent, scaledWidth, scaledHeight);
            AndroidFileLocator fileLocator = new AndroidFileLocator(getAssets());
            captureManager = new CheckCaptureManager(fileLocator, renderer, mCameraView, width, height, documentKind);
            captureManager.setShutterSound(mShutterSound);
            // Applies the intent settings that startCapture could not apply while the manager was
            // missing.
            setupCaptureFromInputParameters();
            diagnosticsManager = new DiagnosticsManager(scaledWidth, scaledHeight);
        }

        // Starts detection only if the activity is already in capture, not when it opened on a
        // review image.
        if (state == State.STATE_CAPTURE) {
            captureManager.startCapture(true);
        }
    }

    @Override
    public void onCameraViewStopped() {
        if (captureManager != null) {
            stopCapture();
        }
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        long timestamp = System.currentTimeMillis();

        // Runs on the camera thread; the returned Mat is what the camera view displays, so the
        // rotated frame is both analysed and shown.
        Mat input = inputFrame.rgba();
        boolean findrect = false;
        if (state == State.STATE_CAPTURE && input.channels() == 4 && captureManager != null) {
            // Rotates about the frame centre with a scale of 1.0 into an output of the camera
            // frame size.
            if (mTotalRotation != 0) {
                Size size = mCameraView.getCameraFrameSize();
                Mat M = Imgproc.getRotationMatrix2D(new Point(size.width / 2, size.height / 2), mTotalRotation, 1.0);
                Mat rotated = new Mat();
                Imgproc.warpAffine(input, rotated, M, size);
                input = rotated;
            }
            // True means the manager found the document in this frame.
            findrect = captureManager.processFrame(input);
            if (showDiagnostics) diagnosticsManager.processFrame(input);
        }
        // Only the first hit moves to processing; later frames see STATE_PROCESSING and skip
        // detection once the posted change has run.
        if (findrect && state == State.STATE_CAPTURE) {
            changeStateFromNonUI(State.STATE_PROCESSING);
        }

        Log.d(TAG, "Total onCameraFrame processing time                     : " + (System.currentTimeMillis() - timestamp) + " msec");
        return input;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // state management
    private void changeStateFromNonUI(final State newState)
    {
        // Posting to the camera view's handler runs the change on the UI thread, which the view
        // updates inside changeState need.
        mCameraView.post(new Runnable() {
            @Override
            public void run() {
                changeState(newState);
            }
        });
    }

    private String currentFaceLabel() {
        return currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? "Back" : "Front";
    }

    /**
     * The outer switch is the current state and the inner one the request; pairs with no case
     * change nothing on screen but still overwrite state below.
     */
    private void changeState(State newState)
    {
        boolean done = false;
        switch (state)
        {
            case STATE_START: {
                switch (newState) {
                    // Also used after the failed-capture screen, so it hides that screen and any
                    // review left visible, and startCapture(true) clears the failure count.
                    case STATE_CAPTURE: {
                        numTakes = 1;
                        hideFailedCaptureView();
                        hideReviewView(); // if we are retrying from review view
                        startCapture(true);
                        break;
                    }

                    // Reached when the intent supplied a review image: the camera is hidden and
                    // the given image is reviewed with buttons.
                    case STATE_REVIEW: {
                        hideCaptureView();
                        showReviewView(true);
                        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_REVIEW, currentFaceLabel(), null);
                        break;
                    }

                    case STATE_CANCELLED: {
                        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), null);
                        done = true;
                        resultCode = RESULT_CANCELED;
                        break;
                    }
                }
                break;
            }

            case STATE_CAPTURE: {
                switch (newState) {
                    case STATE_CANCELLED: {
                        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), (long) numTakes);
                        done = true;
                        resultCode = RESULT_CANCELED;
                        break;
                    }

                    case STATE_PROCESSING: {
                        showPostProcessProgressBar(true);
                        postProcessInBackground();
                        break;
                    }
                }
                break;
            }

            case STATE_PROCESSING: {
                switch (newState) {
                    case STATE_START: {
                        // For example the third failure makes the count 3, which is below 8, so
                        // capture restarts without reset and the state becomes CAPTURE; the eighth
                        // failure stops capture and leaves the state at START behind the
                        // failed-capture screen.
                        if (++numFailedCaptures < kFailedCaptureThreshold) {
                            startCapture(false);
                            newState = State.STATE_CAPTURE;
                        } else {
                            stopCapture();
                            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_MAX_RETRY, getDeviceModel(), (long) numTakes);
                            hideCaptureView();
                            showFailedCaptureView();
                        }
                        break;
                    }
                    case STATE_REVIEW: {
                        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_REVIEW, currentFaceLabel(), (long) numTakes);
                        // The processed image is converted to a bitmap before showing review, so
                        // the review shows the new take.
                        saveCaptureMatToReviewImage();
                        hideCaptureView();
                        showReviewView(true);
                        break;
                    }
                    case STATE_CANCELLED: {
                        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), (long) numTakes);
                        done = true;
                        resultCode = RESULT_CANCELED;
                        break;
                    }
                    // Automatic acceptance: the processed image is shown without buttons and a
                    // MICR progress bar while STATE_END is posted to save it.
                    case STATE_SAVE: {
                        showMICRProgressBar(true);
                        saveCaptureMatToReviewImage();
                        showProcessedImageView();
                        // Posted rather than called so that state becomes STATE_SAVE first; the
                        // posted call then takes the SAVE to END branch.
                        changeStateFromNonUI(State.STATE_END);
                    }
                }
                break;
            }

            case STATE_REVIEW: {
                switch (newState) {
                    case STATE_CAPTURE: {
                        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_RETAKE, currentFaceLabel(), (long) numTakes);
                        ++numTakes;
                        hideReviewView();
                        startCapture(true);
                        if (captureManager != null) captureManager.resetForCapture();
                        break;
                    }

                    case STATE_CANCELLED: {
                        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), (long) numTakes);
                        done = true;
                        resultCode = RESULT_CANCELED;
                        break;
                    }

                    // Accepting from review posts STATE_END, which then saves the image through
                    // the SAVE branch.
                    case STATE_SAVE: {
                        showMICRProgressBar(true);
                        changeStateFromNonUI(State.STATE_END);
                    }
                }
                break;
            }

            case STATE_SAVE: {
                switch (newState) {
                    case STATE_CANCELLED: {
                        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), (long) numTakes);
                        done = true;
                        resultCode = RESULT_CANCELED;
                        break;
                    }
                    case STATE_END: {
                        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_USE, currentFaceLabel(), (long) numTakes);
                        // Writes the processed image for the current face to its fixed file before
                        // the activity finishes or moves on to the back.
                        saveCapturedImageForFace();
                        done = true;
                        break;
                    }
                }
                break;
            }
        }
        // Set before the done handling below, so a flip to the back face starts from STATE_END or
        // STATE_CANCELLED.
        state = newState;

        // done is set by every cancel and by the save at STATE_END.
        if (done) {
            stopCapture();
            // A finished front in two-sided mode leads to the back face instead of finishing, so
            // no result is set yet.
            if (twoSidedCapture && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT) {
                continueToBacksideCapture();
            } else {
                hideCaptureView();
                setActivityResult();
                finish();
            }
        }
    }

    private void postProcessInBackground() {
        // prevent multiple concurrent post processing threads
        if (isPostProcessing) return;
        // The flag is static and is cleared at the end of the thread whether processing succeeded
        // or failed.
        isPostProcessing = true;

        // Captured at start so a change to micrAnalysisEnabled during processing does not affect
        // this run.
        final boolean wantsMicrAnalysis = micrAnalysisEnabled;

        Thread postProcessThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // On success the MICR fields are refreshed for every take, set to empty values
                // when no analysis was wanted, before captureSucceeded reads them.
                if (postProcessImage()) {
                    if (captureManager != null && wantsMicrAnalysis &&
                            currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT) {
                        micrString = captureManager.getMicrString();
                        micrChecksum = captureManager.isMicrChecksumGood();
                        micrConfidence = captureManager.getMicrConfidence();
                    } else {
                        micrString = null;
                        micrChecksum = false;
                        micrConfidence = 0.0;
                    }
                    captureSucceeded();
                } else {
                    captureFailed();
                }
                // Cleared after captureSucceeded or captureFailed have posted their state change,
                // so a new run cannot start before the outcome is queued.
                isPostProcessing = false;
            }
        });
        postProcessThread.start();
    }

    /**
     * Called when the front is done in two-sided mode; the review layout stays visible because the
     * flip animates the review image.
     */
    private void continueToBacksideCapture() {
        // turn off review but don't remove it (need it for animation when done reviewing)
        findViewById(R.id.imageReviewControls).setVisibility(View.INVISIBLE);
        findViewById(R.id.frontQualityCheckView).setVisibility(View.INVISIBLE);
        findViewById(R.id.backQualityCheckView).setVisibility(View.INVISIBLE);
        flipCapturedImage();
    }

    private void captureFailed() {
        changeStateFromNonUI(State.STATE_START);
    }

    private void captureSucceeded() {
        boolean done = false;
        boolean review = false;
        boolean micrOnFront = false;
        boolean micrOnBack = false;
        // A back-face MICR string longer than four characters counts as found.
        boolean hasGoodMicrSize = micrString != null && micrString.length() > 4;
        micrOnFront = currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT && !micrChecksum && micrAnalysisEnabled;
        micrOnBack = currentFace == CheckCaptureManager.DocumentFace.FACE_BACK && hasGoodMicrSize;
        boolean preview = wantsPreview;
        captureManager.playShutterSound();

        // Decision table: for example a front with MICR enabled, a failed checksum and preview off
        // goes back to START for another take, but on the attempt after seven failures it goes to
        // review instead; a preview request with no MICR problem reviews; anything else saves.
        if (numFailedCaptures == kFailedCaptureThreshold-1) {
            // max retries reached, show preview (with retry)
            review = true;
        } else if (micrOnBack || micrOnFront && !preview) {
            // MICR found on the back, or front MICR not verified: capture again
            done = false;
        } else if (preview || micrOnFront || micrOnBack) {
            // preview requested: review only when the front MICR check passed
            if (preview && !micrOnFront && !micrOnBack) {
                // A front with a failed checksum and preview on also ends up here without review,
                // so it is retried like the case above.
                review = true;
            }
        } else {
            // No retry condition and no preview: accept the take and save it.
            done = true;
        }

        // START is the retry request: from PROCESSING it counts a failure and restarts capture.
        changeStateFromNonUI(review ? State.STATE_REVIEW : (done ? State.STATE_SAVE: State.STATE_START));
    }

    /**
     * True for single-sided capture or once the back face is being captured.
     */
    private boolean allCapturesFinished() {
        return !twoSidedCapture || currentFace == CheckCaptureManager.DocumentFace.FACE_BACK;
    }

    /**
     * Uses the processed Mat, which capturedBitmap releases, so a second save of the same take
     * would have no image.
     */
    private void saveCapturedImageForFace() {
        URI file = uriForFace(currentFace);
        Bitmap bitmap = capturedBitmap();
        writeBitmapToFile(bitmap, file.getPath());
    }

    private void setActivityResult() {
        Intent result = makeResult();
        setResult(resultCode, result);
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public void finish() {
        super.finish();
        Log.d(TAG, "finish()");
    }

    /**
     * Scales processed to the requested width while keeping its aspect ratio, then releases it and
     * returns an RGB_565 bitmap; returns null when there is no processed image.
     */
    private Bitmap capturedBitmap()
    {
        Bitmap bitmap;

        if (processed != null) {
            // For example a processed image of 600 columns by 270 rows gives a ratio of 0.45, so a
            // width of 840 is saved as 840 x 378.
            double ratio = processed.rows() / (double) processed.cols();
            finalSize.height = ratio * finalSize.width;

            Mat finalMat = new Mat();
            Imgproc.resize(processed, finalMat, finalSize);

            processed.release();
            processed = null;

            bitmap = Bitmap.createBitmap(finalMat.cols(), finalMat.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(finalMat, bitmap);
        } else {
            bitmap = null;
            Log.d(TAG, "capturedBitmap: processed is null");
        }
        return bitmap;
    }

    /**
     * Errors while opening or writing are printed and ignored, so the caller cannot tell whether
     * the file was written; the stream is closed in every case.
     */
    private void writeBitmapToFile(Bitmap bitmap, String filename) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(filename);

            // PNG is a lossless format, the compression factor (100) is ignored
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the current review ImageView size so the manager can size its output for display;
     * returns false when postProcess produced nothing.
     */
    private boolean postProcessImage() {
        final View reviewView = findViewById(R.id.imageReviewLayout);
        Size imageReviewViewSize = new Size(reviewView.getWidth(), reviewView.getHeight());
        Log.i(TAG, "imageReviewLayout view is " + (int) imageReviewViewSize.width + " x " + (int) imageReviewViewSize.height);

        final ImageView imageView = (ImageView)findViewById(R.id.imageReview);
        Size imageReviewSize = new Size(imageView.getWidth(), imageView.getHeight());
        Log.i(TAG, "imageReview view is " + (int) imageReviewSize.width + " x " + (int) imageReviewSize.height);

        // Runs on the post-processing thread and stores the result in the shared field that the UI
        // thread later converts.
        processed = captureManager.postProcess(imageReviewSize);
        return processed != null;
    }

    /**
     * Converts without releasing processed, so the same Mat can still be scaled and saved later.
     */
    private void saveCaptureMatToReviewImage() {
        if (processed != null) {
            Log.i(TAG, "processed image is " + processed.cols() + " x " + processed.rows());
            imageForReview = Bitmap.createBitmap(processed.cols(), processed.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(processed, imageForReview);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // button management
    @Override
    public void onClick(View v) {
        // Each button maps to a state request; retake and the failed-capture retry both request
        // CAPTURE, which changeState handles from REVIEW and from START.
        if (v.getId() == R.id.cancelReviewButton) {
            changeState(State.STATE_CANCELLED);
        } else if(v.getId() == R.id.retakeButton) {
            changeState(State.STATE_CAPTURE);
        } else if (v.getId() == R.id.useButton) {
            changeState(State.STATE_SAVE);
        } else if (v.getId() == R.id.previewButton) {
            ToggleButton btn = ((ToggleButton)v);
            wantsPreview = btn.isChecked();
        } else if(v.getId() == R.id.cancelCaptureButton) {
            changeState(State.STATE_CANCELLED);
        } else if(v.getId() == R.id.infoCaptureButton) {
            showSettingsView();
        } else if (v.getId() == R.id.settingsDoneButton) {
            closeSettingsView();
        } else if (v.getId() == R.id.failedCaptureDoneButton) {
            closeFailedCaptureView();
        } else if (v.getId() == R.id.failedCaptureRetryButton) {
            changeState(State.STATE_CAPTURE);
        }
    }

    /**
     * Built for cancels as well as saves, so a cancelled result also carries face and file URI
     * extras.
     */
    private Intent makeResult() {

        Intent intent = new Intent();

        // Face
        intent.putExtra(kResultFaceKey, currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? kBackFace : kFrontFace);

        // Two-sided results always name both files; single-sided results name only the current
        // face's file.
        if (twoSidedCapture) {
            intent.putExtra(kResultFrontImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_FRONT).toString());
            intent.putExtra(kResultBackImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_BACK).toString());
        } else {
            if (currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT) {
                intent.putExtra(kResultFrontImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_FRONT).toString());
            } else {
                intent.putExtra(kResultBackImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_BACK).toString());
            }
        }

        // Enabled MICR always puts the three extras, which are null, false and 0.0 when the last
        // take had no MICR reading.
        if (micrAnalysisEnabled) {
            intent.putExtra(kResultMicrKey, micrString);
            intent.putExtra(kResultMicrChecksumKey, micrChecksum);
            intent.putExtra(kResultMicrConfidenceKey, micrConfidence);
        }

        return intent;
    }

    /**
     * Each face has one fixed file name in the app's private files directory, so every save
     * overwrites the previous image for that face.
     */
    private URI uriForFace(CheckCaptureManager.DocumentFace face) {
        // Get the app directory.
        File file = new File(super.getFilesDir(), face.equals(CheckCaptureManager.DocumentFace.FACE_FRONT) ? "FrontFaceImage" : "BackFaceImage");
        return file.toURI();
    }

    /**
     * Moves the flipper to the settings page, sliding it in from the right while the capture page
     * leaves to the left.
     */
    private void showSettingsView() {
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        flipper.showNext();
    }

    private void closeSettingsView() {
        flipper.setInAnimation(inFromLeftAnimation());
        flipper.setOutAnimation(outToRightAnimation());
        flipper.showPrevious();
    }

    private void closeFailedCaptureView() {
        // Consider a failure an aborted capture intent silently.
        changeState(State.STATE_CANCELLED);
    }

    /**
     * Offsets are fractions of the parent width: +1.0 starts a full width to the right and 0.0
     * ends in place.
     */
    private Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(kPageSlideDuration);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private Animation outToLeftAnimation() {
        Animation outToLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outToLeft.setDuration(kPageSlideDuration);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        return outToLeft;
    }

    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(kPageSlideDuration);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation outToRightAnimation() {
        Animation outToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outToRight.setDuration(kPageSlideDuration);
        outToRight.setInterpolator(new AccelerateInterpolator());
        return outToRight;
    }


    /**
     * Each field is set to null before its object is released, so code running meanwhile sees the
     * resource as gone rather than half freed.
     */
    private void release() {
        if (released) return;
        Log.d(TAG, "release()");

        if (mCameraView != null) {
            mCameraView.disableView();
            CCJavaCameraView cameraView = mCameraView;
            mCameraView = null;
            cameraView.release();
        }

        if (processed != null) {
            Mat mat = processed;
            processed = null;
            mat.release();
        }

        if (imageForReview != null) {
            imageForReview.recycle();
            imageForReview = null;
        }

        if (captureManager != null) {
            CheckCaptureManager manager = captureManager;
            captureManager = null;
            manager.release();
        }

        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }
        // released is set before the view cleanup so a later finalize does not repeat the work.
        flipper = null;
        released = true;

        // The flipper is looked up again by id because the field was just cleared.
        unbindDrawables(findViewById(R.id.flipper));
        System.gc();
    }

    /**
     * Clears background drawable callbacks and removes children recursively; AdapterView
     * subclasses are skipped because they do not support removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Safety net for an instance that was never destroyed normally; release itself returns at once
     * if onDestroy already ran it.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "finalize() " + this);
        if (!released) release();
    }
}
