/*
 * Opens the MICR reader's data files, such as MicrTemplate's symbol images, from the app's assets
 * by relative path; the caller closes the stream.
 */
package com.lordevel.checkcapture.core;

import android.content.res.AssetManager;

import com.lordevel.checkcapture.core.micr.FileLocatorI;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the MICR data files from the app's assets.
 */
public class AndroidFileLocator implements FileLocatorI {
    private final AssetManager assets;

    public AndroidFileLocator(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public InputStream open(String path) throws IOException {
        return assets.open(path);
    }
}
