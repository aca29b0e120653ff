/*
 * Repeats autofocus on a CCJavaCameraView. The constructor starts a pass at once. When the camera
 * reports back through didFocus, another pass is scheduled 3 s later while the manager is active,
 * so focusing repeats until stop(). start(long) schedules a single delayed pass marked manual, and
 * that pass's result schedules no follow-up. The focussing flag keeps passes from overlapping.
 * start, stop and didFocus synchronize on the manager, and timer tasks reach start() through the
 * same lock.
 */
package com.lordevel.checkcapture.core;

import android.hardware.Camera;

import com.lordevel.checkcapture.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public final class AutoFocusManager
  implements FocusEventListener
{
  private static final String TAG = "AutoFocusManager";
  private static final long AUTO_FOCUS_INTERVAL_MS = 3000L;
  private final boolean useAutoFocus;
  private boolean active;
  private boolean focussing;
  private boolean manual;
  private final CCJavaCameraView camera;
  private TimerTask outstandingTask;
  private final Timer timer;

  AutoFocusManager(CCJavaCameraView camera)
  {
    this.camera = camera;
    // A daemon timer, so pending focus tasks do not keep the process alive.
    this.timer = new Timer(true);

    this.useAutoFocus = true;

    this.manual = false;
    checkAndStart();
  }

  void checkAndStart() {
    if (this.useAutoFocus) {
      this.active = true;
      start();
    }
  }

  private String getCameraFocusMode() {
    Camera.Parameters parameters = this.camera.getParameters();
    return parameters != null ? parameters.getFocusMode() : null;
  }

  synchronized void start() {
    if (this.focussing) {
      Log.i(TAG, "start() ignored, already focussing");
      return;
    }
    try
    {
      // Passes only start in auto or macro mode. Under continuous-video, which
      // CCJavaCameraView.setCameraFocusMode prefers, no pass starts and focussing stays false. The
      // same happens when getParameters returns null because no camera is open.
      if (!"auto".equals(getCameraFocusMode()) && !"macro".equals(getCameraFocusMode())) {
        Log.i(TAG, 
          "focus mode does not support autofocus, not starting camera auto focus");

        return;
      }

      Log.i(TAG, "starting camera auto focus");
      // focussing is set before the request, so further start() calls are ignored until didFocus
      // or stop clears it.
      this.focussing = true;
      this.camera.startAutoFocus(this);
    }
    catch (RuntimeException e) {
      Log.w(TAG, "Unexpected exception while focusing", e);
    }
  }

  public synchronized void start(long delayMs) {
    if (!this.focussing) {
      Log.i(TAG, "starting auto focus thread in " + delayMs + " msec");
      this.outstandingTask = new TimerTask()
      {
        public void run() {
          // Marking the pass manual makes didFocus skip the usual 3 s follow-up for this result.
          AutoFocusManager.this.manual = true;
          AutoFocusManager.this.start();
        }
      };
      this.timer.schedule(this.outstandingTask, delayMs);
    }
  }

  public synchronized void stop() {
    this.focussing = false;
    if (this.useAutoFocus) {
      Log.i(TAG, "stopping camera autofocus");
      this.camera.cancelAutoFocus();
    }
    // Cancelling the pending task keeps a scheduled pass from restarting focus after stop.
    if (this.outstandingTask != null) {
      this.outstandingTask.cancel();
      this.outstandingTask = null;
    }
    this.active = false;
    this.manual = false;
  }

  public synchronized void didFocus(boolean success)
  {
    this.focussing = false;

    Log.i(TAG, "didFocus() -> " + success);

    if ((this.active) && (!this.manual)) {
      Log.i(TAG, "restarting auto focus thread");

      // The follow-up goes through checkAndStart, which sets active again before starting.
      this.outstandingTask = new TimerTask()
      {
        public void run() {
          AutoFocusManager.this.checkAndStart();
        }
      };
      this.timer.schedule(this.outstandingTask, AUTO_FOCUS_INTERVAL_MS);
    }
    // Cleared after each result, so only the pass that set it counts as manual.
    this.manual = false;
  }

  public boolean shouldShowFocusIcon() {
    return this.focussing;
  }

  public boolean isFocussed()
  {
    return true;
  }
}
