package com.lordevel.checkcapture.core;

/**
 * Shows the reticule overlay and the guidance icons over the camera view.
 */
public interface CaptureViewRendererI {
    void createOverlays(boolean requireTilt);

    void showGuidanceIcon(int iconType);

    void release();
}
