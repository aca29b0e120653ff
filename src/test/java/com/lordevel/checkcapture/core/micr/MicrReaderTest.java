package com.lordevel.checkcapture.core.micr;

import com.lordevel.checkcapture.core.AndroidFileLocator;
import com.lordevel.checkcapture.core.CheckCaptureManager;
import com.lordevel.checkcapture.core.Conditions;
import com.lordevel.checkcapture.core.Corner;
import com.lordevel.checkcapture.core.PostProcessor;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MicrReaderTest {
    private FileLocatorI locator;

    @Before
    public void setUp() {
        assertTrue(OpenCVLoader.initDebug());
        locator = new AndroidFileLocator(RuntimeEnvironment.getApplication().getAssets());
    }

    @Test
    public void readsMicrLineOfCheckThroughPostProcessor() {
        PostProcessor postProcessor = new PostProcessor(locator);
        postProcessor.setWantsMicrAnalysis(true);
        assertNotNull(process(postProcessor, check("T267084131T 5938201U 1764")));
        assertEquals("T267084131T5938201U1764", postProcessor.getMicrString());
        assertTrue(postProcessor.isMicrCheckSumGood());
        assertTrue(postProcessor.getMicrConfidence() > 0);

        // the next capture, its last routing digit changed
        assertNotNull(process(postProcessor, check("T267084137T 5938201U 1764")));
        assertEquals("T267084137T5938201U1764", postProcessor.getMicrString());
        assertFalse(postProcessor.isMicrCheckSumGood());

        PostProcessor micrOff = new PostProcessor(locator);
        assertNotNull(process(micrOff, check("T267084131T 5938201U 1764")));
        assertEquals("MICR Analysis Disabled", micrOff.getMicrString());
    }

    @Test
    public void routingChecksumWeighsTheNineDigitsAfterTransitBy371() {
        assertTrue(MicrReaderUtils.isRoutingChecksumOK(symbols("XT267084131T59")));
        // two digits swapped keep their plain sum but not the weighted one
        assertFalse(MicrReaderUtils.isRoutingChecksumOK(symbols("XT276084131T59")));
        assertFalse(MicrReaderUtils.isRoutingChecksumOK(symbols("T26708413")));
    }

    @Test
    public void classifiedSymbolsBecomeMicrString() {
        // classes 10 to 13 are 'A' to 'D' and junk is '?'; the reader translates them once
        Vector<MicrSymbol> symbols = MicrReaderUtils.translateSymbols(symbols("A12B3C4D?"));
        assertEquals("T12A3U4-X", new MicrReader(locator, "SYMBOLS", "TEMPLATES").stringOfSymbols(symbols));
    }

    @Test
    public void barsOfTransitSymbolMergeButDigitsStayApart() {
        // 266.7 px per inch: a 0, the transit symbol's bar and blocks, then a 1, at 0.125 in pitch
        Vector<Rect> boxes = new Vector<>(Arrays.asList(new Rect(5, 0, 24, 31), new Rect(38, 0, 7, 31),
                new Rect(52, 0, 10, 31), new Rect(76, 0, 14, 31)));
        assertEquals(Arrays.asList(new Rect(5, 0, 24, 31), new Rect(38, 0, 24, 31), new Rect(76, 0, 14, 31)),
                MicrReaderUtils.mergeHorizontalBoxes(boxes, 266.7f));
    }

    @Test
    public void boxesOffTheLineAreDroppedByTheirOwnNeighbours() {
        // specks of the wrong size, low on the check, come before a line of symbols centred on y=100
        Vector<Rect> boxes = new Vector<>();
        for (int i = 0; i < 4; i++) {
            boxes.add(new Rect(10 * i, 300, 2, 2));
        }
        for (int i = 0; i < 7; i++) {
            boxes.add(new Rect(100 + 20 * i, 85, 15, 30));
        }
        boxes.add(new Rect(240, 60, 15, 30));
        assertEquals(boxes.subList(4, 11),
                MicrReaderUtils.filterBoxes(boxes, new Size(10, 20), new Size(30, 40), 2));
    }

    @Test
    public void micrRoiIsBottomBandOfCheck() {
        // 6 x 2.75 in at 200 px per inch: from 0.125 in on the left to 0.25 in from the right, the bottom 0.75 in
        assertEquals(new Rect(25, 400, 1125, 150),
                MicrReaderUtils.extractMicrIplFromCheckImage(new Mat(550, 1200, CvType.CV_8UC1)));
    }

    private static Vector<MicrSymbol> symbols(String chars) {
        Vector<MicrSymbol> symbols = new Vector<>();
        for (int i = 0; i < chars.length(); i++) {
            symbols.add(new MicrSymbol(chars.charAt(i), new Rect(10 * i, 0, 8, 10), 1.0));
        }
        return symbols;
    }

    private static Mat process(PostProcessor postProcessor, Mat image) {
        int w = image.cols() - 1, h = image.rows() - 1;
        Corner[] corners = { new Corner(new Point(0, h)), new Corner(new Point(0, 0)),
                new Corner(new Point(w, 0)), new Corner(new Point(w, h)) };
        return postProcessor.processedImage(image, corners, new Size(1200, 0),
                CheckCaptureManager.OutputColor.COLOR_COLOR, 0, new Conditions());
    }

    /**
     * A 6 x 2.75 in check at 200 px per inch, its MICR line (T, A, U, - and digits; a space
     * leaves a place empty) set from the TEMPLATES at 0.125 in pitch, 0.246 in above the bottom
     * and ending 0.5 in from the right.
     */
    private Mat check(String micr) {
        double ppi = 200;
        Mat check = new Mat((int) (2.75 * ppi), (int) (6 * ppi), CvType.CV_8UC1, new Scalar(235));
        double scale = 0.117 * ppi / MicrUtils.loadIplImageFromStringFileName(locator, "TEMPLATES/0.png", 1024).rows();
        double pitch = 0.125 * ppi;
        double left = check.cols() - 0.5 * ppi - micr.length() * pitch;
        for (int i = 0; i < micr.length(); i++) {
            char c = micr.charAt(i);
            if (c == ' ')
                continue;
            int symbol = Character.isDigit(c) ? c - '0' : 10 + "TAU-".indexOf(c);
            Mat glyph = MicrUtils.loadIplImageFromStringFileName(locator, String.format("TEMPLATES/%X.png", symbol), 1024);
            Imgproc.resize(glyph, glyph, new Size(Math.round(glyph.cols() * scale), Math.round(glyph.rows() * scale)),
                    0, 0, Imgproc.INTER_AREA);
            Core.bitwise_not(glyph, glyph);
            Mat place = check.submat(new Rect((int) (left + i * pitch + (pitch - glyph.cols()) / 2),
                    (int) (check.rows() - 0.246 * ppi - glyph.rows() / 2.0), glyph.cols(), glyph.rows()));
            Core.min(place, glyph, place);
        }
        Mat rgb = new Mat();
        Imgproc.cvtColor(check, rgb, Imgproc.COLOR_GRAY2RGB);
        return rgb;
    }
}
