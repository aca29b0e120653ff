/*
 * Turns accelerometer samples into a stability signal for frame analysis. Each sensor event is
 * passed through a low-pass filter, and what remains of the raw sample after subtracting the
 * filtered value is compared per axis against fixed limits. The result is stored in two flags,
 * which analyze later reads to mark the conditions as stable or not and to notify the listener.
 * The listener is registered in the constructor and again in onResume, and removed in onPause, so
 * the flags change only while it is registered.
 */
package com.lordevel.checkcapture.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;

public class MotionAnalyzer implements SensorEventListener, AnalyzerI {

    private static String TAG = "CheckCaptureActivity::MotionAnalyzer:";

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    boolean mInitialized = false;

    private MotionVector lowPassAccel = new MotionVector();
    private MotionVector hiPassAccel = new MotionVector();
    /**
     * With a factor of 1.0, accum returns the new value unchanged, so the high-pass value is
     * simply the raw sample minus the low-pass value.
     */
    private static final double kHiPassDecayFactor = 1.0;
    /**
     * Weight given to the newest sample in the low-pass filter; the previous filtered value keeps
     * the remaining 0.25.
     */
    private final double kFilteringFactor = 0.75;
    /**
     * Limits on the absolute high-pass value per axis, in the accelerometer's m/s² units; z has a
     * looser limit and is the only axis that drives focusTriggered.
     */
    private final static double xThreshold = 0.05;
    private final static double yThreshold = 0.05;
    private final static double zThreshold = 0.075;
    private boolean outOfBounds = false;
    private boolean focusTriggered;

    public MotionAnalyzer(Context context) {
        mInitialized = false;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onResume() {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onPause() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void start() {
    }

    @Override
    public boolean analyze(Mat rgbaMat, Mat grayMat, Conditions conditions, CaptureEventsI listener) {
        // Reports the flags left by the most recent sensor event; this analyzer never asks the
        // caller to stop, because it always returns false.
        conditions.setIsStable(!outOfBounds);
        if (outOfBounds) {
            listener.Unstable();
        }
        if (focusTriggered) {
            listener.triggeredFocus();
        }
        return false;
    }

    private class MotionVector {
        double x;
        double y;
        double z;

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Isolate the force of gravity with the low-pass filter.
        float xin = event.values[0];
        float yin = event.values[1];
        float zin = event.values[2];
        // Example: from a filtered value of 0 and a reading of 9.8, the filter gives 0.75*9.8 =
        // 7.35, which leaves 9.8 - 7.35 = 2.45 for the high-pass step below, well over every
        // limit.
        lowPassAccel.x = kFilteringFactor * xin + (1- kFilteringFactor) * lowPassAccel.x;
        lowPassAccel.y = kFilteringFactor * yin + (1- kFilteringFactor) * lowPassAccel.y;
        lowPassAccel.z = kFilteringFactor * zin + (1- kFilteringFactor) * lowPassAccel.z;
        hiPassAccel.x = accum(xin - lowPassAccel.x, hiPassAccel.x);
        hiPassAccel.y = accum(yin - lowPassAccel.y, hiPassAccel.y);
        hiPassAccel.z = accum(zin - lowPassAccel.z, hiPassAccel.z);

        // Logging fires only when a value overshoots in the positive direction, while the flags
        // below compare absolute values.
        if (hiPassAccel.x > xThreshold) {
            Log.i(TAG, "hiPassAccel.x = " + hiPassAccel.x);
        }
        if (hiPassAccel.y > yThreshold) {
            Log.i(TAG, "hiPassAccel.y = " + hiPassAccel.y);
        }
        if (hiPassAccel.z > zThreshold) {
            Log.i(TAG, "hiPassAccel.z = " + hiPassAccel.z);
        }
        focusTriggered = (Math.abs(hiPassAccel.z) > zThreshold);
        // A single axis beyond its limit is enough to mark the device as moving.
        outOfBounds = (Math.abs(hiPassAccel.x) > xThreshold
                        || Math.abs(hiPassAccel.y) > yThreshold
                        || Math.abs(hiPassAccel.z) > zThreshold);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void release() {
        mSensorManager = null;
    }

    private double accum(double newaccel, double prev) {
        // weighted blend of the new sample and the previous value
        return kHiPassDecayFactor * newaccel + (1 - kHiPassDecayFactor) * prev;
    }

}
