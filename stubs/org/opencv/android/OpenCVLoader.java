/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader). The AAR that is served
 * carries native code for Android only; this loads the native library that the openpnp OpenCV jar
 * of the build carries for Linux x86_64 and ARMv8.
 */
package org.opencv.android;

public class OpenCVLoader {

    /**
     * Loads OpenCV's native library and says whether it loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
