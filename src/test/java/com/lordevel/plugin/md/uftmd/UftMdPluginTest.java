/*
 * Drives the Flutter plugin through DartSide, which calls plugin methods by name, keeps every
 * MethodCall the plugin sends back in received, and exposes the host activity. The tests cover the
 * answers to isSupported and an unknown method, and how capture arguments become
 * CheckCaptureActivity extras and an orientation lock. They also cover a full capture reaching
 * Dart as a PNG data URI with its MICR, and how activity results are turned into success, failure
 * or nothing.
 */
package com.lordevel.plugin.md.uftmd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.brariria.main.DartSide;
import com.lordevel.checkcapture.CheckCaptureActivity;
import com.lordevel.checkcapture.PhoneCamera;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UftMdPluginTest {
    /** The MICR line of the camera stand-in's sample scene */
    private static final String SAMPLE_SCENE_MICR = "T314159265T4820917365U0512";

    /**
     * A new DartSide is made before each test, so received starts empty.
     */
    private DartSide dart;

    @Before
    public void startApp() {
        dart = new DartSide();
    }

    private static Map<String, Object> captureArguments(String face, boolean performMicr, boolean useJpeg) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("documentFace", face);
        arguments.put("outputColor", "GRAY");
        arguments.put("torchMode", "OFF");
        arguments.put("borderPercent", 5);
        arguments.put("documentWidth", 1000);
        arguments.put("performMicr", performMicr);
        arguments.put("useJpeg", useJpeg);
        return arguments;
    }

    private MethodCall lastReceived() {
        // The most recent call the plugin made to Dart. It throws if none was made.
        return dart.received.get(dart.received.size() - 1);
    }

    @Test
    public void startRegistersThePluginWhichAnswersIsSupportedAndNotImplemented() {
        assertEquals(Boolean.TRUE, dart.call("isSupported", null));
        // A method the plugin does not handle, such as scan, is answered as not implemented.
        assertEquals("notImplemented", dart.call("scan", null));
    }

    @Test
    public void captureLocksLandscapeAndOpensTheCaptureScreenWithMappedExtras() {
        // capture answers null at once. The image reaches Dart later, as its own
        // onCheckImageCaptured call.
        assertNull(dart.call("capture", captureArguments("BackFace", false, false)));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, dart.activity.getRequestedOrientation());
        ShadowActivity.IntentForResult started = shadowOf(dart.activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(CheckCaptureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("BackFace", intent.getStringExtra("CheckCaptureImageFaceKey"));
        assertEquals("GRAY", intent.getStringExtra("CheckCaptureImageColorKey"));
        assertEquals("OFF", intent.getStringExtra("CheckCaptureTorchKey"));
        // CHECK is sent although no argument names a document kind.
        assertEquals("CHECK", intent.getStringExtra("CheckCaptureDocumentKindKey"));
        assertEquals(5, intent.getIntExtra("CheckCapturePercentBorderKey", -1));
        assertEquals(1000, intent.getIntExtra("CheckCaptureWidthKey", -1));
        assertEquals("MicrAnalysisDisabled", intent.getStringExtra("MicrAnalysisModeKey"));

        // A null face falls back to FrontFace, and performMicr true turns MICR analysis on.
        dart.call("capture", captureArguments(null, true, false));
        intent = shadowOf(dart.activity).getNextStartedActivityForResult().intent;
        assertEquals("FrontFace", intent.getStringExtra("CheckCaptureImageFaceKey"));
        assertEquals("MicrAnalysisEnabled", intent.getStringExtra("MicrAnalysisModeKey"));
    }

    @Test
    public void capturedCheckReachesDartAsDataUriWithItsMicr() {
        PhoneCamera.install(true);
        dart.call("capture", captureArguments("FrontFace", true, false));
        // PhoneCamera.install(true) runs before the capture, and runCapture is given 120000 as its
        // limit.
        dart.runCapture(120000);

        MethodCall captured = lastReceived();
        assertEquals("onCheckImageCaptured", captured.method);
        String imageData = captured.argument("imageData");
        assertTrue(imageData.startsWith("data:image/png;base64,"));
        // The text after the first comma is Base64 PNG data. Its size must match the image saved
        // as FrontFaceImage and the documentWidth of 1000.
        byte[] png = Base64.decode(imageData.substring(imageData.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        Bitmap saved = BitmapFactory.decodeFile(new File(dart.activity.getFilesDir(), "FrontFaceImage").getPath());
        assertEquals(saved.getWidth(), image.getWidth());
        assertEquals(saved.getHeight(), image.getHeight());
        assertEquals(1000, image.getWidth());
        assertEquals(SAMPLE_SCENE_MICR, captured.argument("micrString"));
        assertEquals(Boolean.TRUE, captured.argument("micrChecksum"));
    }

    @Test
    public void jpegIsSentAsJpegCancelAsFailureAndOtherResultsNotAtAll() throws Exception {
        dart.call("capture", captureArguments("BackFace", false, true));
        Intent request = shadowOf(dart.activity).getNextStartedActivityForResult().intent;
        File back = new File(dart.activity.getFilesDir(), "BackFaceImage");
        // The result is built by hand: a 40 x 20 PNG is written where the back image is expected,
        // and its file URI is returned with RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(back)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent result = new Intent()
                .putExtra("CheckCaptureImageFaceKey", "BackFace")
                .putExtra("CheckCaptureBackImageFileURIKey", back.toURI().toString());
        shadowOf(dart.activity).receiveResult(request, Activity.RESULT_OK, result);

        MethodCall captured = lastReceived();
        assertEquals("onCheckImageCaptured", captured.method);
        String imageData = captured.argument("imageData");
        assertTrue(imageData.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(imageData.substring(imageData.indexOf(',') + 1), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG on disk was re-encoded because
        // useJpeg was true.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));

        dart.call("capture", captureArguments("FrontFace", false, false));
        request = shadowOf(dart.activity).getNextStartedActivityForResult().intent;
        shadowOf(dart.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancelled capture reaches Dart as a failure.
        assertEquals("onCheckImageFailed", lastReceived().method);
        // the app was in portrait when the capture started
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dart.activity.getRequestedOrientation());

        int calls = dart.received.size();
        // Request code 7 and an ACTION_PICK intent make a result that is not a capture. Its
        // cancellation must add no call to received.
        dart.activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
        request = shadowOf(dart.activity).getNextStartedActivityForResult().intent;
        shadowOf(dart.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(calls, dart.received.size());
    }
}
