/*
 * Exposes two methods to page JavaScript. One opens the scanner activity with request code 2,
 * whose result WebActivity.onActivityResult forwards to the page. The other starts the location
 * permission flow.
 */
package com.example.gdclient;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JsBridge {
    private WebActivity activity;

    JsBridge(WebActivity activity, WebView webView) {
        this.activity = activity;
    }

    // 调用扫码
    @JavascriptInterface
    public void customCodeReader() {
        Log.d("TEST", "customCodeReader: ");
        Intent intent = new Intent(activity, CustomScanActivity.class);
        activity.startActivityForResult(intent, 2);
    }

    // 开启定位
    @JavascriptInterface
    public void customLocation() {
        Log.d("TEST", "customLocation: ");
        this.activity.requestLocationPermission();
    }
}
