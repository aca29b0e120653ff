/*
 * Drives the check-capture activity end to end under Robolectric. Each test builds an intent
 * carrying the same colour, border and width extras and installs PhoneCamera's configured shadow
 * camera. It then pumps the main looper with PhoneCamera.runUntil until the screen finishes or a
 * view state appears, and checks the result code, the image file named in the result intent, or
 * the views. Helpers decode result files with OpenCV and compare channels to tell grey from
 * colour. Reflection resets two static flags before each test and reads the camera view's cached
 * bitmap to see the frame drawn.
 */
package com.lordevel.checkcapture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lordevel.checkcapture.core.CCJavaCameraView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The capture screen opened with the extras UftMdPlugin sends, on a phone whose camera sees the
 * sample scene of a check lying in the reticule. The screen is 1000 px wide, so the camera view is
 * scaled against the camera's 1280 x 720 frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h560dp-land-mdpi")
public class CheckCaptureActivityTest {
    /**
     * Wall-clock milliseconds handed to runUntil; the two-sided test waits twice this because it
     * needs two full captures.
     */
    private static final long TIMEOUT = 60000;

    /**
     * Stays null in a test that never builds CheckCaptureActivity, such as the overlay test, and
     * tearDown then skips it.
     */
    private ActivityController<CheckCaptureActivity> controller;
    private CheckCaptureActivity activity;

    @Before
    public void setUp() throws Exception {
        // Both are static, so an earlier test must not decide this one's path.
        setStatic("needsPermissionCheck", true);
        setStatic("isPostProcessing", false);
    }

    @After
    public void tearDown() {
        // Pausing, stopping and destroying releases the activity a test opened before the next
        // test builds another.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void autoCaptureWritesBlackAndWhitePngByDefault() {
        // A null colour extra leaves the choice to the activity; the asserts below require a pure
        // black-and-white result.
        open(intent(null, 0, 1200));

        assertTrue(PhoneCamera.runUntil(activity::isFinishing, TIMEOUT));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Mat png = resultImage(CheckCaptureActivity.kResultFrontImageFileURIKey);
        assertEquals(1200, png.cols());
        // Zero differing pixels between B and G and between G and R means every pixel is grey
        // within RGB 565 rounding.
        assertEquals(0, differingPixels(png, 0, 1) + differingPixels(png, 1, 2));
        // Only the edges that scaling to the requested width softens are neither black nor white.
        Mat gray = new Mat();
        Imgproc.cvtColor(png, gray, Imgproc.COLOR_BGR2GRAY);
        Mat between = new Mat();
        Core.inRange(gray, new Scalar(1), new Scalar(254), between);
        // png.total() counts pixels, not channel values, so at most a tenth of rows times cols may
        // be mid-grey.
        assertTrue(Core.countNonZero(between) < 0.1 * png.total());
    }

    @Test
    public void autoCaptureHonoursColorBorderAndWidth() {
        open(intent("COLOR", 10, 800));

        assertTrue(PhoneCamera.runUntil(activity::isFinishing, TIMEOUT));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Mat png = resultImage(CheckCaptureActivity.kResultFrontImageFileURIKey);
        assertEquals(800, png.cols());
        // The bank's name and the rules are printed in blue.
        assertTrue(differingPixels(png, 0, 2) > 100);
        // A tenth of the width is added each side in dark grey (40), where the check's paper is.
        for (double value : png.get(png.rows() / 2, 40)) {
            // Each of the three BGR values at column 40, mid-height, must be 40 within 2, so
            // column 40 has to fall inside the left border band.
            assertEquals(40, value, 2);
        }
    }

