/*
 * Provides a singleton that, on construction, pushes the framework version into the tag manager
 * data layer and loads a remote container on a background thread. isCheckCaptureSupported() first
 * ensures the analytics singleton exists. It then polls the shared volatile mContainer that the
 * background task sets, and decides support from whitelist and blacklist strings in that
 * container. If the container is still missing after polling, or its support flag is false, the
 * answer defaults to true.
 */
package com.lordevel.checkcapture.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.lordevel.checkcapture.CheckCaptureHelperI;
import com.lordevel.checkcapture.CheckCaptureInfo;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CheckCaptureHelper implements CheckCaptureHelperI {

	private static final String TAG = "CheckCapture::CheckCaptureHelper:";
	private static final String CONTAINER_ID = "GTM-XXXXXX";
	private static final String CHECKCAPTURE_VERSION_DATALAYER_KEY = "checkCaptureFrameworkVersion";
	private static CheckCaptureHelperI singleton = null;
	private static final ExecutorService THREADPOOL = Executors.newCachedThreadPool();
	/**
	 * This is written by the pool thread and read by the polling loop. Being volatile makes the
	 * written value visible to the reading thread.
	 */
	private volatile Container mContainer;

	/**
	 * Singleton instance.
	 *
	 * @param context
	 * Context
	 *
	 * @return CheckCaptureHelper
	 */
	public static synchronized CheckCaptureHelperI getInstance(Context context) {
		if (singleton == null) {
			singleton = new CheckCaptureHelper(context);
		}
		return singleton;
	}


	/**
	 * Pushes the framework version to the data layer and starts loading the
	 * GTM container in the background.
	 *
	 * @param context
	 * Context
	 */
	private CheckCaptureHelper(Context context) {
		if (mContainer == null) {
			TagManager tm = TagManager.getInstance(context);
			tm.setVerboseLoggingEnabled(true);

			DataLayer dataLayer = tm.getDataLayer();
			String frameworkVersion = CheckCaptureInfo.frameworkVersion;
			Log.i(TAG, "Example Check Capture Framework - Copyright: Example Vendor; Version: " + frameworkVersion + " Built: " + CheckCaptureInfo.buildDate );
			dataLayer.push(CHECKCAPTURE_VERSION_DATALAYER_KEY, frameworkVersion);

			final PendingResult<ContainerHolder> future =
				tm.loadContainerPreferNonDefault(CONTAINER_ID, -1);


			Runnable waitForLoad = new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Awaiting GTM container to load...");
					// This blocks the pool thread, not the caller, until the load result arrives.
					ContainerHolder cHolder = future.await();
					mContainer = cHolder.getContainer();
					Log.i(TAG, "...Loaded GTM container: " + dataLayer.get(CHECKCAPTURE_VERSION_DATALAYER_KEY).toString());
				};
			};

			// submit() returns at once, so the constructor does not wait for the container.
			THREADPOOL.submit(waitForLoad);
		}
	}


	@Override
	public boolean isCheckCaptureSupported(Context context) {
		// Delegates with null returning session data.
		return isCheckCaptureSupported(context, null);
	}


	@Override
	public boolean isCheckCaptureSupported(Context context, String returningSessionData) {
		CheckCaptureSessionData sessionData = new CheckCaptureSessionData(context, returningSessionData);
		HashMap<String, String> sessionParameters = sessionData.getAnalyticsSessionParameters();
		// This ensures the analytics singleton exists before the metrics below are logged through
		// it. The return value is not needed here.
		CheckCaptureDependencies.getAnalytics(context, sessionParameters);

		// Wait for mContainer to load: up to 4 checks, 2 seconds apart.
		boolean isDeviceSupported = true;
		int waitSecs = 2;
		int maxChecks = 4;
		int waiting = maxChecks;

		// The post-decrement allows at most four sleeps of 2000 ms, so the calling thread blocks
		// for up to about 8 seconds. An interrupt is caught and the loop keeps polling.
		while (mContainer == null && waiting-- > 0) {
			try {
				Log.d(TAG,"Waiting " + waitSecs + " seconds for GTM client to connect.");
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	    if (mContainer == null || mContainer.getBoolean("checkCapture.isSupportedBySdk") == false) {
			Log.i(TAG, "GTM container is null, can't determine supported status; defaulting to true.");
		} else {
			String deviceIdFromGTM = mContainer.getString("device id");
			String deviceNameFromGTM = mContainer.getString("device name");

			Log.d(TAG, "Device: "+Build.DEVICE +"\n Manfacturer: "+Build.MANUFACTURER+
					"\n Model: "+Build.MODEL+"\n Product: "+Build.PRODUCT + "\n GTM Device ID:"+
					deviceIdFromGTM +"\n GTM Device Name:"+deviceNameFromGTM);

			String whiteList = mContainer.getString("checkCapture.devices.supportedModels");
			boolean whitelistIsEmpty = whiteList.length() == 0;
			// The split is only on the exact ", " separator. "A, B" gives ["A","B"], while "A,B"
			// stays a single entry.
			String[] whitelistedModels = whiteList.split(", ");
			boolean isWhitelisted = member(Build.MODEL, whitelistedModels);
			String blackList = mContainer.getString("checkCapture.devices.unsupportedModels");
			boolean blacklistIsEmpty = blackList.length() == 0;
			String[] blacklistedModels = blackList.split(", ");
			boolean isBlacklisted = member(Build.MODEL, blacklistedModels);

			// A model on the whitelist is supported even if it is also on the blacklist. Otherwise
			// a non-empty blacklist admits every unlisted model, and two empty lists admit all
			// models. For example, whitelist "X", an empty blacklist and model "Y" give false.
			isDeviceSupported = isWhitelisted || (!isBlacklisted && !blacklistIsEmpty) || (whitelistIsEmpty && blacklistIsEmpty);

			String deviceModel = Build.MODEL;

			if (!isDeviceSupported) {
				Log.w(TAG, "Device is not supported for Check Capture: " + Build.MODEL);
				Log.i(TAG, "Check Capture Whitelist: " + whiteList);
				Log.i(TAG, "Check Capture Blacklist: " + blackList);
				CheckCaptureAnalyticsImpl.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_TEST_DEVICE_UNSUPPORTED, deviceModel, null);
			} else {
				Log.i(TAG, "Device is supported for Check Capture: " + Build.MODEL);
				Log.i(TAG, "Check Capture Whitelist: " + whiteList);
				Log.i(TAG, "Check Capture Blacklist: " + blackList);
				CheckCaptureAnalyticsImpl.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_TEST_DEVICE_SUPPORTED, deviceModel, null);
			}
		}
		return isDeviceSupported;
	}


	/**
	 * Uses a case-insensitive exact match and stops at the first hit.
	 */
	private boolean member(String model, String[] groupOfModels) {
		boolean modelisPresent = false;
		for (String modelName : groupOfModels) {
			if (modelName.compareToIgnoreCase(model) == 0 ) {
				modelisPresent = true;
				break;
			}
		}
		return modelisPresent;
	}


}
