package com.lordevel.checkcapture.core.micr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Image filters of the MICR reader. The gray images have dark ink on light paper; the filters
 * give 0/255 images.
 */
public class MicrUtils {
    static final String TAG = "CheckCapture::MicrUtils";

    /**
     * Decodes the file at path as a gray image; an empty Mat when it cannot be read.
     */
    public static Mat loadIplImageFromStringFileName(FileLocatorI locator, String path, int bufferSize) {
        try (InputStream in = locator.open(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(bufferSize);
            byte[] buffer = new byte[bufferSize];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return Imgcodecs.imdecode(new MatOfByte(bytes.toByteArray()), Imgcodecs.IMREAD_GRAYSCALE);
        } catch (IOException e) {
            CCLog.e(TAG, "Unable to read " + path + ": " + e);
            return new Mat();
        }
    }

    public static void smooth(Mat in, Mat out) {
        Imgproc.GaussianBlur(in, out, new Size(3, 3), 0);
    }

    /**
     * Ink and paper split at Otsu's threshold: ink 0, paper 255.
     */
    private static void binarize(Mat in, Mat out) {
        Imgproc.threshold(in, out, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
    }

    /**
     * Thresholds a gray image (or copies an image that is already 0/255); inverted gives light
     * glyphs on dark, for contours, else dark glyphs on light, for projections.
     */
    public static void filterForSegmentation(Mat in, Mat out, boolean threshold, boolean inverted) {
        if (threshold)
            binarize(in, out);
        else
            in.copyTo(out);
        if (inverted)
            Core.bitwise_not(out, out);
    }

    /**
     * Dark glyphs on light, as the sprites are; suffix names the image in the log.
     */
    public static void filterForClassification(Mat in, Mat out, boolean threshold, String suffix) {
        filterForSegmentation(in, out, threshold, false);
        CCLog.d(TAG, "Classification image" + suffix + ": " + out.width() + " x " + out.height());
    }

    /**
     * Light glyphs on dark, as the templates are.
     */
    public static void filterForInversion(Mat in, Mat out, boolean threshold) {
        filterForSegmentation(in, out, threshold, true);
    }

    /**
     * Cuts the ink out of a glyph image and scales it to width x height, centred with its aspect
     * ratio kept when keepAspect; null when there is no ink.
     */
    public static Mat preprocessing(Mat in, int width, int height, boolean keepAspect) {
        Rect box = boundingBoxOfRoi(in, new Rect(0, 0, in.width(), in.height()));
        if (box.width == 0 || box.height == 0)
            return null;
        Mat glyph = in.submat(box);
        if (keepAspect) {
            int side = Math.max(box.width, box.height);
            Mat square = new Mat(side, side, in.type(), new Scalar(255));
            glyph.copyTo(square.submat(new Rect((side - box.width) / 2, (side - box.height) / 2, box.width, box.height)));
            glyph = square;
        }
        Mat out = new Mat();
        Imgproc.resize(glyph, out, new Size(width, height), 0, 0, Imgproc.INTER_AREA);
        return out;
    }

    /**
     * The box of the dark pixels in roi, relative to roi; empty when there are none.
     */
    public static Rect boundingBoxOfRoi(Mat image, Rect roi) {
        Mat ink = new Mat();
        Imgproc.threshold(image.submat(roi), ink, 127, 255, Imgproc.THRESH_BINARY_INV);
        Mat points = new Mat();
        Core.findNonZero(ink, points);
        if (points.empty())
            return new Rect(0, 0, 0, 0);
        return Imgproc.boundingRect(points);
    }

    public static Rect unionRects(Rect a, Rect b) {
        int x = Math.min(a.x, b.x);
        int y = Math.min(a.y, b.y);
        int x2 = Math.max(a.x + a.width, b.x + b.width);
        int y2 = Math.max(a.y + a.height, b.y + b.height);
        return new Rect(x, y, x2 - x, y2 - y);
    }

    public static boolean overlapsInX(Rect a, Rect b) {
        return a.x < b.x + b.width && b.x < a.x + a.width;
    }
}
