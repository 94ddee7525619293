/*
 * Stand-in for the consent platform, which is not rebuilt here. Plain behaviour: consent is
 * required (status 2) and a form is available; once a form has been shown the status is obtained
 * (3). The status is kept in the app's preferences, and every callback is posted to the main looper.
 */
package consent.messaging.platform.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInfo {

    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }

    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(ConsentFormError error); }

    private final SharedPreferences prefs;

    ConsentInfo(Context context) { prefs = context.getSharedPreferences("consent_platform", Context.MODE_PRIVATE); }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequest request, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() { return prefs.getInt("status", 2); }

    public boolean isConsentFormAvailable() { return true; }

    void setConsentStatus(int status) { prefs.edit().putInt("status", status).commit(); }
}
