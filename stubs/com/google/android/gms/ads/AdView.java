/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it fetches and shows no ad. It only
 * reports loads and shows back to the app the way the SDK's callbacks do.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * An empty view of the banner's size.
 */
public class AdView extends View {

    private AdSize adSize;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { adSize = size; }

    public void setAdUnitId(String id) {}

    /**
     * Only sizes the view in pixels; the SDK also fetches an ad.
     */
    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
    }
}