    @Test
    public void deniedPermissionToastsAndFinishes() {
        // With CAMERA denied, the activity has to request the permission rather than open the
        // camera; setup() runs create through resume.
        PhoneCamera.install(false);
        controller = Robolectric.buildActivity(CheckCaptureActivity.class, intent("BW", 0, 1200)).setup();
        activity = controller.get();

        // Robolectric records the request, and the test replays a denial for it as the system's
        // answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals("Enable camera permission and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewShowsReviewThenRetakeCapturesAgainAndUseSaves() {
        open(intent("BW", 0, 1200));
        // Pressing preview routes the finished capture to the review layout instead of returning
        // it, which reviewShown polls for.
        activity.findViewById(R.id.previewButton).performClick();

        assertTrue(PhoneCamera.runUntil(this::reviewShown, TIMEOUT));
        activity.findViewById(R.id.retakeButton).performClick();
        // Retake swaps the layouts at once, before the looper runs again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageReviewLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageCaptureLayout).getVisibility());

        // A second capture must reach review again, so retake really restarted capturing.
        assertTrue(PhoneCamera.runUntil(this::reviewShown, TIMEOUT));
        activity.findViewById(R.id.useButton).performClick();
        assertTrue(PhoneCamera.runUntil(activity::isFinishing, TIMEOUT));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1200, resultImage(CheckCaptureActivity.kResultFrontImageFileURIKey).cols());
    }

    @Test
    public void cancelDuringCaptureCancels() {
        open(intent("BW", 0, 1200));
        // Waiting for the camera to open makes the cancel land mid-capture rather than before the
        // camera starts.
        assertTrue(PhoneCamera.runUntil(() -> cameraView().getCamera() != null, TIMEOUT));

        activity.findViewById(R.id.cancelCaptureButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void twoSidedCaptureFlipsToTheBackAndReturnsBothFaces() {
        Intent intent = intent("BW", 0, 1200);
        intent.putExtra(CheckCaptureActivity.kTwoSidedCaptureKey, "ENABLED");
        open(intent);

        // Front and back each take a full capture cycle, so the wait is doubled.
        assertTrue(PhoneCamera.runUntil(activity::isFinishing, 2 * TIMEOUT));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1200, resultImage(CheckCaptureActivity.kResultFrontImageFileURIKey).cols());
        assertEquals(1200, resultImage(CheckCaptureActivity.kResultBackImageFileURIKey).cols());
    }

    @Test
    public void infoButtonShowsInfoPageAndDoneReturns() {
        open(intent("BW", 0, 1200));
        ViewFlipper flipper = activity.findViewById(R.id.flipper);

        activity.findViewById(R.id.infoCaptureButton).performClick();
        // Child 1 of the flipper is the info page; child 0 is the capture page.
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(CheckCaptureInfo.buildDate, text(R.id.buildDateViewValue));
        assertEquals(CheckCaptureInfo.clientVersion, text(R.id.clientVersionViewValue));
        assertEquals(CheckCaptureInfo.frameworkVersion, text(R.id.frameworkVersionViewValue));
        assertEquals(Build.MODEL, text(R.id.buildModelViewValue));

        activity.findViewById(R.id.settingsDoneButton).performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void bitmapPassedInOpensInReviewAndCancelCancels() {
        // A 300 x 150 grey bitmap, PNG-encoded, is passed as bytes; its size proves that the
        // review shows the decoded image unscaled.
        Bitmap bitmap = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = intent("BW", 0, 1200);
        intent.putExtra(CheckCaptureActivity.kReviewImageBitmapKey, png.toByteArray());
        open(intent);

        // No looper pumping is needed: review is already showing after setup, and the capture
        // layout is GONE rather than INVISIBLE.
        assertTrue(reviewShown());
        assertEquals(View.GONE, activity.findViewById(R.id.imageCaptureLayout).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageReview)).getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(150, shown.getHeight());

        activity.findViewById(R.id.cancelReviewButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void diagnosticsDrawSizeAndFpsOnTheFrameShown() throws Exception {
        Intent intent = intent("BW", 0, 1200);
        intent.putExtra(CheckCaptureActivity.kDebugModeKey, "DIAGNOSTICS");
        open(intent);
        // The diagnostics have the camera view's size: 1000 px wide, the frame's 1280 x 720 scaled.
        int width = cameraView().getWidth();
        // With a 1000 px view, 1000 / 1280 * 720 = 562.5 truncates to 562, giving the text "1000 x
        // 562".
        int height = (int) (width / 1280f * 720);
        // A 1280 x 720 mask gets the same text at (500 / 3 = 166, 562 * 0.4 = 224.8), so every lit
        // mask pixel must be white in the shown frame.
        Mat size = new Mat(720, 1280, CvType.CV_8UC1, new Scalar(0));
        Imgproc.putText(size, width + " x " + height, new Point(width / 2 / 3, height * 0.4),
                Imgproc.FONT_HERSHEY_COMPLEX, 1.0, new Scalar(255), 2);
        Mat scene;
        // The relative name resolves in CameraBridgeViewBase's package, where the scene the camera
        // shows is kept.
        try (InputStream in = CameraBridgeViewBase.class.getResourceAsStream("sample_scene.png")) {
            scene = Imgcodecs.imdecode(new MatOfByte(in.readAllBytes()), Imgcodecs.IMREAD_COLOR);
        }

        // The FPS line, just above half the height, is drawn over the scene.
        assertTrue(PhoneCamera.runUntil(() -> shownDiffers(scene, (int) (height * 0.5) - 5), TIMEOUT));
        // Disabling the view stops new frames, so the cached bitmap keeps still while it is read
        // pixel by pixel.
        cameraView().disableView();

        Bitmap shown = shownFrame();
        int sizeTextPixels = 0;
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 1280; x++) {
                if (size.get(y, x)[0] > 0) {
                    assertEquals("(" + x + ", " + y + ")", Color.WHITE, shown.getPixel(x, y));
                    sizeTextPixels++;
                }
            }
        }
        // The mask must have lit pixels, or the loop above would pass without checking anything.
        assertTrue(sizeTextPixels > 100);
    }

    @Test
    public void torchOnLightsTheCameraTorchWhileCapturing() {
        Intent intent = intent("BW", 0, 1200);
        // putExtra replaces the "OFF" that intent() stored under the same key.
        intent.putExtra("CheckCaptureTorchKey", "ON");
        open(intent);

        assertTrue(PhoneCamera.runUntil(() -> cameraView().getCamera() != null, TIMEOUT));
        assertEquals("torch", cameraView().getParameters().getFlashMode());
    }

    @Test
    public void overlayNeverShowsARecycledBitmapAndLateGuidanceOutlivesRelease() throws Exception {
        // A plain Activity hosts the layout, so the renderer is tested on its own views without
        // any capture running.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(R.layout.activity_check_capture);
        ImageView overlay = screen.findViewById(R.id.overlay);
        CaptureViewRenderer renderer = new CaptureViewRenderer(overlay.getParent(), 100, 50);
        renderer.createOverlays(true);
        // Idling runs the work the renderer posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // rebuilt overlays replace the one shown before it is recycled
        renderer.createOverlays(false);
        // Checked both before and after idling: the shown bitmap must never be one already
        // recycled, whether the swap runs at once or later on the main thread.
        assertFalse(shownBitmap(overlay).isRecycled());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shownBitmap(overlay).isRecycled());

        // a show still pending when the bitmaps are freed hides the overlay; the next overlay shows
        renderer.showContrastErrorOverlay();
        renderer.freeBitmapMemory();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        renderer.createOverlays(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(shownBitmap(overlay).isRecycled());

        // guidance asked for just before the screen releases the renderer
        renderer.showGuidanceIcon(1);
        // Spins for up to 5 s until the renderer has posted to the main looper, so release below
        // runs while a guidance show is still pending.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        renderer.release();
        // There is no assertion; running the pending show after release must simply not throw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shownBitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private void open(Intent intent) {
        // The camera and permission must be in place before the activity is built, since setup()
        // resumes it.
        PhoneCamera.install(true);
        controller = Robolectric.buildActivity(CheckCaptureActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The intent UftMdPlugin builds, with MICR analysis off. */
    private static Intent intent(String color, int border, int width) {
        // Extras are keyed by literal strings; tests change one afterwards with putExtra, which
        // replaces the value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckCaptureActivity.class);
        intent.putExtra("CheckCaptureImageFaceKey", "FrontFace");
        intent.putExtra("CheckCaptureImageColorKey", color);
        intent.putExtra("CheckCaptureTorchKey", "OFF");
        intent.putExtra("CheckCaptureDocumentKindKey", "CHECK");
        intent.putExtra("CheckCapturePercentBorderKey", border);
        intent.putExtra("CheckCaptureWidthKey", width);
        intent.putExtra("MicrAnalysisModeKey", "MicrAnalysisDisabled");
        return intent;
    }

    private boolean reviewShown() {
        // Both the review image layout and its controls must be visible, so a half-shown review
        // does not count.
        return activity.findViewById(R.id.imageReviewLayout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.imageReviewControls).getVisibility() == View.VISIBLE;
    }

    private Mat resultImage(String key) {
        // The result extra holds a file URI string, which is turned into a File through
        // java.net.URI.
        File file = new File(URI.create(shadowOf(activity).getResultIntent().getStringExtra(key)));
        // Checked first, because imread returns an empty Mat instead of failing on a missing file.
        assertTrue(file + " written", file.length() > 0);
        // imread loads 3-channel BGR by default, so channels 0, 1 and 2 are blue, green and red.
        return Imgcodecs.imread(file.getPath());
    }

    /** Pixels whose channels a and b differ by more than RGB 565's rounding. */
    private static int differingPixels(Mat image, int a, int b) {
        Mat diff = new Mat();
        Core.absdiff(channel(image, a), channel(image, b), diff);
        Mat over = new Mat();
        // Differences above 16 become 255 and the rest 0; for example, B = 100 and G = 110 is not
        // counted, while B = 100 and G = 117 is.
        Imgproc.threshold(diff, over, 16, 255, Imgproc.THRESH_BINARY);
        return Core.countNonZero(over);
    }

    private static Mat channel(Mat image, int channel) {
        Mat plane = new Mat();
        Core.extractChannel(image, plane, channel);
        return plane;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CCJavaCameraView cameraView() {
        return activity.findViewById(R.id.check_capture_activity_surface_view);
    }

    /** The last frame the camera stand-in showed. */
    private Bitmap shownFrame() {
        try {
            // CameraBridgeViewBase keeps the last drawn frame in this private field; it stays null
            // until the first frame is drawn.
            Field field = CameraBridgeViewBase.class.getDeclaredField("mCacheBitmap");
            field.setAccessible(true);
            return (Bitmap) field.get(cameraView());
        } catch (ReflectiveOperationException e) {
            // A reflective failure becomes a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Whether the frame shown differs from the plain scene along the left half of a row. */
    private boolean shownDiffers(Mat scene, int row) {
        Bitmap shown = shownFrame();
        if (shown == null) {
            // Returning false before any frame is drawn keeps runUntil polling.
            return false;
        }
        int differing = 0;
        // Only the red channel is compared (bgr[2] in the BGR scene) over x 0 to 639; a pixel
        // counts when it is more than 40 off, and more than 10 such pixels mean something was
        // drawn over the scene.
        for (int x = 0; x < 640; x++) {
            double[] bgr = scene.get(row, x);
            if (Math.abs(Color.red(shown.getPixel(x, row)) - bgr[2]) > 40) {
                differing++;
            }
        }
        return differing > 10;
    }

    private static void setStatic(String name, boolean value) throws Exception {
        // getDeclaredField finds only fields declared on CheckCaptureActivity itself, and
        // set(null, ...) works because the fields are static.
        Field field = CheckCaptureActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
