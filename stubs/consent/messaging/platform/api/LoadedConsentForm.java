/*
 * Stand-in for the consent platform, which is not rebuilt here. Plain behaviour: consent is
 * required (status 2) and a form is available; once a form has been shown the status is obtained
 * (3). The status is kept in the app's preferences, and every callback is posted to the main looper.
 */
package consent.messaging.platform.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class LoadedConsentForm {

    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(ConsentFormError error); }

    private final ConsentInfo info;

    LoadedConsentForm(ConsentInfo info) { this.info = info; }

    /**
     * The form is taken as answered: consent is obtained and the form reports itself dismissed
     * without an error.
     */
    public void show(Activity activity, OnConsentFormDismissedListener dismissed) {
        info.setConsentStatus(3);
        new Handler(Looper.getMainLooper()).post(() -> dismissed.onConsentFormDismissed(null));
    }
}
