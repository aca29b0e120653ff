/*
 * Bridges the Flutter method channel "uft_md" to a native check-capture screen and returns the
 * captured image to Dart. A "capture" call forces landscape, copies the Dart arguments into an
 * Intent and starts the capture activity for a result. The answer comes back later through
 * onActivityResult, not through the call's own result, which succeeds as soon as the activity
 * starts. The two paths share backToOrientation and useJpeg, so the result handler relies on the
 * values set by the most recent capture. Outcomes reach Dart as an onCheckImageCaptured call with
 * a map of image and MICR fields, or as onCheckImageFailed with no arguments.
 */
package com.lordevel.plugin.md.uftmd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.Surface;
import android.view.WindowManager;

import com.lordevel.checkcapture.CheckCaptureActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opencv.android.OpenCVLoader;

public class UftMdPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * Request code that marks results belonging to this plugin; onActivityResult ignores every
     * other code.
     */
    private static final int CAPTURE_CHECK_FACE = 42;
    private static final String MICR_CHECKSUM_KEY = "micrChecksum";
    private static final String MICR_STRING_KEY = "micrString";
    private static final String MICR_CONFIDENCE_KEY = "micrConfidence";
    private static final String MICR_SYMBOLS_KEY = "micrSymbols";
    private static final String IMAGE_DATA_KEY = "imageData";


    final String TAG = "CDVIPCheckCapture";
    final MethodChannel channel;
    final Activity context;

    /**
     * Orientation to restore once the capture returns, or -1 when nothing should be restored;
     * capture sets it and onActivityResult clears it.
     */
    int backToOrientation = -1;
    /**
     * Set by the latest capture call and read when its result arrives to pick the image encoding.
     */
    boolean useJpeg;

    /**
     * One instance serves as both the call handler and the activity-result listener, so results of
     * the activity it starts come back to the same object and its state.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "uft_md");

        UftMdPlugin plugin = new UftMdPlugin(channel, registrar.activity());
        channel.setMethodCallHandler(plugin);
        registrar.addActivityResultListener(plugin);
    }

    private UftMdPlugin(MethodChannel channel, Activity context) {
        this.channel = channel;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("capture")) {
            try {
                capture(call);
                // Success here only means the capture screen was launched; the image arrives later
                // as a channel callback.
                result.success(null);
            } catch (IllegalArgumentException e) {
                result.error("Exception", "Illegal Argument Exception", null);
            }
        } else if (call.method.equals("isSupported")) {
            // Reports whether OpenCVLoader.initDebug can load OpenCV in this process.
            result.success(Boolean.valueOf(OpenCVLoader.initDebug()));
        } else {
            result.notImplemented();
        }
    }

    private void capture(MethodCall call) {
        WindowManager mWinMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Rotation 0 or 180 is treated as portrait, so portrait is remembered for restoring; at 90
        // or 270 nothing is restored. In both cases landscape is requested, and any other value
        // changes neither.
        switch (mWinMgr.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                backToOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                backToOrientation = -1;
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

        // A missing or non-Boolean argument reads as false; performMicr below works the same way.
        useJpeg = Boolean.TRUE.equals(call.argument("useJpeg"));

        String documentFace = call.argument("documentFace");
        String torchMode = call.argument("torchMode");
        // Unboxing requires borderPercent and documentWidth to be present integers; a missing one
        // throws NullPointerException, not IllegalArgumentException.
        int borderPercent = (Integer) call.argument("borderPercent");
        String outputColor = call.argument("outputColor");
        boolean performMicr = Boolean.TRUE.equals(call.argument("performMicr"));
        int documentWidth = (Integer) call.argument("documentWidth");

        Intent intent = new Intent(this.context, CheckCaptureActivity.class);
        // Only an exact match of the back-face value selects the back face; null or any other
        // string asks for the front.
        intent.putExtra(CheckCaptureActivity.kResultFaceKey, CheckCaptureActivity.kBackFace.equals(documentFace) ? CheckCaptureActivity.kBackFace : CheckCaptureActivity.kFrontFace);
        intent.putExtra(CheckCaptureActivity.kResultImageColor, outputColor);
        intent.putExtra(CheckCaptureActivity.kTorchKey, torchMode);
        intent.putExtra(CheckCaptureActivity.kDocumentKindKey, CheckCaptureActivity.kDocumentKindCheck);
        intent.putExtra(CheckCaptureActivity.kResultPercentBorder, borderPercent);
        intent.putExtra(CheckCaptureActivity.kDocumentSizeWidth, documentWidth);
        intent.putExtra(CheckCaptureActivity.kMicrAnalysisModeKey, performMicr ? CheckCaptureActivity.kMicrAnalysisEnabled : CheckCaptureActivity.kMicrAnalysisDisabled);

        this.context.startActivityForResult(intent, CAPTURE_CHECK_FACE);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_CHECK_FACE) {
            // The saved orientation is used once, then cleared, whether the capture succeeded or not.
            if (backToOrientation != -1) {
                this.context.setRequestedOrientation(backToOrientation);
            }
            backToOrientation = -1;

            if (resultCode == Activity.RESULT_OK) {
                String checkFace = data.getStringExtra(CheckCaptureActivity.kResultFaceKey);
                data.getDoubleExtra(CheckCaptureActivity.kResultMicrConfidenceKey, 0.0d);

                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;

                try {
                    // If the face extra is null, equalsIgnoreCase throws inside this try, the
                    // exception is printed and bitmap stays null, which leads to the failure
                    // callback below.
                    if (checkFace.equalsIgnoreCase(CheckCaptureActivity.kFrontFace)) {
                        // The extra holds a URI string, and only its path part is passed to
                        // decodeFile.
                        URI fileUri = new URI(data.getStringExtra(CheckCaptureActivity.kResultFrontImageFileURIKey));
                        bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    //get the back check file
                    if (checkFace.equalsIgnoreCase(CheckCaptureActivity.kBackFace)) {
                        URI fileUri = new URI(data.getStringExtra(CheckCaptureActivity.kResultBackImageFileURIKey));
                        bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Bitmap is null when the face matches neither value, the URI is malformed, or the
                // file cannot be decoded.
                if (bitmap == null) {
                    channel.invokeMethod("onCheckImageFailed", null);
                    return true;
                }


                String imageType = "image/png";
                if (useJpeg) {
                    imageType = "image/jpeg";
                }

                String state = null;

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                if (useJpeg) {
                    // Quality 95 applies to JPEG; PNG is lossless and ignores the quality value.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, bos);
                }

                byte[] b = bos.toByteArray();
                // NO_WRAP keeps the Base64 on one line so it forms a single data URI, for example
                // "data:image/jpeg;base64,<encoded bytes>" when useJpeg is true.
                String encoded = Base64.encodeToString(b, Base64.NO_WRAP);
                state = String.format("data:%s;base64,%s", imageType, encoded);

                String micrString = data.getStringExtra(CheckCaptureActivity.kResultMicrKey);
                // Defaults to false when the activity sent no checksum extra.
                boolean micrChecksum = data.getBooleanExtra(CheckCaptureActivity.kResultMicrChecksumKey, false);

                if (state != null) {
                    Map<String, Object> value = new LinkedHashMap<>();
                    value.put(IMAGE_DATA_KEY, state);
                    value.put(MICR_STRING_KEY, micrString);
                    value.put(MICR_CHECKSUM_KEY, micrChecksum);
                    // Confidence is always sent as 0.0 and symbols as null; only the image, MICR
                    // string and checksum come from the capture result.
                    value.put(MICR_CONFIDENCE_KEY, 0.0d);
                    value.put(MICR_SYMBOLS_KEY, null);

                    channel.invokeMethod("onCheckImageCaptured", value);
                    return true;
                } else {
                    channel.invokeMethod("onCheckImageFailed", null);
                    return true;
                }
            } else {
                // A cancelled or failed capture is reported as a failure, and handled here.
                channel.invokeMethod("onCheckImageFailed", null);
                return true;
            }
        } else {
            // Returning false lets other registered listeners handle results for other request
            // codes.
            return false;
        }
    }
}
