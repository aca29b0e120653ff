/*
 * Stand-in for OpenCV's Android Java camera view (org.opencv.android.JavaCameraView): opens the
 * android.hardware.Camera, picks the preview size and hands frames on through the camera stand-in
 * of CameraBridgeViewBase.
 */
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import java.util.List;

public class JavaCameraView extends CameraBridgeViewBase {
    protected Camera mCamera;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the camera and sets the largest preview size within width x height and the maximum
     * frame size; the frame size follows the preview size.
     */
    protected boolean initializeCamera(int width, int height) {
        synchronized (this) {
            mCamera = Camera.open();
            if (mCamera == null) {
                return false;
            }
            Camera.Parameters params = mCamera.getParameters();
            int maxWidth = mMaxWidth > 0 ? Math.min(width, mMaxWidth) : width;
            int maxHeight = mMaxHeight > 0 ? Math.min(height, mMaxHeight) : height;
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            Camera.Size best = null;
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if (size.width <= maxWidth && size.height <= maxHeight
                            && (best == null || size.width * size.height > best.width * best.height)) {
                        best = size;
                    }
                }
            }
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
            }
            mCamera.setParameters(params);
            Camera.Size preview = mCamera.getParameters().getPreviewSize();
            mFrameWidth = preview.width;
            mFrameHeight = preview.height;
            mCamera.startPreview();
            return true;
        }
    }

    protected void releaseCamera() {
        synchronized (this) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
            }
            mCamera = null;
        }
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        return initializeCamera(width, height);
    }

    @Override
    protected void disconnectCamera() {
        releaseCamera();
    }
}
