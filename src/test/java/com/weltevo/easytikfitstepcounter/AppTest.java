/*
 * Drives the app the way the page and the device would: codes go in through the JsBridge, time
 * passes on the main looper, and each test checks the last page call, the views, the saved
 * preferences or the intents the activity started. Each test begins on a fresh activity from
 * Launch.start, and the steps within a test depend on the state the earlier steps left behind.
 */
package com.weltevo.easytikfitstepcounter;

import static com.weltevo.easytikfitstepcounter.Launch.idle;
import static com.weltevo.easytikfitstepcounter.Launch.lastPageCall;
import static com.weltevo.easytikfitstepcounter.Launch.page;
import static com.weltevo.easytikfitstepcounter.Launch.pageLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.weltevo.easytikfitstepcounter.core.JsBridge;

import consent.messaging.platform.api.ConsentPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private MainActivity activity;

    @Before
    public void start() {
        // Launch.start also adds an accelerometer, so walked samples reach StepService.
        activity = Launch.start();
    }

    private void call(String code) {
        // Passes 0 as the second argument, then lets 100 ms pass so that work posted to the main
        // looper runs before the asserts.
        page(activity).call(code, 0);
        idle(100);
    }

    private boolean shown(int id) { return activity.findViewById(id).getVisibility() == View.VISIBLE; }

    private String opened() {
        // Takes the next started intent in order, so each call that opens a screen must be
        // followed by exactly one opened().
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i == null ? null : i.getAction() + " " + i.getData();
    }

    @Test
    public void startLoadsPageWithBridgeAndHidesSplashAfterAdsStart() {
        // Only create has run here, yet the page URL and the bridge are already in place.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals("file:///android_asset/index.html", lastPageCall(activity));
        assertTrue(page(activity) instanceof JsBridge);
        controller.start().resume();
        idle(400);
        // View l is still shown 400 ms after resume and is hidden 200 ms later.
        assertTrue(shown(R.id.l));
        idle(200);
        assertFalse(shown(R.id.l));
    }

    @Test
    public void consentFormIsShownAdsStartAndThePageCanShowItAgain() {
        assertEquals(3, ConsentPlatform.getConsentInfo(activity).getConsentStatus());
        assertEquals("javascript:js_cs()", lastPageCall(activity));
        assertFalse(activity.adManager.firstLoad);
        // Putting status 2 in the stored preferences shows that cs sets it back to 3.
        activity.getSharedPreferences("consent_platform", Context.MODE_PRIVATE).edit().putInt("status", 2).commit();
        call("cs");
        assertEquals(3, ConsentPlatform.getConsentInfo(activity).getConsentStatus());
    }

    @Test
    public void adSlotsLoadOnceAMinuteAndClosingTheThirdTellsThePage() {
        call("al3");
        call("as3");
        assertEquals("javascript:js_ad_c()", lastPageCall(activity));
        // rf replaces the last page call, so an old js_ad_c cannot make the next assertNotEquals
        // fail wrongly.
        call("rf");
        call("al3");
        call("as3");
        assertNotEquals("javascript:js_ad_c()", lastPageCall(activity));
        // Moving appTime3 back by 61 lets the third slot load again.
        activity.stepTracker.appTime3 -= 61;
        call("al3");
        call("as3");
        assertEquals("javascript:js_ad_c()", lastPageCall(activity));
    }

    @Test
    public void startingTrackingSavesItAndAddsTheBanner30sLater() {
        ViewGroup banner = activity.findViewById(R.id.a);
        call("rp_strt");
        assertTrue(activity.getSharedPreferences("data_state", Context.MODE_PRIVATE).getBoolean("STRT", false));
        // No child is in view a after 29 s; one AdView is there after 30 s.
        idle(29000);
        assertEquals(0, banner.getChildCount());
        idle(1000);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // Once started, the next start adds the banner as soon as ads start.
        activity = Launch.start();
        assertTrue(((ViewGroup) activity.findViewById(R.id.a)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void permissionRequestsTellThePageTheResult() {
        String[] activityRecognition = {Manifest.permission.ACTIVITY_RECOGNITION}, notifications = {Manifest.permission.POST_NOTIFICATIONS};
        call("rp_act");
        assertEquals(80, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The result is passed back with the same code the request used.
        activity.onRequestPermissionsResult(80, activityRecognition, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:js_rp_act('')", lastPageCall(activity));
        call("rp_ntf");
        assertEquals(81, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(81, notifications, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:js_npd('')", lastPageCall(activity));
        // The flag is still false after a notification result, even though the earlier result was
        // a grant.
        assertFalse(activity.activityPermissionGranted);
        activity.onRequestPermissionsResult(81, notifications, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:js_rp_ntf('')", lastPageCall(activity));
    }

    @Test
    public void pageLoadTellsThePageWhatIsGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // With only activity recognition granted, the load reports just that one.
        pageLoaded(activity);
        assertEquals("javascript:js_rp_act_gr()", lastPageCall(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.stepTracker.started = true;
        pageLoaded(activity);
        assertEquals("javascript:js_rp_gr('')", lastPageCall(activity));
    }

    @Test
    public void backFollowsSplashDialogsAndOverlay() {
        // Right after start, back gets js_cs(); after 1 s it gets js_exit(). Each back below
        // depends on the state the previous lines left.
        activity.onBackPressed();
        assertEquals("javascript:js_cs()", lastPageCall(activity));
        idle(1000);
        activity.onBackPressed();
        assertEquals("javascript:js_exit()", lastPageCall(activity));
        page(activity).call2("do", 1);
        activity.onBackPressed();
        assertEquals("javascript:js_back()", lastPageCall(activity));
        assertFalse(activity.dialogs.dialogActive);

        activity.stepTracker.started = true;
        activity.activityPermissionGranted = true;
        // With tracking started and the permission granted, back after po gives js_back and leaves
        // no dialog pending.
        page(activity).call2("po", 1);
        activity.onBackPressed();
        assertEquals("javascript:js_back()", lastPageCall(activity));
        assertFalse(activity.dialogs.dialogPending);
        // While counting, back gets js_stop_o(); after ps it finishes the activity.
        call("pl");
        activity.onBackPressed();
        assertEquals("javascript:js_stop_o()", lastPageCall(activity));
        call("ps");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptComesAtMostHourlyAndRateOpensTheStore() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        activity.stepTracker.started = true;
        activity.stepTracker.rateCount = 5;
        // A rateCount of 5 at load brings the prompt and resets the count to 0.
        pageLoaded(activity);
        assertEquals("javascript:js_rate()", lastPageCall(activity));
        assertEquals(0, activity.stepTracker.rateCount);
        activity.stepTracker.rateCount = 5;
        // A second load soon after gets the permission call instead of the prompt, even with the
        // count at 5 again.
        pageLoaded(activity);
        assertEquals("javascript:js_rp_gr('')", lastPageCall(activity));
        // ra marks the app as rated and opens the store page for the package.
        call("ra");
        assertTrue(activity.stepTracker.rated);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.weltevo.easytikfitstepcounter", opened());
    }

    @Test
    public void outboundScreensOpenWithTheirIntents() {
        String pkg = activity.getPackageName();
        call("fe");
        assertEquals(Intent.ACTION_VIEW + " mailto:support@app.example?subject=&body=", opened());
        call("ma");
        assertEquals(Intent.ACTION_VIEW + " market://apps/developer?id=example-developer", opened());
        call("pp");
        assertEquals(Intent.ACTION_VIEW + " http://app.example/privacy-policy/?l=en", opened());
        call("pro");
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + pkg + "pro", opened());
        call("sh");
        // sh starts a chooser, and the share intent is read from inside it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Step Counter\nhttps://play.google.com/store/apps/details?id=" + pkg, share.getStringExtra(Intent.EXTRA_TEXT));
        call("bso");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:" + pkg, opened());
        call("bso2");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + pkg, opened());
        // No vendor autostart screen resolves on this device.
        call("aust");
        assertNull(opened());
    }

    @Test
    public void exitStopsTrackingAndFinishes() {
        call("pl");
        // Two steps while counting; drc must stop counting, hide the overlay and save the two
        // steps before finishing.
        Launch.walk(2);
        call("drc");
        assertTrue(activity.isFinishing());
        assertFalse(activity.stepService.overlayVisible);
        assertEquals(2, activity.getSharedPreferences("data_state", Context.MODE_PRIVATE).getInt("STEPS_COUNT", 0));
    }
}
