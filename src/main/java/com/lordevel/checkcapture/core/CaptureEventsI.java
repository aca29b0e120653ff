package com.lordevel.checkcapture.core;

/**
 * Events the analyzers raise on the capture manager.
 */
public interface CaptureEventsI {
    void Camera();

    void Contrast();

    void LowContrast();

    void Light();

    void LowLight();

    void Lock(int nActiveEdges);

    void Unstable();

    void triggeredFocus();
}
