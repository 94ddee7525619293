/*
 * Finds the web view, gives it to the activity, lets the page run JavaScript with a JsBridge named
 * "Android", and loads the bundled page. After each page load, the activity checks permissions and
 * ads.
 */
package com.weltevo.easytikfitstepcounter.app2;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltevo.easytikfitstepcounter.MainActivity;
import com.weltevo.easytikfitstepcounter.R;
import com.weltevo.easytikfitstepcounter.core.JsBridge;

/**
 * Binds the page to the activity: JsBridge is the page's "Android" object, and once the page has
 * loaded the activity checks the permissions and offers the rating prompt.
 */
public class WebBridge {

    private final WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public WebBridge(MainActivity activity) {
        webView = activity.findViewById(R.id.webview);
        // StepService sends every page call through this activity field.
        activity.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(activity), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, so a reload repeats both checks.
                activity.checkPermissions();
                activity.showAdsIfReady();
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * StepService.resumeTracking resumes the web view again.
     */
    public void pause() { webView.onPause(); }
}
