package com.lordevel.checkcapture.core.micr;

import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * One symbol of the MICR alphabet as a light glyph on a dark margin, matched against the inverted
 * MICR image and ORed into its mask. The files are folder/0.png to folder/D.png, cut tight around
 * the glyph, all at one scale.
 */
public class MicrTemplate {
    static final String TAG = "CheckCapture::MicrTemplate";
    private static final int NUM_SYMBOLS = 14;

    int width;
    int height;
    Mat mask;

    private MicrTemplate(Mat mask) {
        this.mask = mask;
        this.width = mask.width();
        this.height = mask.height();
    }

    /**
     * Reads the symbols, scaled so that a digit is height pixels tall, with a dark margin of
     * height/12 (at least 2 pixels); clearStray thresholds away the grey that scaling leaves. The
     * mask has the depth of type and one channel.
     */
    public static Vector<MicrTemplate> newAlphabet(FileLocatorI locator, String folder, int type, int height, boolean clearStray) {
        Vector<MicrTemplate> alphabet = new Vector<MicrTemplate>();
        double scale = 0;
        int margin = Math.max(2, height / 12);
        for (int i = 0; i < NUM_SYMBOLS; i++) {
            Mat glyph = MicrUtils.loadIplImageFromStringFileName(locator, String.format("%s/%X.png", folder, i), 1024);
            if (glyph.empty())
                continue;
            // symbol 0 is a digit and sets the scale of all
            if (scale == 0)
                scale = height / (double) glyph.height();
            Mat scaled = new Mat();
            Imgproc.resize(glyph, scaled, new Size(Math.max(1, Math.round(glyph.width() * scale)),
                    Math.max(1, Math.round(glyph.height() * scale))), 0, 0, Imgproc.INTER_AREA);
            Mat mask = new Mat();
            Core.copyMakeBorder(scaled, mask, margin, margin, margin, margin, Core.BORDER_CONSTANT, new Scalar(0));
            if (clearStray)
                Imgproc.threshold(mask, mask, 127, 255, Imgproc.THRESH_BINARY);
            mask.convertTo(mask, CvType.depth(type));
            alphabet.add(new MicrTemplate(mask));
        }
        return alphabet;
    }

    public static void showAlphabet(Vector<MicrTemplate> alphabet, int height) {
        CCLog.d(TAG, "Alphabet of " + alphabet.size() + " symbols at height " + height);
        for (int i = 0; i < alphabet.size(); i++) {
            MicrTemplate t = alphabet.get(i);
            CCLog.d(TAG, String.format("%X: %d x %d", i, t.width, t.height));
            MicrReaderUtils.saveImageToStorage(t.mask, String.format("aaTemplate_%d_%X", height, i));
        }
    }

    /**
     * The match of the template over roi of image, by an Imgproc.TM_* method; null when the
     * template does not fit in roi.
     */
    public static Mat createDifferenceImageForMicrTemplate(Mat image, MicrTemplate template, Rect roi, int method) {
        if (template.width > roi.width || template.height > roi.height)
            return null;
        Mat result = new Mat();
        Imgproc.matchTemplate(image.submat(roi), template.mask, result, method);
        return result;
    }
}
