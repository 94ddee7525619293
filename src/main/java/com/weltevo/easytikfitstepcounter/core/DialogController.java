/*
 * Handles the actions behind the app's overlay dialogs and outbound links. It shows and hides the
 * dialog layers, launches settings, store, mail, share and privacy-policy intents, and notifies
 * the page by loading javascript: URLs into the activity's WebView. The constructor completes the
 * store links with this package name, looks up the dialog views, wires the unlock button and runs
 * a once-per-day check on activity.stepTracker. Only that daily check calls saveState, so changes
 * here to rateTime, rated or rateCount persist only when state is saved elsewhere. Each launching
 * method catches its own exceptions and only prints them.
 */
package com.weltevo.easytikfitstepcounter.core;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.ShareCompat;

import com.weltevo.easytikfitstepcounter.MainActivity;
import com.weltevo.easytikfitstepcounter.R;

import java.security.MessageDigest;
import java.util.Calendar;

public class DialogController {

    /**
     * The page sets and clears dialogActive and dialogPending through JsBridge.call2, and several
     * methods here clear them. dialogVisible follows showDialogs and hideDialogs.
     */
    public boolean dialogActive = false, dialogPending = false, dialogVisible = false;

    private final LinearLayout lockDialog;
    private final FrameLayout dialogsLayout;

    private final MainActivity activity;

    /**
     * Read once from resources and appended as the l parameter of the privacy-policy link.
     */
    private final String lang;

    private String storeUrl = "https://play.google.com/store/apps/details?id=";
    private String marketUrl = "market://details?id=";

