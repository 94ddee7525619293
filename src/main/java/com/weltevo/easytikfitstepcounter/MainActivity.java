/*
 * Hosts the step-counter screen and wires its helpers together. onCreate builds ConsentManager and
 * AppState and bumps rateCount, then creates the dialog, web-bridge, step-service and ad helpers,
 * each given this activity. Two flags cache whether activity recognition and notification posting
 * are granted. The check and request methods update these flags and report them to the page in
 * webView through javascript: URLs. Lifecycle callbacks save state on pause, resume tracking after
 * a pause and release the step service on destroy, while onBackPressed works through splash,
 * dialog and overlay states before finishing.
 */
package com.weltevo.easytikfitstepcounter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltevo.easytikfitstepcounter.app2.StepService;
import com.weltevo.easytikfitstepcounter.app2.WebBridge;
import com.weltevo.easytikfitstepcounter.core.AdManager;
import com.weltevo.easytikfitstepcounter.core.AppState;
import com.weltevo.easytikfitstepcounter.core.ConsentManager;
import com.weltevo.easytikfitstepcounter.core.DialogController;

public class MainActivity extends Activity {

    /**
     * AdManager and ConsentManager reach the other helpers and the web view through these public
     * fields instead of holding their own references.
     */
    public AppState stepTracker;
    public AdManager adManager;
    public ConsentManager consentManager;
    public StepService stepService;
    public DialogController dialogs;
    public WebView webView;
    public WebBridge webBridge;

