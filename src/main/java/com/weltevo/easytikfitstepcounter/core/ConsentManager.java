/*
 * Runs the consent flow that gates ad start. The constructor requests a consent-info update, and
 * the update, form-load and form-dismiss callbacks either show the consent form or call
 * AdManager.startAds. Each callback that starts ads checks adManager for null, because
 * MainActivity creates this object before its helpers. Each dismissal reloads the form, which
 * passes through onConsentFormLoaded again and may show it again or start ads again.
 */
package com.weltevo.easytikfitstepcounter.core;

import consent.messaging.platform.api.ConsentFormError;
import consent.messaging.platform.api.ConsentInfo;
import consent.messaging.platform.api.ConsentPlatform;
import consent.messaging.platform.api.ConsentRequest;
import consent.messaging.platform.api.LoadedConsentForm;

import com.weltevo.easytikfitstepcounter.MainActivity;

public class ConsentManager {
    private final MainActivity activity;
    public ConsentInfo consentInfo;
    private LoadedConsentForm consentForm;

    public ConsentManager(MainActivity activityRef) {
        activity = activityRef;
        try {
            ConsentRequest.Builder params = new ConsentRequest.Builder();
            // Requests are sent with the user marked as not under the age of consent.
            params.setUnderAgeOfConsent(false);
            ConsentRequest req = params.build();
            consentInfo = ConsentPlatform.getConsentInfo(activityRef);
            consentInfo.requestConsentInfoUpdate(activityRef, req, this::onConsentInfoUpdated, reqErr -> onConsentInfoError(reqErr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onConsentFormLoaded(LoadedConsentForm form) {
        consentForm = form;
        // status 2: consent is still required, so the form is shown first
        if (consentInfo.getConsentStatus() == 2) {
            consentForm.show(activity, formErr -> onConsentFormDismissed(formErr));
        } else if (activity.adManager != null) {
            activity.adManager.startAds();
        }
    }

    private void onConsentFormError(ConsentFormError formErr) {
        if (activity.adManager != null) {
            activity.adManager.startAds();
        }
    }

    private void onConsentInfoUpdated() {
        // When a form exists it is loaded and the page is told through js_cs; without one, ads
        // start right away.
        if (consentInfo.isConsentFormAvailable()) {
            loadConsentForm();
            try {
                if (activity.stepService != null) notifyConsentWeb();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (activity.adManager != null) {
            activity.adManager.startAds();
        }
    }

    private void onConsentInfoError(ConsentFormError error) {
        if (activity.adManager != null) {
            activity.adManager.startAds();
        }
    }

    private void onConsentFormDismissed(ConsentFormError error) {
        // Ads start only if the status after dismissal is 3; the form is reloaded either way.
        if (consentInfo.getConsentStatus() == 3 && activity.adManager != null) {
            activity.adManager.startAds();
        }
        loadConsentForm();
    }

    private void onFormDismissedAgain(ConsentFormError error) {
        loadConsentForm();
    }

    public void notifyConsentWeb() {
        try {
            activity.webView.loadUrl("javascript:js_cs()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadConsentForm() {
        try {
            ConsentPlatform.loadForm(activity, this::onConsentFormLoaded, err -> onConsentFormError(err));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the last loaded form on demand; its dismissal only reloads the form and does not start
     * ads.
     */
    public void showConsentFormIfAvailable() {
        try {
            if (consentInfo != null && consentInfo.isConsentFormAvailable()) {
                consentForm.show(activity, err -> onFormDismissedAgain(err));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
