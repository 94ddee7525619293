/*
 * Stand-in for the consent platform, which is not rebuilt here. Plain behaviour: consent is
 * required (status 2) and a form is available; once a form has been shown the status is obtained
 * (3). The status is kept in the app's preferences, and every callback is posted to the main looper.
 */
package consent.messaging.platform.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentPlatform {

    public interface OnConsentFormLoadSuccessListener { void onConsentFormLoadSuccess(LoadedConsentForm form); }

    public interface OnConsentFormLoadFailureListener { void onConsentFormLoadFailure(ConsentFormError error); }

    public static ConsentInfo getConsentInfo(Context context) { return new ConsentInfo(context); }

    public static void loadForm(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
        ConsentInfo info = getConsentInfo(context);
        new Handler(Looper.getMainLooper()).post(() -> success.onConsentFormLoadSuccess(new LoadedConsentForm(info)));
    }
}
