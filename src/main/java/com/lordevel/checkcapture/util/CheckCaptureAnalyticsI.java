/*
 * Defines what the capture library reports to analytics: metric events with a label and value,
 * category and action events, and a switch for user feedback.
 */
package com.lordevel.checkcapture.util;

/**
 * Analytics of the capture library; CheckCaptureDependencies loads the implementation.
 */
public interface CheckCaptureAnalyticsI {
    void logEventWithMetricAndDetails(CheckCaptureMetric metric, String label, Long value);

    boolean isFeedbackEnabled();

    void logEvent(String category, String action, String label, Long value);

    void logEvent(String category, String action, String label);

    void setFeedbackEnabled(boolean isFeedbackEnabled);
}
