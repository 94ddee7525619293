/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it fetches and shows no ad. It only
 * reports loads and shows back to the app the way the SDK's callbacks do.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    public final int width, height;

    public AdSize(int width, int height) { this.width = width; this.height = height; }
}