    /**
     * Set by onPause; onResume resumes tracking only when it is true, so the first resume after
     * creation skips that step.
     */
    public boolean resumed = false;
    /**
     * Cached grant flags, set by checkPermissions, the request methods and
     * onRequestPermissionsResult, and read by needsPermissions and onBackPressed.
     */
    public boolean activityPermissionGranted = false;
    public boolean notificationPermissionGranted = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);

        // ConsentManager is created before initHelpers builds AdManager, which is why its
        // callbacks check adManager for null before starting ads.
        consentManager = new ConsentManager(this);
        stepTracker = new AppState(this);
        // Incremented once per onCreate; showAdsIfReady offers the rating dialog once this reaches
        // 5.
        stepTracker.rateCount++;
        initHelpers();
    }

    /**
     * Reached from AdManager's delayed hideSplashScreen; clearing splashVisible is what lets
     * onBackPressed stop ignoring back presses.
     */
    public void hideSplashLayout() {
        adManager.splashVisible = false;
        LinearLayout splashOverlay = findViewById(R.id.l);
        splashOverlay.setVisibility(View.GONE);
    }

    /**
     * Every helper is constructed with this activity; AdManager's constructor also schedules the
     * splash to hide after 10 seconds.
     */
    public void initHelpers() {
        dialogs = new DialogController(this);
        webBridge = new WebBridge(this);
        stepService = new StepService(this);
        adManager = new AdManager(this);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);

        // Codes 80 and 81 are the ones passed by requestActivityPermission and
        // requestNotificationPermission; an empty results array, as when the request is
        // interrupted, is handled as a denial.
        switch (code) {
            case 80:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    activityPermissionGranted = true;
                    notifyActivityReady();
                } else {
                    notifyPermissionDenied();
                }
                break;
            case 81:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    notificationPermissionGranted = true;
                    notifyNotificationReady();
                } else {
                    notifyPermissionDenied();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        // Exceptions are logged, so super.onPause still runs even if saving state fails.
        try {
            stepTracker.saveState();
            resumed = true;
            if (webBridge != null) webBridge.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            if (resumed && stepService != null) {
                stepService.resumeTracking();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The step service is released first, then its receiver is unregistered if one exists, all
        // before super.onDestroy.
        try {
            if (stepService != null) {
                stepService.release();
                if (stepService.receiver != null) unregisterReceiver(stepService.receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back presses are resolved in priority order: they are ignored while the splash or a
        // dialog shows, then dismiss the back prompt, exit when tracking hasn't started or neither
        // permission is granted, close a pending rate prompt, stop the overlay, and only otherwise
        // finish the activity.
        if (adManager != null && adManager.splashVisible) return;
        if (dialogs != null && dialogs.dialogVisible) return;
        if (dialogs != null && dialogs.dialogActive) {
            dialogs.dismissBackPrompt();
            return;
        }
        if (stepTracker != null && !stepTracker.started || !activityPermissionGranted && !notificationPermissionGranted && dialogs != null) {
            dialogs.exitApp();
            return;
        }
        if (dialogs != null && dialogs.dialogPending) {
            dialogs.closeRatePrompt();
            return;
        }
        if (stepService != null && stepService.overlayVisible && dialogs != null) {
            dialogs.stopOverlay();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Stops step tracking, then finishes the activity.
     */
    public void finishApp() {
        stepService.stopTracking();
        finish();
    }

    /**
     * Refreshes the grant flags without prompting, then tells the page: js_rp_gr when nothing is
     * missing, otherwise one callback for each permission that is granted.
     */
    public void checkPermissions() {
        if (!activityPermissionGranted) {
            try {
                // Activity recognition is a runtime permission only from Android 10 (Q); below
                // that it counts as granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED)
                    activityPermissionGranted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!notificationPermissionGranted) {
            try {
                // POST_NOTIFICATIONS needs a runtime grant only from Android 13 (TIRAMISU); below
                // that it counts as granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                    notificationPermissionGranted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // needsPermissions also requires stepTracker.started, so with both flags set but tracking
        // not started, the else branch still reports each grant separately.
        if (!needsPermissions()) {
            try {
                webView.loadUrl("javascript:js_rp_gr('')");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (activityPermissionGranted) {
                webView.loadUrl("javascript:js_rp_act_gr()");
            }
            if (notificationPermissionGranted) {
                webView.loadUrl("javascript:js_rp_ntf_gr()");
            }
        }
    }

    public void showAdsIfReady() {
        // Example: rateCount 5, rated false, tracking started and both permissions granted opens
        // the rating dialog; with rateCount 4 or a missing permission nothing happens.
        if (stepTracker != null && !stepTracker.rated && stepTracker.rateCount >= 5) {
            if (dialogs != null && !needsPermissions()) dialogs.rateApp();
        }
    }

    public boolean needsPermissions() {
        // True when tracking state is missing or not started, or when either permission flag is
        // false.
        return stepTracker == null || !stepTracker.started || !activityPermissionGranted || !notificationPermissionGranted;
    }

    public void notifyActivityReady() {
        activityPermissionGranted = true;
        try {
            webView.loadUrl("javascript:js_rp_act('')");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyNotificationReady() {
        try {
            webView.loadUrl("javascript:js_rp_ntf('')");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the activity-recognition flag and tells the page through js_npd;
     * onRequestPermissionsResult calls it for a denial under either request code.
     */
    public void notifyPermissionDenied() {
        activityPermissionGranted = false;
        try {
            webView.loadUrl("javascript:js_npd('')");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android 10 and later, without a grant, this prompts with code 80 and the outcome arrives
     * in onRequestPermissionsResult; otherwise the page is told at once.
     */
    public void requestActivityPermission() {
        if (!activityPermissionGranted) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 80);
                } else {
                    notifyActivityReady();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notifyActivityReady();
        }
    }

    /**
     * Same pattern with code 81 for POST_NOTIFICATIONS on Android 13 and later.
     */
    public void requestNotificationPermission() {
        if (!notificationPermissionGranted) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 81);
                } else {
                    notifyNotificationReady();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notifyNotificationReady();
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The override is applied before super.attachBaseContext because ContextThemeWrapper
        // rejects an override once resources have been created.
        try {
            // keep the layout independent of the system font size
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.fontScale = 1.0f;
            applyOverrideConfiguration(config);
            super.attachBaseContext(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
