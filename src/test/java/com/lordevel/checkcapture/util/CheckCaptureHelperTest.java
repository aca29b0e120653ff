/*
 * Tests CheckCaptureHelper's device-support decision, which is driven by three Tag Manager data
 * layer keys and the device model, and the analytics events it and CheckCaptureActivity send. The
 * data layer and the GoogleAnalytics instance outlive each test. So setUp resets the keys and
 * notes how many hits the tracker already holds, and newActions reads only the event actions sent
 * after that mark. Tests move hitsBefore forward again before each further step they want to
 * observe alone.
 */
package com.lordevel.checkcapture.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.lordevel.checkcapture.CheckCaptureActivity;
import com.lordevel.checkcapture.PhoneCamera;
import com.lordevel.checkcapture.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckCaptureHelperTest {
    private static final String FLAG = "checkCapture.isSupportedBySdk";
    private static final String SUPPORTED = "checkCapture.devices.supportedModels";
    private static final String UNSUPPORTED = "checkCapture.devices.unsupportedModels";

    private Context context;
    private DataLayer dataLayer;
    private Tracker tracker;
    private int hitsBefore;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dataLayer = TagManager.getInstance(context).getDataLayer();
        // Resetting the keys to null keeps values pushed by an earlier test from deciding this
        // one.
        dataLayer.push(FLAG, null);
        dataLayer.push(SUPPORTED, null);
        dataLayer.push(UNSUPPORTED, null);
        ShadowBuild.setModel("Pixel 8");
        // GoogleAnalytics as shown keeps one instance and one Tracker per tracking id, so repeated
        // calls with this id give back the same Tracker and its hits.
        tracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
        hitsBefore = tracker.getHits().size();
    }

    private List<String> newActions() {
        List<String> actions = new ArrayList<>();
        List<Map<String, String>> hits = tracker.getHits();
        for (Map<String, String> hit : hits.subList(hitsBefore, hits.size())) {
            // The "&ea" key is where HitBuilders.EventBuilder.setAction stores the action.
            actions.add(hit.get("&ea"));
        }
        return actions;
    }

    private boolean isSupported() {
        return CheckCaptureDependencies.getHelper(context).isCheckCaptureSupported(context, "device-1");
    }

    @Test
    public void deviceSupportIsDecidedByTheContainerFlagAndModelLists() {
        // With the flag and both lists unset, the device counts as supported and no event is sent.
        assertTrue(isSupported());
        assertTrue(newActions().isEmpty());

        dataLayer.push(FLAG, true);
        dataLayer.push(SUPPORTED, "Pixel 7, Pixel 8");
        assertTrue(isSupported());
        assertEquals("capture.helper.device.supported", newActions().get(0));
        // The supported event is labelled with the model name set in setUp.
        assertEquals("Pixel 8", tracker.getHits().get(hitsBefore).get("&el"));

        // This moves the mark, so the next newActions sees only hits from the following call.
        hitsBefore = tracker.getHits().size();
        dataLayer.push(SUPPORTED, "Pixel 7");
        dataLayer.push(UNSUPPORTED, "Pixel 8");
        // Listed as unsupported and absent from the supported list, the model is rejected.
        assertFalse(isSupported());
        assertEquals("capture.helper.device.unsupported", newActions().get(0));
    }

    @Test
    public void listRulesMatchWholeModelNamesIgnoringCase() {
        // A string "true" works as the flag, like a boolean, and "pixel 8" matches the model
        // "Pixel 8".
        dataLayer.push(FLAG, "true");
        dataLayer.push(SUPPORTED, "pixel 8");
        assertTrue(isSupported());

        // a non-empty whitelist and an empty blacklist reject an unlisted model
        dataLayer.push(SUPPORTED, "Pixel");
        assertFalse(isSupported());

        // a non-empty blacklist that omits the model accepts it
        dataLayer.push(SUPPORTED, null);
        dataLayer.push(UNSUPPORTED, "Pixel 9, Pixel 8a");
        // "Pixel 8a" does not match "Pixel 8", so the model is not blacklisted.
        assertTrue(isSupported());
    }

    private List<String> reviewAndUse(String feedback) {
        PhoneCamera.install(true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A small 60 x 30 PNG becomes the review image, passed as bytes in the intent.
        Bitmap.createBitmap(60, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(context, CheckCaptureActivity.class)
                .putExtra("CheckCaptureReviewImageBitmapKey", png.toByteArray())
                .putExtra("CheckCaptureAllowAnalyticFeedbackKey", feedback);
        // setup() runs the activity through create, start and resume. Clicking Use then waits
        // until the activity is finishing, with 10000 passed as the limit, before tearing it down.
        ActivityController<CheckCaptureActivity> screen = Robolectric.buildActivity(CheckCaptureActivity.class, intent).setup();
        screen.get().findViewById(R.id.useButton).performClick();
        PhoneCamera.runUntil(() -> screen.get().isFinishing(), 10000);
        screen.pause().stop().destroy();
        return newActions();
    }

    @Test
    public void reviewAndUseReachTheTrackerUnlessFeedbackIsOff() {
        List<String> actions = reviewAndUse("ENABLED");
        assertEquals(2, actions.size());
        assertEquals("capture.activity.review", actions.get(0));
        assertEquals("capture.activity.use", actions.get(1));

        hitsBefore = tracker.getHits().size();
        // With feedback off, neither review nor use reaches the tracker.
        assertTrue(reviewAndUse("DISABLED").isEmpty());
    }
}
