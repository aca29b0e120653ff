/*
 * Draws the frame size and a smoothed frame rate onto each camera frame. Each processFrame call
 * first updates the rate from the wall-clock gap since the previous call, then draws both strings
 * as outlined text at 40% and 50% of the height. The width and height shown are the ones given to
 * the constructor, not read from the frame.
 */
package com.lordevel.checkcapture;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class DiagnosticsManager
{
  private int width = 0;
  private int height = 0;
  private long lastTime = 0L;
  private double fps = 1.0D;

  private final Scalar foregroundColor = new Scalar(255.0D, 255.0D, 255.0D, 255.0D);
  private final Scalar backgroundColor = new Scalar(0.0D, 0.0D, 0.0D, 255.0D);

  public DiagnosticsManager(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public void processFrame(Mat mat) {
    calcFPS();

    String sizeText = String.format("%d x %d", this.width, this.height);
    String fpsText = String.format("%.1f FPS", this.fps);
    drawCentered(mat, sizeText, 0.4D);
    drawCentered(mat, fpsText, 0.5D);
  }

  // Smoothed frame rate: moving average weighted 0.8 old / 0.2 new
  private void calcFPS()
  {
    long now = System.currentTimeMillis();
    // One millisecond is added so two calls in the same millisecond give a gap of 1 rather than a
    // division by zero. A 33 ms gap gives d = 34 and a sample of about 29.4 FPS. The first call
    // measures from time 0, so its sample is near zero.
    double d = now - this.lastTime + 1L;
    this.fps = (this.fps * 0.8D + 1.0D / d * 1000.0D * 0.2D);
    this.lastTime = now;
  }

  private void drawCentered(Mat mat, String text, double verticalPosition)
  {
    int halfWidth = this.width / 2;
    double y = this.height * verticalPosition;
    // Integer division places the text a sixth of the width from the left; width 1280 gives
    // halfWidth 640 and x = 213.
    double x = halfWidth / 3;

    // Two black copies offset 2 pixels diagonally are drawn first, so the white text drawn last at
    // (x, y) has a dark edge on any background.
    Point point = new Point(x + 2.0D, y + 2.0D);
    Imgproc.putText(mat, text, point, Imgproc.FONT_HERSHEY_COMPLEX, 1.0D, this.backgroundColor, 2);

    point = new Point(x - 2.0D, y - 2.0D);
    Imgproc.putText(mat, text, point, Imgproc.FONT_HERSHEY_COMPLEX, 1.0D, this.backgroundColor, 2);

    point = new Point(x, y);
    Imgproc.putText(mat, text, point, Imgproc.FONT_HERSHEY_COMPLEX, 1.0D, this.foregroundColor, 2);
  }
}
