/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it fetches and shows no ad. It only
 * reports loads and shows back to the app the way the SDK's callbacks do.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * A load always succeeds; a show reports the ad as showed, then as dismissed.
 */
public class InterstitialAd {

    private FullScreenContentCallback callback;

    /**
     * Always posts onAdLoaded and ignores the unit ID and request; the SDK may call
     * onAdFailedToLoad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) { callback = fullScreenContentCallback; }

    public void show(Activity activity) {
        if (callback == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(callback::onAdShowedFullScreenContent);
        main.post(callback::onAdDismissedFullScreenContent);
    }
}
