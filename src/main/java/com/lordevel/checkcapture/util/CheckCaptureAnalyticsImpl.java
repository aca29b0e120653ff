package com.lordevel.checkcapture.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.HashMap;

public class CheckCaptureAnalyticsImpl implements Serializable, CheckCaptureAnalyticsI {

	private static final long serialVersionUID = -37152857127851079L;
	protected Context context;
	private static CheckCaptureAnalyticsImpl singleton = null;
	
	/** Feedback collection is by default `enabled` */
	protected boolean feedbackEnabled = true;
	
	/** Logging Tag */
	private static final String TAG = "CheckCapture::Analytics";
	
	
	/** Obtain a tracker using the GoogleAnalytics.getTracker() API Call. */
	protected Tracker tracker;
	
    /** Capture Tracking ID */
	private static final String GOOGLE_ANALYTICS_TRACKING_ID  = "UA-00000000-0";
	
	
	/**
	 * Method returns the analytics singleton. Only creates a new instance if
	 * one has not already been created.
	 * 
	 * @return The analytics singleton
	 */
	public static synchronized CheckCaptureAnalyticsI getInstance(Context context, HashMap<String, String> sessionParameters) {
		// Only the first call's context and session parameters are used; later arguments are
		// ignored.
		if (singleton == null) {
			singleton = new CheckCaptureAnalyticsImpl(context);
			// Runs while feedbackEnabled still has its default of true, so the tracker is always
			// created here.
			singleton.configGoogleAnalyticsAndLogProvider(sessionParameters);
		}
		return singleton;
	}
	
	/**
	 * Maybe log event with metric and details if analyics providers are not nill.
	 * 
	 * @param metric
	 * The metric to log with
	 * @param label
	 * The label to log with
	 * @param value
	 * The value to log with
	 */
	public static void maybeLogEventWithMetricAndDetails(CheckCaptureMetric metric, String label, Long value) {
		// Events sent before getInstance() has run are dropped with a warning.
		if (singleton != null) {
			singleton.logEventWithMetricAndDetails(metric, label, value);
		} else {
			Log.w(TAG, "Analytics Providers not initialized. Ignore event:" + metric);
		}
	}
	

	@Override
	public void logEventWithMetricAndDetails(CheckCaptureMetric metric, String label, Long value) {
		// Metrics not listed here are only logged locally and never sent.
		switch (metric) {
		  	case METRIC_TEST_DEVICE_SUPPORTED:
                logEvent("Support", "capture.helper.device.supported", label, value);
                break;
            case METRIC_TEST_DEVICE_UNSUPPORTED:
                logEvent("Support", "capture.helper.device.unsupported", label, value);
                break;
            case METRIC_CAPTURE_CAPTURED:
                logEvent("Capture", "capture.manager.captured", label, value);
                break;
            case METRIC_CAPTURE_REVIEW:
                logEvent("Capture", "capture.activity.review", label, value);
                break;
            case METRIC_CAPTURE_MAX_RETRY:
                logEvent("Capture", "capture.activity.maxretry", label, value);
                break;
            case METRIC_CAPTURE_USE:
                logEvent("Capture", "capture.activity.use", label, value);
                break;
            case METRIC_CAPTURE_RETAKE:
                logEvent("Capture", "capture.activity.retake", label, value);
                break;
            case METRIC_CAPTURE_CANCEL:
                logEvent("Capture", "capture.activity.cancel", label, value);
                break;
			default:
				Log.w(TAG, "Unable to map Metric to Detailed Event. Metric:" + metric);
				break;
		}
		
	}


	/** Creates the analytics wrapper for the given context. */
	private CheckCaptureAnalyticsImpl(Context cntxt) {
		context = cntxt;
	}
	

	/**
	 * Responsible for the setting up Google Analytics, and the logging
	 * provider (a custom internal logging utility).
	 * 
	 */
	private void configGoogleAnalyticsAndLogProvider(HashMap<String, String> sessionParameters) {
		if (isFeedbackEnabled()) {
			
			Log.i(TAG, "Setting up GAI...");
			GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(context);
			String GAI_Environment = getAnalyticsId();
			
			if (tracker == null) {
				tracker = gaInstance.newTracker(GAI_Environment);
			}

			// Must come after the tracker exists because it writes to it. sessionParameters must
			// not be null.
			setSessionParameters(sessionParameters);
			
			// Disable dry run, we will actually send the data
			gaInstance.setDryRun(false);
			// Set the logging verbosity to LogLevel.VERBOSE
			gaInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

			Log.i(TAG, "Set up complete for GAI:" + GAI_Environment);
		}
	}
	

	@Override
	public boolean isFeedbackEnabled() {
		return feedbackEnabled;
	}
	

	@Override
	public void logEvent(String category, String action, String label, Long value) {

		// Resolve null category.
		if (category == null) {
			// Only category gets a fallback; action and label go out as given.
			category = "default";
		}

		if (isFeedbackEnabled()) {
			// A null value is sent as 0.
			value = value == null ? 0L : value;
			tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
			Log.i(TAG, "Logging Event: " + category + "," + action + "," + label);
		} else {
			Log.i(TAG, "Not Logging Event: " + category + "," + action + "," + label);
		}
	}
	
	@Override
	public void logEvent(String category, String action, String label) {
		// Sends the event with value 0.
		logEvent(category, action, label, null);
	}
	

	@Override
	public void setFeedbackEnabled(boolean isFeedbackEnabled) {
		// Only gates later logEvent calls; the existing tracker is kept.
		feedbackEnabled = isFeedbackEnabled;
	}
	

    /* 
     * Copies the non-null session parameters to the tracker.
     */
	private void setSessionParameters(HashMap<String, String> sessionParameters) {
		for (String key: sessionParameters.keySet()) {
			String value = sessionParameters.get(key);
			// Null values are skipped, so the tracker keeps any earlier value for that key.
			if(value != null) {
				tracker.set(key, value);
			}
		}
	}
	

	/**
	 * @return
	 * The Google Analytic Tracking Id that the tracker is configured with.
	 */
	private String getAnalyticsId() {
		return GOOGLE_ANALYTICS_TRACKING_ID;
	}
}
