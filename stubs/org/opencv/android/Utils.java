/*
 * Stand-in for OpenCV's Android Utils (org.opencv.android.Utils): copies a Mat's pixels into a
 * Bitmap in Java, on top of the openpnp OpenCV of the build.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Copies an 8-bit RGBA, RGB or gray Mat into a Bitmap of the same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
            throw new IllegalArgumentException("Mat " + mat.size() + " does not match bitmap "
                    + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        Mat source = mat;
        if (mat.depth() != CvType.CV_8U) {
            source = new Mat();
            mat.convertTo(source, CvType.CV_8U);
        }
        int channels = source.channels();
        int width = source.cols();
        int height = source.rows();
        byte[] data = new byte[width * height * channels];
        (source.isContinuous() ? source : source.clone()).get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * channels;
            int r = data[p] & 0xff;
            int g = channels >= 3 ? data[p + 1] & 0xff : r;
            int b = channels >= 3 ? data[p + 2] & 0xff : r;
            int a = channels == 4 ? data[p + 3] & 0xff : 255;
            pixels[i] = Color.argb(a, r, g, b);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
