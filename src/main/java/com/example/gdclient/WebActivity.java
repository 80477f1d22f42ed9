/*
 * Hosts a WebView for the URL and title passed in the intent and exposes JsBridge to the page as
 * "ynt_android". Results go back by calling the page's callbackHandler with a JSON object of type,
 * code, data and message. Location runs from JsBridge through the permission request and
 * onRequestPermissionsResult to startLocation and a GaodeLocator. Scans return through
 * onActivityResult with request code 2. File inputs go through launchFileChooser and back through
 * onActivityResult to the pending ValueCallback.
 */
package com.example.gdclient;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends ComponentActivity {

    private WebView webView;
    private TextView titleText;
    /**
     * Pending file-input callbacks: one for the older openFileChooser path and one for
     * onShowFileChooser. Each is cleared after one delivery.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Target file the camera writes to. It becomes the result when the chooser returns no intent.
     */
    private Uri cameraUri;

    /**
     * Holds at most one locator. It is replaced on each startLocation and destroyed in onDestroy.
     */
    GaodeLocator locator;

    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-only location counts as off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // 启动文件选择器
    private void launchFileChooser() {
        String sdPath = Environment.getExternalStorageDirectory() + File.separator;
        // The file name is the current time in milliseconds, so each launch targets a new file.
        String fileName = System.currentTimeMillis() + ".jpg";
        cameraUri = Uri.fromFile(new File(sdPath + fileName));
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*,video/*");
        Intent chooser = Intent.createChooser(pickIntent, "选择上传方式");
        // Adds camera capture as an extra option beside the gallery picker. Request code 1 is not
        // checked later, since onActivityResult treats every non-scanner result as a file result.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent} );
        startActivityForResult(chooser, 1);
    }

    // 通知媒体文件（图片）已经准备好
    private void scanMediaFile() {
        Intent imageFileScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        imageFileScanIntent.setData(cameraUri);
        // Asks the media scanner to index the camera file. This also runs when the user picked an
        // existing image.
        this.sendBroadcast(imageFileScanIntent);
    }

    // 开启定位
    public void startLocation() {
        if(isGpsEnabled()) {
            // The previous client is destroyed first so an earlier request does not keep
            // reporting.
            if(locator != null) {
                locator.destroyClient();
            }
            locator = new GaodeLocator(this);
            locator.startLocation();
        } else {
            // Code "-1" with a message and no data signals failure to the page.
            sendJsCallback("customLocation", "-1", null, "未开启定位服务", null);
        }
    }

    // 申请定位权限
    public void requestLocationPermission() {
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Both branches make the same request; request code 1 routes the answer to
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A scanner result is request 2 with result code 3. A missing "result" extra gives code
        // "-1". Other result codes for request 2 fall through to the file handlers, which return
        // early when no callback is pending.
        if(requestCode == 2 && resultCode == 3) {
            String result = intent != null ? intent.getStringExtra("result") : null;
            sendJsCallback("customCodeReader", result != null ? "0" : "-1", result, result == null ? "未识别到条码" : null, null);
            return;
        }
        // Picks the handler that matches the callback type the WebView used to start the chooser.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.handleFileResult(resultCode, intent);
        } else {
            this.handleLegacyFileResult(resultCode, intent);
        }
    }

    // 点击返回键上一页面退出程序
    @Override
    public void onBackPressed() {
        // Back goes through web history first and leaves the activity only from the first page.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty VM policy turns off StrictMode VM checks, so handing the file URI to the camera
        // is not rejected on newer Android versions.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        setContentView(R.layout.activity_web);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        webView = this.findViewById(R.id.webView1);
        titleText = this.findViewById(R.id.title_text);
        titleText.setText(title);

        this.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        this.findViewById(R.id.back_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button closes the activity regardless of web history.
                finish();
            }
        });

        // webview设置
        WebSettings webSettings = webView.getSettings();
        // 支持js脚本
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);

        // 设置定位的权限为true
        webSettings.setGeolocationEnabled(true);
        // 设置可以支持缩放
        webSettings.setSupportZoom(true);
        // 设置出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        // 扩大比例
        webSettings.setUseWideViewPort(true);
        // 自适应屏幕
        webSettings.setLoadWithOverviewMode(true);

        // 设置缓存
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // 禁止拒绝访问文件和从文件访问内容的标识
        webSettings.setAllowFileAccess(false);
        // 禁止在文件上下文中加载的JavaScript可以访问其他文件中的内容
        webSettings.setAllowFileAccessFromFileURLs(false);
        // 移除search框拦截
        this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        this.webView.removeJavascriptInterface("accessibility");
        this.webView.removeJavascriptInterface("accessibilityTraversal");

        // 禁止保存密码表单
        webSettings.setSavePassword(false);

        // 加载url
        this.webView.loadUrl(url);
        // 替换掉原来的WebViewClient,本站网页留在WebView里加载,防止调起系统浏览器;
        // 他站的链接交给系统浏览器,不让它们拿到js接口
        this.webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The home origin is re-read from the intent on each navigation. A link stays in
                // the WebView only when both scheme and authority (host plus port) match, so a
                // switch from https to http or a different port sends it outside.
                Uri home = Uri.parse(getIntent().getStringExtra("url"));
                Uri link = Uri.parse(url);
                if(TextUtils.equals(home.getScheme(), link.getScheme()) && TextUtils.equals(home.getAuthority(), link.getAuthority())) {
                    view.loadUrl(url);
                } else {
                    try {
                        // If no installed app handles the link, the error is logged and nothing
                        // loads.
                        startActivity(new Intent(Intent.ACTION_VIEW, link));
                    } catch(ActivityNotFoundException e) {
                        Log.e("WebActivity", e.getMessage(), e);
                    }
                }
                // Returning true in both branches tells the WebView this method handled the
                // navigation.
                return true;
            }

        });

        // 重写chromeclient用于处理文件选择
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                // Storing the callback lets onActivityResult deliver the choice; returning true
                // makes the page wait for that callback.
                filePathCallbacks = valueCallback;
                launchFileChooser();
                return true;
            }

            // 早于5.0版本的文件选择
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                fileCallback = valueCallback;
                launchFileChooser();
            }
        });

        // 设置js调用java
        this.webView.addJavascriptInterface(new JsBridge(this, webView), "ynt_android");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(locator != null) {
            // Releases the location client so it does not outlive the activity.
            locator.destroyClient();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Requires exactly one granted result, matching the single permission requested.
                // An empty array from an interrupted request counts as failure.
                if(grantResults.length == 1 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocation();
                } else {
                    // 定位失败，返回
                    sendJsCallback("customLocation", "-1", null, "申请定位权限失败", null);
                }
            }
        }
    }

    // 早于5.0版本文件返回处理
    public void handleLegacyFileResult(int resultCode, Intent intent) {
        if(fileCallback == null) {
            return;
        }
        if(resultCode == RESULT_OK){
            // 通知图库更新
            scanMediaFile();
            // A null intent is taken to mean the camera wrote to cameraUri.
            if(intent != null){
                fileCallback.onReceiveValue(intent.getData());
            }else {
                fileCallback.onReceiveValue(cameraUri);
            }
        }else{
            // Reporting null on cancel ends the page's pending file input.
            fileCallback.onReceiveValue(null);
        }
        // Clearing the callback keeps a later result from being delivered twice.
        fileCallback = null;
    }

    // 回调js方法
    public void sendJsCallback(String type, String code, Object data, String message, ValueCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            // A successful location yields, for example, code "0", type "customLocation" and data
            // holding latitude and longitude. A successful scan puts the scanned string in data.
            jsonObject.put("code", code);
            jsonObject.put("type", type);
            if(data != null) {
                jsonObject.put("data", data);
            }

            if(message != null) {
                jsonObject.put("message", message);
            }

            String json = jsonObject.toString();
            // evaluateJavascript must run on the UI thread, and post lets sendJsCallback be called
            // from any thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The JSON text is spliced in as a literal object argument, and the leading
                    // "javascript:" is parsed as a statement label.
                    webView.evaluateJavascript("javascript:callbackHandler("+json+");", callback);
                }
            });

        } catch(JSONException e) {
            Log.e("WebActivity", e.getMessage(), e);
        }
    }

    // 5.0版本以上文件返回处理(5.0)
    public void handleFileResult(int resultCode, Intent intent) {
        if(filePathCallbacks == null) {
            return;
        }
        if(resultCode == RESULT_OK){
            // 通知图库更新
            scanMediaFile();

            // A picked item supplies its URI. An intent without data reports null, and no intent
            // means the camera file.
            if(intent != null){
                Uri data = intent.getData();
                if(data != null){
                    filePathCallbacks.onReceiveValue(new Uri[]{data});
                }else{
                    filePathCallbacks.onReceiveValue(null);
                }
            }else{
                filePathCallbacks.onReceiveValue(new Uri[]{ cameraUri });
            }
        }else{
            filePathCallbacks.onReceiveValue(null);
        }
        // Cleared so the next chooser starts with no stale callback.
        filePathCallbacks = null;
    }
}
