/*
 * Feeds LockAnalyzer four hand-placed corners per case and records the first argument of each Lock
 * event through a proxy. Each case expects exactly one Lock event with the tabled code, and the
 * matching status left in Conditions.
 */
package com.lordevel.checkcapture.core;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * LockAnalyzer's lock on a 1280 x 720 frame from corners in the order ContourAnalyzer stores them:
 * bottom-left, top-left, top-right, bottom-right.
 */
@RunWith(RobolectricTestRunner.class)
public class LockAnalyzerTest {

    @BeforeClass
    public static void loadOpenCV() {
        assertTrue(OpenCVLoader.initDebug());
    }

    @Test
    public void theLockFollowsTheCornersAgainstTheReticule() {
        // Each row holds the expected status, the expected Lock argument, then x, y for the four
        // corners. The locked row is the reticule itself. The too-far row is a small 480 x 220
        // box. The tilted rows make the top edge narrower (back) or wider, out to the frame edges
        // 0 and 1279 (forward), than the bottom edge.
        Object[][] cases = {
                {LockAnalyzer.LockStatus.LOCK_LOCKED, 4, 76.8, 612, 115.2, 108, 1164.8, 108, 1203.2, 612},
                {LockAnalyzer.LockStatus.LOCK_TOO_FAR, 0, 400, 470, 400, 250, 880, 250, 880, 470},
                {LockAnalyzer.LockStatus.LOCK_TILTED_BACK, 2, 76.8, 612, 276.8, 108, 1003.2, 108, 1203.2, 612},
                {LockAnalyzer.LockStatus.LOCK_TILTED_FORWARD, 2, 76.8, 612, 0, 108, 1279, 108, 1203.2, 612},
        };
        // Set once on the class before the loop, so every case is judged as a check.
        CaptureViewHelper.setDocumentKind(CheckCaptureManager.DocumentKind.DOC_CHECK);
        for (Object[] c : cases) {
            Conditions conditions = new Conditions();
            Corner[] corners = new Corner[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new Corner(new Point(((Number) c[2 + 2 * i]).doubleValue(),
                        ((Number) c[3 + 2 * i]).doubleValue()));
            }
            conditions.setCorners(corners);
            List<Integer> locks = new ArrayList<>();
            CaptureEventsI events = (CaptureEventsI) Proxy.newProxyInstance(CaptureEventsI.class.getClassLoader(),
                    new Class<?>[]{CaptureEventsI.class}, (p, m, a) -> {
                        if (m.getName().equals("Lock")) {
                            locks.add((Integer) a[0]);
                        }
                        return null;
                    });

            // The Mat's pixels are never set, and the same Mat serves as both input and output.
            Mat frame = new Mat(720, 1280, CvType.CV_8UC4);
            new LockAnalyzer().analyze(frame, frame, conditions, events);

            // List.of with the tabled Integer requires exactly one Lock event per analyze call,
            // carrying that code. The status name labels a failure.
            assertEquals(c[0].toString(), List.of(c[1]), locks);
            assertEquals(c[0], conditions.getLockStatus());
        }
    }
}
