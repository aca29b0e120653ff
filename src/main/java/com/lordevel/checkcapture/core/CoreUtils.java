/*
 * Saves a bitmap under external storage as folder/name, with a .png extension for PNG and .jpg for
 * any other format.
 */
package com.lordevel.checkcapture.core;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lordevel.checkcapture.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CoreUtils {
    private static final String TAG = "CheckCapture::CoreUtils";

    /**
     * Writes the bitmap as folder/name.png (or .jpg) under external storage and returns that file.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String folder, String name, Bitmap.CompressFormat format) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // Creates the folder and any missing parents; the result isn't checked, so a failure shows
        // up as the IOException below.
        dir.mkdirs();
        File file = new File(dir, name + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Unable to save " + file + ": " + e);
        }
        // The File is returned even when writing failed, so it may be missing or only partly
        // written.
        return file;
    }
}
