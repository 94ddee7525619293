/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it fetches and shows no ad. It only
 * reports loads and shows back to the app the way the SDK's callbacks do.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}

    public void onAdShowedFullScreenContent() {}
}
