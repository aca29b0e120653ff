package com.lordevel.checkcapture.core.micr;

import org.opencv.core.Rect;

/**
 * A classified MICR symbol and its box in the image.
 */
public class MicrSymbol extends Rect {
    public char symbol;
    public double correlation;

    public MicrSymbol(char symbol, Rect box, double correlation) {
        super(box.x, box.y, box.width, box.height);
        this.symbol = symbol;
        this.correlation = correlation;
    }

    public Rect box() {
        return new Rect(x, y, width, height);
    }
}
