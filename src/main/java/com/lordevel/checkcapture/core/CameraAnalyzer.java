/*
 * Analyzer step that, on every frame, only raises the Camera event on the given CaptureEventsI and
 * returns false. It keeps the camera view so it can switch the camera's auto-exposure lock through
 * the view's parameters and release the view when done.
 */
package com.lordevel.checkcapture.core;

import android.annotation.SuppressLint;
import android.hardware.Camera;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;

public class CameraAnalyzer
  implements AnalyzerI
{
  private static String TAG = "CheckCapture::CameraAnalyzer:";

  CCJavaCameraView mCameraView = null;

  private long timeWhenLastGoodLighting;
  private long timeWhenLastLockedExposure;

  public CameraAnalyzer(CCJavaCameraView cameraView)
  {
    this.mCameraView = cameraView;
  }

  public void start()
  {
  }

  /**
   * The frame, processed image and conditions are not read, and the result is always false.
   */
  public boolean analyze(Mat frame, Mat processed, Conditions conditions, CaptureEventsI events)
  {
    analyzeCameraAdjustments(conditions, events);
    return false;
  }

  private void analyzeCameraAdjustments(Conditions conditions, CaptureEventsI events)
  {
    events.Camera();
  }

  @SuppressLint({"NewApi"})
  private void lockExposure(boolean lock)
  {
    Camera.Parameters parameters = this.mCameraView.getParameters();

    // Returns without change when no camera is open or the device cannot lock auto exposure.
    if ((parameters == null) || (!parameters.isAutoExposureLockSupported())) {
      return;
    }
    parameters.setAutoExposureLock(lock);
    this.mCameraView.setCameraParameters(parameters);
    Log.i(TAG, "Locking exposure: " + lock);
  }

  public void onResume()
  {
  }

  public void onPause()
  {
  }

  public void release()
  {
    // The field is cleared before the view is released, so nothing here reaches the view
    // afterwards.
    CCJavaCameraView cameraView = this.mCameraView;
    this.mCameraView = null;
    cameraView.release();
  }
}
