/*
 * Controls the splash timeout, three separately throttled interstitial slots and one banner for
 * MainActivity. Each slot holds at most one loaded ad. load* fetches an ad only when the slot is
 * empty and its AppState timestamp is over 60 seconds old, show* displays the ad if present, and
 * the full-screen callbacks empty the slot on dismissal or show failure. startAds, called from
 * ConsentManager's callbacks, clears firstLoad so the banner may load, and hides the splash after
 * half a second.
 */
package com.weltevo.easytikfitstepcounter.core;

import android.os.Handler;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.weltevo.easytikfitstepcounter.MainActivity;
import com.weltevo.easytikfitstepcounter.R;

public class AdManager {

    private final MainActivity activity;
    /**
     * Set only after a banner was added without error, so loadBanner adds at most one banner but
     * can retry after an exception.
     */
    private boolean bannerShown = false;
    /**
     * Blocks loadBanner until startAds has run.
     */
    public boolean firstLoad = true;
    /**
     * Read by MainActivity.onBackPressed to ignore back presses; cleared by hideSplashLayout.
     */
    public boolean splashVisible = true;
    /**
     * Null means the slot is empty and may load again.
     */
    private InterstitialAd interstitialOne;
    private InterstitialAd interstitialTwo;
    private InterstitialAd interstitialThree;

    public AdManager(MainActivity activityRef) {
        activity = activityRef;
        // Fallback that hides the splash after 10 seconds even if consent handling never reaches
        // startAds; the no-argument Handler posts to the constructing thread's looper.
        new Handler().postDelayed(this::hideSplashScreen, 10000L);
    }

    // each load slot may be attempted at most once per minute
    private boolean canLoadFirstAd() {
        try {
            // Whole seconds are compared with appTime, which is stored as soon as the check
            // passes, before any load result, so a failed load still blocks the slot for a minute.
            // Example: appTime 1000 and now 1030 give 30, so false; now 1061 gives 61, stores 1061
            // and returns true. Math.abs also lets a clock set back by over a minute pass, and a
            // null stepTracker is logged and yields false.
            long timestamp = System.currentTimeMillis() / 1000;
            if (Math.abs(timestamp - activity.stepTracker.appTime) > 60) {
                activity.stepTracker.appTime = timestamp;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same throttle as canLoadFirstAd, kept in appTime2.
     */
    private boolean canLoadSecondAd() {
        try {
            long timestamp = System.currentTimeMillis() / 1000;
            if (Math.abs(timestamp - activity.stepTracker.appTime2) > 60) {
                activity.stepTracker.appTime2 = timestamp;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same throttle, kept in appTime3.
     */
    private boolean canLoadThirdAd() {
        try {
            long timestamp = System.currentTimeMillis() / 1000;
            if (Math.abs(timestamp - activity.stepTracker.appTime3) > 60) {
                activity.stepTracker.appTime3 = timestamp;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void loadFirstAd() {
        try {
            // The throttle is consulted only when the slot is empty, so a held ad doesn't use up
            // the minute window.
            if (interstitialOne == null && canLoadFirstAd()) {
                AdRequest req = new AdRequest.Builder().build();
                InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID_1", req, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The dismiss and show-failure callbacks empty the slot so the next
                        // loadFirstAd can fetch a replacement.
                        interstitialOne = ad;
                        interstitialOne.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialOne = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adErr) {
                                interstitialOne = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadError) {
                        // The slot stays empty, and the next attempt must wait out the 60-second
                        // window.
                        interstitialOne = null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSecondAd() {
        try {
            if (interstitialTwo == null && canLoadSecondAd()) {
                AdRequest req = new AdRequest.Builder().build();
                InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID_2", req, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialTwo = ad;
                        interstitialTwo.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialTwo = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adErr) {
                                interstitialTwo = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadError) {
                        interstitialTwo = null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadThirdAd() {
        try {
            if (interstitialThree == null && canLoadThirdAd()) {
                AdRequest req = new AdRequest.Builder().build();
                InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID_3", req, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialThree = ad;
                        interstitialThree.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialThree = null;
                                // Unlike the other two slots, dismissing this ad also notifies the
                                // step service.
                                activity.stepService.notifyAdClosed();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adErr) {
                                interstitialThree = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadError) {
                        interstitialThree = null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideSplashScreen() {
        activity.hideSplashLayout();
    }

    /**
     * No-op while the slot is empty, so a call before the load completes shows nothing.
     */
    public void showFirstAd() {
        try {
            if (interstitialOne != null) interstitialOne.show(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSecondAd() {
        try {
            if (interstitialTwo != null) interstitialTwo.show(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showThirdAd() {
        try {
            if (interstitialThree != null) interstitialThree.show(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadBanner() {
        // Skipped until startAds has cleared firstLoad, and after one banner has been added.
        if (bannerShown || firstLoad) return;
        try {
            // The banner is attached to the container before it loads, and bannerShown is set last
            // so an exception leaves a retry possible.
            RelativeLayout container = activity.findViewById(R.id.a);
            AdView bannerView = new AdView(activity);
            bannerView.setAdSize(AdSize.BANNER);
            bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            container.addView(bannerView);
            bannerView.loadAd(new AdRequest.Builder().build());
            bannerShown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleBanner() {
        // Runs loadBanner after 30 seconds; it still returns early if startAds hasn't run by then.
        new Handler().postDelayed(this::loadBanner, 30000L);
    }

    public void startAds() {
        // Hides the splash half a second after ads start; the 10-second timer from the constructor
        // may fire as well.
        new Handler().postDelayed(this::hideSplashScreen, 500L);
        // Must be cleared before the loadBanner call below, which would otherwise return at once.
        firstLoad = false;
        loadFirstAd();
        // The banner loads here only once tracking has started; otherwise it waits for a later
        // loadBanner call.
        if (activity.stepTracker != null && activity.stepTracker.started) loadBanner();
    }
}
