package com.brariria.main;

import android.content.Intent;

import com.lordevel.checkcapture.CheckCaptureActivity;
import com.lordevel.checkcapture.PhoneCamera;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Dart side of the "uft_md" channel against the started MainActivity.
 */
public class DartSide {
    public static final String CHANNEL = "uft_md";

    public final MainActivity activity;
    /** The calls the platform made on the Dart side, oldest first */
    public final List<MethodCall> received = new ArrayList<>();

    public DartSide() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getBinaryMessenger().setDartHandler(CHANNEL, (call, result) -> received.add(call));
    }

    /**
     * Calls the platform; returns the value it answered, "notImplemented", or "error:" and its code.
     */
    public Object call(String method, Object arguments) {
        final Object[] answer = new Object[1];
        activity.getBinaryMessenger().callPlatform(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error:" + errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    /**
     * Runs the capture screen that the capture call started until it finishes, and hands its
     * result to MainActivity as Android would.
     */
    public void runCapture(long timeoutMillis) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<CheckCaptureActivity> screen =
                Robolectric.buildActivity(CheckCaptureActivity.class, started.intent).setup();
        PhoneCamera.runUntil(() -> screen.get().isFinishing(), timeoutMillis);
        int resultCode = shadowOf(screen.get()).getResultCode();
        Intent data = shadowOf(screen.get()).getResultIntent();
        screen.pause().stop().destroy();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }
}
