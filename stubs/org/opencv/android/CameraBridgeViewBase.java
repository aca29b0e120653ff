/*
 * Stand-in for OpenCV's Android camera view (org.opencv.android.CameraBridgeViewBase). A phone's
 * camera can't be had here: while enabled, and once the view has its size, this starts the camera
 * through the subclass and delivers frames on its own thread at a steady rate, each the image
 * named by the system property "checkcapture.camera.scene" (by default the sample scene kept
 * beside this file) scaled to the frame size, until disabled.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike OpenCV's view, the frame the listener returns is only copied into mCacheBitmap and is
 * never drawn onto the surface.
 */
public abstract class CameraBridgeViewBase extends SurfaceView {
    public static final String SCENE_PROPERTY = "checkcapture.camera.scene";
    private static final String DEFAULT_SCENE = "sample_scene.png";
    /**
     * The pace is fixed: the thread sleeps 40 ms after each frame, so at most 25 frames a second,
     * whatever rate the camera opened by the subclass offers.
     */
    private static final long FRAME_INTERVAL_MS = 40;

    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mMaxWidth;
    protected int mMaxHeight;
    protected float mScale = 0;
    protected Bitmap mCacheBitmap;

    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private volatile boolean mStarted;
    private Thread mFrameThread;

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /**
     * Ignored in this stub, unlike OpenCV's view, which keeps the format for its frames; here
     * rgba() always gives RGBA, and gray() converts on each call.
     */
    public void SetCaptureFormat(int format) {
    }

    public void disableFpsMeter() {
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkCurrentState();
    }

    private synchronized void checkCurrentState() {
        boolean wanted = mEnabled && getWidth() > 0 && getHeight() > 0;
        if (wanted && !mStarted) {
            startCamera();
        } else if (!wanted && mStarted) {
            stopCamera();
        }
    }

    private void startCamera() {
        if (!connectCamera(getWidth(), getHeight())) {
            return;
        }
        final Mat scene = loadScene(new Size(mFrameWidth, mFrameHeight));
        mCacheBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
        if (mListener != null) {
            mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        }
        mStarted = true;
        mFrameThread = new Thread("CameraFrames") {
            @Override
            public void run() {
                while (mStarted) {
                    deliverFrame(scene);
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mFrameThread.start();
    }

    private void stopCamera() {
        mStarted = false;
        if (mFrameThread != null && mFrameThread != Thread.currentThread()) {
            try {
                mFrameThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mFrameThread = null;
        disconnectCamera();
        if (mListener != null) {
            mListener.onCameraViewStopped();
        }
    }

    private void deliverFrame(Mat scene) {
        final Mat rgba = scene.clone();
        CvCameraViewFrame frame = new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return rgba;
            }

            @Override
            public Mat gray() {
                Mat gray = new Mat();
                Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
                return gray;
            }
        };
        Mat shown = mListener != null ? mListener.onCameraFrame(frame) : rgba;
        if (shown != null && mCacheBitmap != null && shown.cols() == mFrameWidth && shown.rows() == mFrameHeight) {
            Utils.matToBitmap(shown, mCacheBitmap);
        }
    }

    private Mat loadScene(Size frameSize) {
        Mat bgr;
        String path = System.getProperty(SCENE_PROPERTY);
        if (path != null && !path.isEmpty()) {
            bgr = Imgcodecs.imread(path);
        } else {
            bgr = Imgcodecs.imdecode(new MatOfByte(readResource(DEFAULT_SCENE)), Imgcodecs.IMREAD_COLOR);
        }
        if (bgr.empty()) {
            throw new IllegalStateException("No camera scene could be read from " + (path != null ? path : DEFAULT_SCENE));
        }
        Mat rgba = new Mat();
        Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
        Mat scaled = new Mat();
        Imgproc.resize(rgba, scaled, frameSize, 0, 0, Imgproc.INTER_AREA);
        return scaled;
    }

    private static byte[] readResource(String name) {
        try (InputStream in = CameraBridgeViewBase.class.getResourceAsStream(name)) {
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
