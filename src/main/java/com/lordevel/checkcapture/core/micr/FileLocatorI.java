package com.lordevel.checkcapture.core.micr;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the MICR reader's data files by their relative path.
 */
public interface FileLocatorI {
    InputStream open(String path) throws IOException;
}
