/*
 * Checks that FocusAnalyzer.maxLaplacianValue separates sharp printed text from a Gaussian-blurred
 * copy, using fixed thresholds, for RGBA, RGB and gray input alike. It also checks that the value
 * is exactly zero on a window of blank paper.
 */
package com.lordevel.checkcapture.core;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FocusAnalyzerTest {

    @BeforeClass
    public static void loadOpenCV() {
        assertTrue(OpenCVLoader.initDebug());
    }

    @Test
    public void maxLaplacianIsHighOnSharpPrintLowOnBlurredAndZeroOnBlankPaper() {
        // 200 rows x 300 columns, printed only left of column 250
        Mat sharp = new Mat(200, 300, CvType.CV_8UC4, new Scalar(220, 225, 230, 255));
        Imgproc.putText(sharp, "0512", new Point(20, 120), Imgproc.FONT_HERSHEY_SIMPLEX, 2.0,
                new Scalar(20, 30, 40, 255), 3);
        Mat blurred = new Mat();
        // A Size of (0, 0) lets OpenCV derive the kernel size from sigma 4.
        Imgproc.GaussianBlur(sharp, blurred, new Size(0, 0), 4);

        // -1 is this test's own marker for passing the RGBA Mat unconverted; convert handles it,
        // and it is not an OpenCV code.
        for (int code : new int[]{-1, Imgproc.COLOR_RGBA2RGB, Imgproc.COLOR_RGBA2GRAY}) {
            String kind = code == -1 ? "RGBA" : code == Imgproc.COLOR_RGBA2RGB ? "RGB" : "gray";
            double sharpValue = FocusAnalyzer.maxLaplacianValue(convert(sharp, code), 0, 200, 0, 300);
            double blurredValue = FocusAnalyzer.maxLaplacianValue(convert(blurred, code), 0, 200, 0, 300);
            assertTrue(kind + " sharp " + sharpValue, sharpValue >= 90.0);
            assertTrue(kind + " blurred " + blurredValue, blurredValue < 40.0);
            // The bounds 250 to 300 cover only the unprinted columns. Flat paper has no second
            // derivative, so anything above zero would mean the window reached the print.
            assertEquals(kind + " blank window", 0.0,
                    FocusAnalyzer.maxLaplacianValue(convert(sharp, code), 0, 200, 250, 300), 0.0);
        }
    }

    /**
     * For -1 the input Mat itself is returned, not a copy.
     */
    private static Mat convert(Mat rgba, int code) {
        if (code == -1) {
            return rgba;
        }
        Mat converted = new Mat();
        Imgproc.cvtColor(rgba, converted, code);
        return converted;
    }
}
