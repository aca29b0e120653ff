/*
 * Extends OpenCV's JavaCameraView. When the camera is initialized, it picks a preview size no
 * larger than 1280 x 720 and then sets exposure compensation, focus mode and scene mode. It also
 * gives callers such as AutoFocusManager access to the camera parameters, torch and autofocus, and
 * passes autofocus results back through a FocusEventListener. The autofocus callback is created
 * only in setCameraFocusMode, so startAutoFocus requests nothing until initialization has set the
 * focus mode.
 */
package com.lordevel.checkcapture.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.lordevel.checkcapture.util.Log;

import java.util.List;

import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CCJavaCameraView extends JavaCameraView
{
  private static String TAG = "CheckCapture::CCJavaCameraView:";
  private static final int kMaxFrameWidth = 1280;
  private static final int kMaxFrameHeight = 720;
  public static final int FOCUS_MODE_AUTO = 0;
  public static final int FOCUS_MODE_CONTINUOUS = 1;
  public static final int FOCUS_MODE_MACRO = 2;
  /**
   * Records the mode that setCameraFocusMode picked during initializeCamera. Changing this field
   * does not reconfigure the camera.
   */
  private int focusMode = FOCUS_MODE_AUTO;
  private boolean torchIsOn;
  private FocusEventListener mListener;
  private AutoFocusCallBackImpl autoFocusCallBack = null;

  public CCJavaCameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Keeps the widest size within maxWidth by maxHeight whose area is at most 1280 x 720. On equal
   * widths the earlier size wins. For 1920x1080, 1280x720 and 640x480 it returns 1280x720. If
   * nothing fits, the result stays 0 x 0.
   */
  private Size bestSizeThatFits(int maxWidth, int maxHeight, List<Camera.Size> sizes)
  {
    Size bestSize = new Size(0.0D, 0.0D);

    int maxArea = kMaxFrameWidth * kMaxFrameHeight;

    for (Camera.Size size : sizes) {
      boolean wider = size.width > bestSize.width;
      int area = size.width * size.height;

      if ((wider) && (size.width <= maxWidth) && (size.height <= maxHeight) && 
        (area <= maxArea)) {
        bestSize.width = size.width;
        bestSize.height = size.height;
      }
      Log.i(TAG, "supported preview size = " + size.width + " x " + size.height);
    }

    return bestSize;
  }

  /**
   * Returns the degrees to rotate the preview for a display rotation given in degrees. It uses the
   * info of the camera that getBackFacingCameraId returns, so the front-camera branch runs only
   * when no back camera exists and camera 0 faces front.
   */
  public int getCameraDisplayOrientation(int rotation)
  {
    int cameraId = getBackFacingCameraId(this.mCamera);
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    Camera.getCameraInfo(cameraId, cameraInfo);

    int degrees = 0;

    // The front camera is mirrored. For example, orientation 270 with rotation 90 gives 0, and a
    // back camera with orientation 90 and rotation 0 gives 90.
    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
    {
      degrees = (360 - (cameraInfo.orientation + rotation) % 360) % 360;
    }
    else {
      degrees = (cameraInfo.orientation - rotation + 360) % 360;
    }

    return degrees;
  }

  @SuppressLint({"LongLogTag"})
  protected boolean initializeCamera(int width, int height)
  {
    super.disableFpsMeter();

    // A camera is opened only long enough to read its supported preview sizes. It is released
    // before the base class opens the camera again.
    Camera camera = Camera.open();
    Camera.Parameters parameters = camera.getParameters();
    camera.release();

    Size bestSize = bestSizeThatFits(kMaxFrameWidth, kMaxFrameHeight, parameters.getSupportedPreviewSizes());
    Log.i(TAG, "best camera size = " + bestSize.width + " x " + bestSize.height);

    // The chosen size is used both as the maximum frame size and as the size passed to the base
    // initializer. The requested width and height only affect the scale below.
    super.setMaxFrameSize((int)bestSize.width, (int)bestSize.height);

    boolean initialized = super.initializeCamera((int)bestSize.width, (int)bestSize.height);

    if (this.mCamera != null) {
      // Ratio of view width to frame width. A 1920-wide view over a 1280-wide frame gives 1.5.
      // Exactly 1 is stored as 0, which the base class's drawing treats as no scaling.
      float scale = width / (float)bestSize.width;
      this.mScale = (scale == 1.0F ? 0.0F : scale);

      // The preferred video size and the actual preview size are only logged.
      Camera.Size videoSize = parameters.getPreferredPreviewSizeForVideo();
      if (videoSize != null) {
        Log.i(TAG, "preferred video size = " + videoSize.width + " x " + videoSize.height);
      }

      Camera.Size previewSize = parameters.getPreviewSize();
      Log.i(TAG, "actual camera preview size = " + previewSize.width + " x " + previewSize.height);
    }
    else {
      Log.i(TAG, "mCamera is null !!");
    }

    // Exposure, focus and scene mode are applied in this order. Each one reads the full parameters
    // and writes them back, and each does nothing when the base class opened no camera. In that
    // case the focus mode stays FOCUS_MODE_AUTO.
    setExposure();

    int mode = setCameraFocusMode();
    setFocusMode(mode);

    setSceneMode();

    return initialized;
  }

  @SuppressLint({"LongLogTag"})
  private int getBackFacingCameraId(Camera camera) {
    int numberOfCameras = Camera.getNumberOfCameras();

    // Falls back to id 0 when no camera reports back-facing.
    int backFacingCameraId = 0;
    for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        Log.d(TAG, "Back facing cameraId: " + cameraId);
        backFacingCameraId = cameraId;
        break;
      }
    }

    return backFacingCameraId;
  }

  @SuppressLint({"LongLogTag"})
  public boolean startAutoFocus(FocusEventListener listener) {
    this.mListener = listener;

    if (this.autoFocusCallBack != null) {
      // Asks the camera for one focus pass. The result arrives in
      // AutoFocusCallBackImpl.onAutoFocus.
      this.mCamera.autoFocus(this.autoFocusCallBack);
    }

    Log.i(TAG, "starting auto focus");

    return true;
  }

  public float getScale()
  {
    return this.mScale;
  }

  public Camera getCamera() {
    return this.mCamera;
  }

  public Size getCameraFrameSize() {
    return new Size(this.mFrameWidth, this.mFrameHeight);
  }

  @SuppressLint({"LongLogTag"})
  public void turnOnTorch(boolean torchIsOn) {
    if (this.mCamera != null) {
      Camera.Parameters parameters = this.mCamera.getParameters();
      List<String> flashModes = parameters.getSupportedFlashModes();

      // The flash mode is changed only where the device lists torch. The parameters are still
      // written back and torchIsOn still records the request, so isTorchOn reflects what was asked
      // rather than the hardware.
      if ((flashModes != null) && (flashModes.contains("torch"))) {
        if (torchIsOn)
          parameters.setFlashMode("torch");
        else {
          parameters.setFlashMode("off");
        }
      }
      else Log.i(TAG, "Flash modes are not supported on this device!");

      this.mCamera.setParameters(parameters);

      this.torchIsOn = torchIsOn;
    }
  }

  public boolean isTorchOn() {
    return this.torchIsOn;
  }

  public void setSceneMode() {
    if (this.mCamera != null) {
      Camera.Parameters parameters = this.mCamera.getParameters();
      parameters.setSceneMode("auto");
      this.mCamera.setParameters(parameters);
    }
  }

  @SuppressLint({"NewApi", "LongLogTag"})
  public void setExposure() {
    if (this.mCamera != null) {
      Camera.Parameters parameters = this.mCamera.getParameters();

      boolean lockSupported = parameters.isAutoExposureLockSupported();
      Log.i(TAG, "Exposure Lock Supported = " + lockSupported);

      boolean locked = parameters.getAutoExposureLock();
      Log.i(TAG, "Exposure Lock = " + locked);

      int compensationIndex = parameters.getExposureCompensation();
      Log.i(TAG, "Exposure Compensation Index = " + compensationIndex);

      float compensationStep = parameters.getExposureCompensationStep();
      Log.i(TAG, "Exposure Compensation Step = " + compensationStep);
      Log.i(TAG, "EV = " + compensationIndex * compensationStep);

      int maxCompensation = parameters.getMaxExposureCompensation();
      int minCompensation = parameters.getMinExposureCompensation();
      Log.i(TAG, "Min/MaxExposure Compensation = " + minCompensation + "/" + maxCompensation);

      // exposure compensation is only supported when min and max are non-zero
      if (minCompensation * maxCompensation != 0)
      {
        // The value is an index counted in steps of getExposureCompensationStep. With a step of
        // 1/3, -2 gives about -0.67 EV.
        parameters.setExposureCompensation(-2);
      }

      this.mCamera.setParameters(parameters);
    }
  }

  @SuppressLint({"LongLogTag"})
  public int setCameraFocusMode() {
    int mode = FOCUS_MODE_AUTO;

    if (this.mCamera != null) {
      Camera.Parameters parameters = this.mCamera.getParameters();
      List<String> focusModes = parameters.getSupportedFocusModes();

      for (int i = 0; i < focusModes.size(); i++) {
        Log.i(TAG, "Supports focus mode: " + focusModes.get(i));
      }

      // Prefers continuous-video, then auto. If neither is supported, FOCUS_MODE_AUTO is returned
      // with the focus mode unchanged.
      if (focusModes.contains("continuous-video")) {
        parameters.setFocusMode("continuous-video");
        mode = FOCUS_MODE_CONTINUOUS;
      }
      else if (focusModes.contains("auto")) {
        parameters.setFocusMode("auto");
      } else {
        Log.e(TAG, "No required supported focus modes");

        Log.e(TAG, "Please add a check in isSupported test for mobile deposit.");
      }

      // One callback is created and reused across reinitializations.
      if (this.autoFocusCallBack == null) {
        this.autoFocusCallBack = new AutoFocusCallBackImpl();
      }
      // The parameters are written back even when neither focus mode could be set.
      this.mCamera.setParameters(parameters);
    }

    return mode;
  }

  public Camera.Parameters getParameters()
  {
    // Returns null when no camera is open. AutoFocusManager and CameraAnalyzer check for this.
    return this.mCamera == null ? null : this.mCamera.getParameters();
  }

  public void drawFocusIndicator(boolean focussed, Mat mat)
  {
    CaptureViewHelper.drawFocusIndicator(focussed, mat);
  }

  public int getFocusMode()
  {
    return this.focusMode;
  }

  private void setFocusMode(int focusMode) {
    this.focusMode = focusMode;
  }

  public void setCameraParameters(Camera.Parameters parameters) {
    this.mCamera.setParameters(parameters);
  }

  public void cancelAutoFocus() {
    this.mCamera.cancelAutoFocus();
  }

  public void release()
  {
    super.releaseCamera();
  }

  /**
   * Forwards each autofocus result to the listener stored by the most recent startAutoFocus.
   */
  private class AutoFocusCallBackImpl
    implements Camera.AutoFocusCallback
  {
    @SuppressLint({"LongLogTag"})
    public void onAutoFocus(boolean success, Camera camera)
    {
      Log.i(CCJavaCameraView.TAG, "didFocus = " + success);

      CCJavaCameraView.this.mListener.didFocus(success);
    }
  }
}
