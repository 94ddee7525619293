/*
 * Exposes three @JavascriptInterface entry points that page JavaScript can call. call takes a
 * short action code and posts the matching action to the UI thread. From there it is routed to the
 * step service, ad manager, dialogs, consent manager or the activity itself. call2 sets int fields
 * and dialog flags, and call3 sets string settings and date selections; both run directly on the
 * calling thread. A code no switch recognises falls through and does nothing. Settings written by
 * call3 stay in memory until a "stc" call or another saveState persists them.
 */
package com.weltevo.easytikfitstepcounter.core;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.weltevo.easytikfitstepcounter.MainActivity;

public class JsBridge {

    private final MainActivity activity;

    /**
     * The Context is cast to MainActivity, so constructing with any other Context throws
     * ClassCastException.
     */
    public JsBridge(Context c) { activity = (MainActivity) c; }

    @JavascriptInterface
    public void call(String method, int value) { activity.runOnUiThread(() -> dispatchAction(method)); }

    /**
     * Most cases check their target field for null, so a code that arrives before that component
     * exists is dropped rather than thrown.
     */
    private void dispatchAction(String method) {
        switch (method) {
            case "rs": if (activity.stepService != null) activity.stepService.resetCounting(); break;
            case "ra": if (activity.dialogs != null) activity.dialogs.openRatePage(); break;
            case "al": if (activity.adManager != null) activity.adManager.loadFirstAd(); break;
            case "as": if (activity.adManager != null) activity.adManager.showFirstAd(); break;
            case "stc": if (activity.stepTracker != null) activity.stepTracker.saveState(); break;
            case "i": if (activity.stepService != null) activity.stepService.initialize(); break;
            case "l": if (activity.stepService != null) activity.stepService.load(); break;
            case "pl": if (activity.stepService != null) activity.stepService.startCounting(); break;
            case "ps": if (activity.stepService != null) activity.stepService.pauseCounting(); break;
            // The started flag is committed to storage before the banner is scheduled.
            case "rp_strt":
                if (activity.stepTracker != null) {
                    activity.stepTracker.started = true;
                    activity.stepTracker.saveState();
                    activity.adManager.scheduleBanner();
                }
                break;
            case "rg": if (activity.stepTracker != null) activity.stepTracker.goalReached = "2"; break;
            case "stcs": if (activity.stepService != null) activity.stepService.saveServiceState(); break;
            case "htn": if (activity.stepService != null) activity.stepService.historyTableNext(); break;
            case "htp": if (activity.stepService != null) activity.stepService.historyTablePrevious(); break;
            case "al2": if (activity.adManager != null) activity.adManager.loadSecondAd(); break;
            // Passes 1 as refresh's only argument for the page-triggered refresh.
            case "rf": if (activity.stepService != null) activity.stepService.refresh(1); break;
            case "sc": if (activity.stepService != null) activity.stepService.showScore(); break;
            case "hp": if (activity.stepService != null) activity.stepService.historyPrevious(); break;
            case "dar": if (activity.stepService != null) activity.stepService.applyDailyRestart(); break;
            case "drc": activity.finishApp(); break;
            case "fe": if (activity.dialogs != null) activity.dialogs.sendSupportEmail(); break;
            case "ma": if (activity.dialogs != null) activity.dialogs.openDeveloperPage(); break;
            case "rp_act": activity.requestActivityPermission(); break;
            case "as2": if (activity.adManager != null) activity.adManager.showSecondAd(); break;
            case "al3": if (activity.adManager != null) activity.adManager.loadThirdAd(); break;
            case "hcp": if (activity.stepService != null) activity.stepService.historyChartPrevious(); break;
            case "hcl": if (activity.stepService != null) activity.stepService.historyChartLoad(); break;
            case "hcn": if (activity.stepService != null) activity.stepService.historyChartNext(); break;
            case "hr": if (activity.stepService != null) activity.stepService.historyRefresh(); break;
            case "hn": if (activity.stepService != null) activity.stepService.historyNext(); break;
            case "htb": if (activity.stepService != null) activity.stepService.historyTableBack(); break;
            case "as3": if (activity.adManager != null) activity.adManager.showThirdAd(); break;
            case "cs": if (activity.consentManager != null) activity.consentManager.showConsentFormIfAvailable(); break;
            case "sh": if (activity.dialogs != null) activity.dialogs.shareApp(); break;
            case "pp": if (activity.dialogs != null) activity.dialogs.openPrivacyPolicy(); break;
            case "rla": if (activity.dialogs != null) activity.dialogs.resetExitFlag(); break;
            case "pro": if (activity.dialogs != null) activity.dialogs.openProPage(); break;
            case "bso": activity.dialogs.requestBatteryExemption(); break;
            case "aust": activity.dialogs.openAutostartSettings(); break;
            case "bso2": activity.dialogs.openAppSettings(); break;
            case "rp_ntf": activity.requestNotificationPermission(); break;
        }
    }

    @JavascriptInterface
    public void call2(String k, int v) {
        switch (k) {
            case "ha": activity.stepTracker.historyActive = v; break;
            case "hda": activity.stepTracker.historyDateActive = v; break;
            case "do": activity.dialogs.dialogActive = true; break;
            case "dc": activity.dialogs.dialogActive = false; break;
            case "po": activity.dialogs.dialogPending = true; break;
            case "pc": activity.dialogs.dialogPending = false; break;
        }
    }

    @JavascriptInterface
    public void call3(String key, String value) {
        switch (key) {
            case "ss": activity.stepTracker.sensitivity = value; break;
            case "ssg": activity.stepTracker.goal = value; break;
            case "ssl": activity.stepTracker.stepLength = value; break;
            case "sslcb": activity.stepTracker.stepLengthCb = value; break;
            case "sfd": activity.stepTracker.firstDay = value; break;
            case "sdr": activity.stepTracker.dailyRestart = value; break;
            case "sw": activity.stepTracker.weight = value; break;
            case "sh": activity.stepTracker.height = value; break;
            case "skm": activity.stepTracker.activeKm = value; break;
            case "skg": activity.stepTracker.activeKg = value; break;
            case "st": activity.stepTracker.state = value; break;
            case "dasy": activity.stepService.setSelectedYear(value); break;
            case "dasd": activity.stepService.selectedDate = value; break;
        }
    }
}
