package com.lordevel.checkcapture.util;

import android.content.Context;

import com.lordevel.checkcapture.CheckCaptureHelperI;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Provides access to dependencies, that are dynamically created
 */
public class CheckCaptureDependencies {

	/** Logging Tag */
	private static final String TAG = "CheckCapture::Analytics";
	
	/** CheckCapture analytics */
	private static CheckCaptureAnalyticsI analytics = null;
	
    /** Check Capture helper */
	private static CheckCaptureHelperI helper = null;
	
	/**
	 * Method returns the analytics singleton, loaded by reflection. Only
	 * creates a new instance if one has not already been created.
	 * 
	 * @return The analytics singleton, or null if it could not be loaded
	 */
	public static synchronized CheckCaptureAnalyticsI getAnalytics(Context context, HashMap<String, String> sessionParameters) {
		// A failed load leaves analytics null, so every later call tries the reflection again.
		if(analytics == null ) {
		    try {
		   // Any failure here is caught and returns null: a missing class or method, a non-public
		   // method, or a wrong return type.
		   Class clazz = Class.forName("com.lordevel.checkcapture.util.CheckCaptureAnalyticsImpl");
		    if(clazz != null )  {
		        // The parameter types must match the declared signature exactly: Context and
		        // HashMap.
		        Method method = clazz.getMethod("getInstance", new Class[] { Context.class, HashMap.class});  // Will throw NoSuchMethodException if missing or private
		        if(method != null)  {
			        // Null receiver because getInstance is static.
			        Object methodReturn = method.invoke(null, context, sessionParameters);
		        	analytics = (CheckCaptureAnalyticsI) methodReturn;  // Will throw ClassCastException if not the right type.
		        }
		    }
			} catch (Exception e) {
				e.printStackTrace();
			}  // Class.forName will throw ClassNotFoundException
		}
		return analytics;
	}
	
	
	/**
	 * Method returns the helper singleton, loaded by reflection. Only creates
	 * a new instance if one has not already been created.
	 * 
	 * @return The helper singleton, or null if it could not be loaded
	 */
	public static synchronized CheckCaptureHelperI getHelper(Context context) {
		// Same lazy reflective load as getAnalytics; a null result is retried on the next call.
		if (helper == null) {
			    try {
			    Class clazz = Class.forName("com.lordevel.checkcapture.util.CheckCaptureHelper");
			    if(clazz != null ) {
			        Method method = clazz.getMethod("getInstance", new Class[] { Context.class});
			        if(method != null){
			        	   Object methodReturn = method.invoke(null, context);
			           helper =  (CheckCaptureHelperI) methodReturn;
			        }
			    }
			    }catch(Exception e ) {
			    	e.printStackTrace();
			    }
		}
		return helper;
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
		// Uses only the cached instance and never triggers loading, so events sent before
		// getAnalytics() are dropped.
		if (analytics != null) {
			analytics.logEventWithMetricAndDetails(metric, label, value);
		} else {
			Log.w(TAG, "Analytics Providers not initialized. Ignore event:" + metric);
		}
	}
}
