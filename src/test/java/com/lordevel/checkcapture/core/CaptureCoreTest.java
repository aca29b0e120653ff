package com.lordevel.checkcapture.core;

import android.content.Context;

import com.lordevel.checkcapture.PhoneCamera;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Capture sessions started as CheckCaptureActivity starts them, each fed one frame over and over,
 * side by side so the hold-offs are waited out once.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureCoreTest {

    @BeforeClass
    public static void loadOpenCV() {
        assertTrue(OpenCVLoader.initDebug());
    }

    @Test
    public void aSharpCheckInTheReticuleIsCapturedABlurredOneABlankFrameAndTheCannyStageAreNot() throws Exception {
        PhoneCamera.install(true);
        Mat check = sampleScene();
        Mat blurredCheck = new Mat();
        Imgproc.GaussianBlur(check, blurredCheck, new Size(0, 0), 4);
        Mat grey = new Mat(720, 1280, CvType.CV_8UC4, new Scalar(128, 128, 128, 255));

        Session sharp = new Session(check, Conditions.DebugStage.DBG_STAGE_NONE);
        Session blurred = new Session(blurredCheck, Conditions.DebugStage.DBG_STAGE_NONE);
        Session blank = new Session(grey, Conditions.DebugStage.DBG_STAGE_NONE);
        Session canny = new Session(check, Conditions.DebugStage.DBG_STAGE_CANNY);
        try {
            run(sharp, blurred, blank, canny);
        } finally {
            // as the activity does; a manager left to its finalizer releases Mats that may be gone
            for (Session session : new Session[]{sharp, blurred, blank, canny}) {
                session.manager.release();
            }
        }
    }

    private static void run(Session sharp, Session blurred, Session blank, Session canny) {
        long start = System.currentTimeMillis();
        long capturedAfter = -1;
        long elapsed;
        // on for a second after the capture, time enough for the others to get to 7 if they could
        while ((elapsed = System.currentTimeMillis() - start) < 15000
                && (capturedAfter < 0 || elapsed < capturedAfter + 1000)) {
            for (Session session : new Session[]{sharp, blurred, blank, canny}) {
                session.step();
            }
            if (sharp.captured && capturedAfter < 0) {
                capturedAfter = System.currentTimeMillis() - start;
            }
        }

        assertTrue("not captured", sharp.captured);
        assertEquals(7, sharp.level());
        // the focus settle time, then the lock hold-off, 2 s each
        assertTrue("captured after " + capturedAfter + " ms", capturedAfter >= 4000 && capturedAfter < 10000);

        assertEquals(6, blurred.level());
        assertFalse(blurred.captured);

        assertEquals(1, blank.level());
        assertEquals("Improve Contrast icon", 2, blank.lastIcon);

        assertEquals(7, canny.level());
        assertFalse(canny.captured);
        // the edge image replaced the frame: blank paper is black, the left side of the amount box white
        assertEquals(0.0, canny.shown.get(200, 640)[0], 0.0);
        double boxEdge = 0.0;
        for (int x = 960; x < 990; x++) {
            boxEdge = Math.max(boxEdge, canny.shown.get(306, x)[0]);
        }
        assertEquals(255.0, boxEdge, 0.0);
    }

    private static Mat sampleScene() throws Exception {
        try (InputStream in = CaptureCoreTest.class.getResourceAsStream("/org/opencv/android/sample_scene.png")) {
            Mat bgr = Imgcodecs.imdecode(new MatOfByte(in.readAllBytes()), Imgcodecs.IMREAD_COLOR);
            Mat rgba = new Mat();
            Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
            return rgba;
        }
    }

    /** One CheckCaptureManager on its own camera view, recording the guidance icons it shows */
    private static class Session implements CaptureViewRendererI {
        final Mat scene;
        final CheckCaptureManager manager;
        final Conditions conditions;
        int lastIcon = -1;
        Mat shown;
        boolean captured;

        Session(Mat scene, Conditions.DebugStage stage) throws Exception {
            this.scene = scene;
            Context context = RuntimeEnvironment.getApplication();
            CCJavaCameraView cameraView = new CCJavaCameraView(context, null);
            // the camera is open while frames come; a capture cancels its autofocus
            cameraView.initializeCamera(1280, 720);
            manager = new CheckCaptureManager(new AndroidFileLocator(context.getAssets()), this, cameraView,
                    1280, 720, CheckCaptureManager.DocumentKind.DOC_CHECK);
            Field field = CheckCaptureManager.class.getDeclaredField("conditions");
            field.setAccessible(true);
            conditions = (Conditions) field.get(manager);
            manager.setDebugStage(stage);
            manager.startCapture(true);
        }

        void step() {
            shown = scene.clone();
            captured |= manager.processFrame(shown);
        }

        int level() {
            return conditions.getLevel();
        }

        @Override
        public void createOverlays(boolean requireTilt) {
        }

        @Override
        public void showGuidanceIcon(int iconType) {
            lastIcon = iconType;
        }

        @Override
        public void release() {
        }
    }
}