    /**
     * The activity's layout must already be set and stepTracker created before construction. The
     * view lookups and setOnClickListener run outside any try, so a missing unlock button throws
     * here. The daily check's own catch absorbs a missing stepTracker.
     */
    public DialogController(MainActivity activity) {
        this.activity = activity;

        String packageName = activity.getPackageName();
        // The package name is appended once here, so storeUrl and marketUrl point at this app's own
        // store listing and openProPage only adds a suffix.
        storeUrl = storeUrl + packageName; marketUrl = marketUrl + packageName;

        lang = activity.getString(R.string.lng);
        dialogsLayout = activity.findViewById(R.id.dialogs);
        lockDialog = activity.findViewById(R.id.dialog_lock);
        // The View argument is ignored; any click on the unlock button hides both dialog layers.
        activity.findViewById(R.id.btn_unlock).setOnClickListener(this::hideDialog);
        checkDailyReset();
    }
    // First ten hex digits of the MD5 of the salted key; empty on failure.
    private String shortHash(String key) {
        try {
            String str = "ca-app-pub-0000000000000000/0000000000" + key;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte[] digestBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            // Each byte is written without zero padding, so 0x05 becomes "5" rather than "05". The
            // 16 MD5 bytes give at least 16 characters, and the first ten are returned.
            for (byte b : digestBytes) sb.append(Integer.toHexString(b & 0xFF));
            String result = sb.toString();
            return result.length() > 10 ? result.substring(0, 10) : result.substring(0, result.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    private void hideDialog(View v) { hideDialogs(); }
    /**
     * Works in seconds. When the stored rateTime is more than 3600 away from now in either
     * direction, it moves rateTime to now in memory and returns true. For example, rateTime 0
     * gives true on the first call and false for any call within the next hour.
     */
    private boolean isHourPassed() {
        try {
            long now = System.currentTimeMillis() / 1000L;
            if (Math.abs(now - activity.stepTracker.rateTime) > 3600L) {
                activity.stepTracker.rateTime = now;
                return true;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }
    // Once the app has two or more launches, a new day (or an empty hash) stores today's hash and sets dayStatus to 0.
    private void checkDailyReset() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // Calendar.MONTH is zero-based, hence the +1. Year, month and day are concatenated
            // without separators before hashing.
            String day = shortHash("" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DAY_OF_MONTH));
            // While launchCount is 0 or 1, the status is 1 and lastDay is left alone. Later, the
            // first construction on a new day stores the hash and saves at once, giving 0. Any
            // later construction that same day matches the saved hash and gives 1.
            if (activity.stepTracker.launchCount < 2 || (!day.isEmpty() && activity.stepTracker.lastDay.equals(day))) {
                activity.stepTracker.dayStatus = 1;
            } else {
                activity.stepTracker.lastDay = day;
                activity.stepTracker.saveState();
                activity.stepTracker.dayStatus = 0;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Picks a vendor autostart screen by a case-insensitive match on Build.MANUFACTURER, covering
     * five makers. Any other maker leaves the intent without a component.
     */
    public void openAutostartSettings() {
        try {
            Intent i = new Intent();
            String m = Build.MANUFACTURER;
            if ("Letv".equalsIgnoreCase(m)) i.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            else if ("vivo".equalsIgnoreCase(m)) i.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            else if ("Honor".equalsIgnoreCase(m)) i.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            else if ("xiaomi".equalsIgnoreCase(m)) i.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            else if ("oppo".equalsIgnoreCase(m)) i.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            // Starts the intent only when some activity resolves it, so a device without that
            // vendor screen does nothing instead of throwing ActivityNotFoundException.
            if (activity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) activity.startActivity(i);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @SuppressLint("BatteryLife")
    public void requestBatteryExemption() {
        try {
            Intent i;
            // The battery-optimisation query and request exist from API 23. An app that is already
            // exempt is sent to the all-apps settings list instead of being asked again, and older
            // releases always get that list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                i = new Intent();
                String pkg = activity.getPackageName();
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(pkg)) {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS));
                } else {
                    i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    i.setData(Uri.parse("package:" + pkg));
                    activity.startActivity(i);
                }
            } else activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS));
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void openAppSettings() {
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Uri.fromParts yields package:<this package>, which the details screen uses to pick
            // this app.
            i.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(i);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Clears dialogActive and calls the page's js_back function.
     */
    public void dismissBackPrompt() { dialogActive = false; activity.webView.loadUrl("javascript:js_back()"); }
    public void hideDialogs() { dialogsLayout.setVisibility(View.GONE); lockDialog.setVisibility(View.GONE); dialogVisible = false; }
    public void showDialogs() { lockDialog.setVisibility(View.VISIBLE); dialogVisible = true; dialogsLayout.setVisibility(View.VISIBLE); }
    /**
     * rateCount is reset before the hour check, so it drops to 0 even when js_rate is suppressed.
     * js_rate runs at most once per hour as measured by rateTime.
     */
    public void rateApp() {
        activity.stepTracker.rateCount = 0;
        if (!isHourPassed()) return;
        activity.webView.loadUrl("javascript:js_rate()");
    }
    public void exitApp() { dialogActive = false; activity.webView.loadUrl("javascript:js_exit()"); }
    public void sendSupportEmail() {
        dialogActive = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("mailto:support@app.example?subject=&body="));
            activity.startActivity(intent);
        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Dismisses first, so the page closes its dialog even if both launches fail. The market:
     * scheme is tried first, and the https link is used when no app accepts it.
     */
    public void openDeveloperPage() {
        dismissBackPrompt();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://apps/developer?id=example-developer")));
        } catch (Exception ignored) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example-developer")));
            } catch (Exception e) { e.printStackTrace(); }
        }
    }
    /**
     * Clears dialogPending rather than dialogActive before calling js_back.
     */
    public void closeRatePrompt() { dialogPending = false; activity.webView.loadUrl("javascript:js_back()"); }
    public void openPrivacyPolicy() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy-policy/?l=" + lang)));
        } catch (Exception e) { e.printStackTrace(); }
    }
    public void openProPage() {
        // The suffix is appended to this package's id, so the link targets a listing whose id is
        // this package name followed by "pro". The https link is used if the market: scheme is not
        // handled.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl + "pro"))); }
        catch (Exception ignored) { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl + "pro"))); } catch (Exception e) { e.printStackTrace(); } }
    }
    public void openRatePage() {
        // rated is set in memory before any launch is attempted, so it stays true even when
        // neither link opens.
        dialogActive = false; activity.stepTracker.rated = true;
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))); }
        catch (Exception ignored) { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))); } catch (Exception e) { e.printStackTrace(); } }
    }
    public void resetExitFlag() { this.dialogActive = false; }
    public void shareApp() {
        try {
            // The shared text is the app name, a newline and the https store link for this
            // package.
            String text = activity.getString(R.string.app_name) + "\n" + storeUrl;
            ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(activity);
            builder.setType("text/plain");
            builder.setText(text);
            builder.startChooser();
        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Clears dialogActive and calls the page's js_stop_o function.
     */
    public void stopOverlay() { dialogActive = false; activity.webView.loadUrl("javascript:js_stop_o()"); }
}
