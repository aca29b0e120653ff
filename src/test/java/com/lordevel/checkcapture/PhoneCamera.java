package com.lordevel.checkcapture;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sets Robolectric's shadow camera up as a phone's: a back camera (orientation 90) with a
 * 1280 x 720 preview size, its focus and flash modes, and the CAMERA permission granted.
 */
public final class PhoneCamera {

    public static void install(boolean permissionGranted) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera.Parameters parameters = Camera.open().getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).setSupportedFocusModes("auto", "continuous-video", "macro");
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        if (permissionGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
    }

    /**
     * Lets the main looper run, as the app's UI thread would, until done or the time is up.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
