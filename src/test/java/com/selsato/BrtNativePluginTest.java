package com.selsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.selsato.realtime.metropoline.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the app as the web app does: MainActivity starts, then each action goes through
 * Cordova's JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BrtNativePluginTest {
    private MainActivity activity;
    private WebView webView;
    private ExposedJsApi bridge;
    private int bridgeSecret;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        String url = shadowWebView.getLastLoadedUrl();
        // Finish the page load as a real WebView would, then get the secret as cordova.js does.
        shadowWebView.getWebViewClient().onPageStarted(webView, url, null);
        shadowWebView.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowWebView.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        bridgeSecret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
    }

    /** Calls an action the way cordova.exec does and returns what the bridge queued back. */
    private String exec(String action) throws Exception {
        String queued = bridge.exec(bridgeSecret, "BrtNativePlugin", action, "cb1", "[]");
        return queued == null ? "" : queued;
    }

    @Test
    public void appLoadsWebAppAndBridgeReachesPlugin() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(exec("getOldBuses").endsWith(" S01 cb1 []"));
    }
}
