package com.lordevel.checkcapture;

/**
 * Build and version of the capture library, shown on the info page.
 */
public class CheckCaptureInfo {
    public static final String buildDate = "2026-12-17";
    public static final String clientVersion = "1.0.0";
    public static final String frameworkVersion = "1.0.0";
}
