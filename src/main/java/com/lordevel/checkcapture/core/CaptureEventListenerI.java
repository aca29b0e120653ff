package com.lordevel.checkcapture.core;

/**
 * What CaptureFSM calls on the capture manager: the transition actions and the guards.
 */
public interface CaptureEventListenerI {
    void onInit();

    void onSettled();

    void onContrast();

    void onLight();

    void onCamera();

    void onLockInit();

    void startFocus();

    void onLocked();

    void onCapture();

    void maybeTurnOnTorch();

    boolean isExtendedLowLight();

    boolean isFocusSettleTimeReached();

    boolean isFocussed();

    boolean isLockHoldoffReached();

    boolean isFocusHoldoffReached();

    boolean isStable();

    boolean isFocusSharp();
}
