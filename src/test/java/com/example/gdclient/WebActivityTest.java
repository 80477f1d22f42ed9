/*
 * Tests WebActivity under Robolectric: loading and link handling, back navigation, the file
 * chooser, barcode scanning through CustomScanActivity and location, each started through the
 * WebView's clients or the page's "ynt_android" bridge. Answers to the page are read back from the
 * last script the WebView evaluated, which callback() parses into the JSON handed to
 * callbackHandler. MediaProvider fills in for the device media store the chooser needs, and
 * frame() builds a camera frame the scanner can decode.
 */
package com.example.gdclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static ActivityController<WebActivity> open() {
        // The same url and title extras that MainActivity's "web" call puts on its intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "https://example.com/").putExtra("title", "标题");
        // setup runs create, start and resume, so the page is already loading when a test begins.
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    private static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    private static JsBridge bridge(Activity activity) {
        // The object the activity exposes to page script; tests call its methods directly instead
        // of through JavaScript.
        return (JsBridge) webView(activity).getJavascriptInterface("ynt_android");
    }

    // What the page's callbackHandler was handed last, or null.
    private static JSONObject callback(Activity activity) throws Exception {
        // Runs pending main-thread work first, so a reply posted by the activity has been
        // evaluated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = webView(activity).getLastEvaluatedJavascript();
        // Cuts the 27-character "javascript:callbackHandler(" prefix and the closing two
        // characters, leaving the object literal passed in.
        return js == null ? null : new JSONObject(js.substring("javascript:callbackHandler(".length(), js.length() - 2));
    }

    @Test
    public void pageLoadsWithTitleLinksStayAndBackGoesBackThenCloses() {
        WebActivity activity = open().get();
        ShadowWebView webView = webView(activity);
        assertEquals("https://example.com/", webView.getLastLoadedUrl());
        assertEquals("标题", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());

        // true means the WebView does not load the link itself; the activity loads a same-site
        // link in its own view, as the next check shows.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(activity.findViewById(R.id.webView1), "https://example.com/b"));
        assertEquals("https://example.com/b", webView.getLastLoadedUrl());
        // a link to another site goes to the browser, away from the bridge
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(activity.findViewById(R.id.webView1), "https://other.example/"));
        assertEquals("https://example.com/b", webView.getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/", browser.getDataString());

        // Robolectric's WebView keeps no history of its own: the page's visits are pushed here
        webView.pushEntryToHistory("https://example.com/");
        webView.pushEntryToHistory("https://example.com/b");
        webView.pushEntryToHistory("https://example.com/c");
        // Three entries allow two steps back, one by the on-screen button and one by the back key,
        // while the activity stays open.
        activity.findViewById(R.id.back_btn).performClick();
        activity.onBackPressed();
        assertEquals(2, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With one entry left there is nothing to go back to, so the button closes the activity.
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWithoutHistoryAndBackExitClose() {
        WebActivity activity = open().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        WebActivity exit = open().get();
        // back_exit closes straight away instead of going back.
        exit.findViewById(R.id.back_exit).performClick();
        assertTrue(exit.isFinishing());
    }

    // The device's media store, which Robolectric lacks. Android turns a capture intent's file Uri into a media Uri
    // through it (MediaStore.scanFile) when an app that targets SDK 29 or below starts the chooser.
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers every call with one fixed media Uri under EXTRA_STREAM; the other methods return
         * empty values, since the tests use only call.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void fileChooserHandsThePageThePickedFileTheCameraFileOrNothing() throws Exception {
        // Registered under the "media" authority before the activity opens, so the chooser's file
        // scan can reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        WebActivity activity = open().get();
        WebChromeClient chrome = webView(activity).getWebChromeClient();
        Object[] given = new Object[1];
        // Stores what the page receives so each case can check it; null stands for a cancel.
        ValueCallback<Uri[]> callback = uris -> given[0] = uris;
        Uri picked = Uri.parse("content://media/external/images/media/7");

        // Passing null params shows the activity builds its chooser without them.
        chrome.onShowFileChooser(activity.findViewById(R.id.webView1), callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A result with data hands the page that Uri alone, and a media-scan broadcast is still
        // sent.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) given[0]);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lastBroadcast().getAction());

        chrome.onShowFileChooser(activity.findViewById(R.id.webView1), callback, null);
        // RESULT_OK with no data means the camera took a picture: the page gets the capture file
        // in the external storage root, and that file is the one scanned.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Uri camera = ((Uri[]) given[0])[0];
        assertEquals(Environment.getExternalStorageDirectory(), new File(camera.getPath()).getParentFile());
        assertEquals(camera, lastBroadcast().getData());

        chrome.onShowFileChooser(activity.findViewById(R.id.webView1), callback, null);
        // A cancel hands the page null, releasing its callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(given[0]);

        // before Android 5.0 the WebView hands its callback to openFileChooser
        ValueCallback<Uri> legacy = uri -> given[0] = uri;
        // Called by reflection because openFileChooser is not one of WebChromeClient's public
        // methods; the activity's client declares it with this signature.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(chrome, legacy, "image/*", "");
        // The legacy path uses the same request code 1 as the newer chooser.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Delivers the result straight to the legacy handler; with RESULT_OK and no data the page
        // gets the camera file, the same Uri the last broadcast scanned.
        activity.handleLegacyFileResult(Activity.RESULT_OK, null);
        assertEquals(lastBroadcast().getData(), given[0]);
    }

    private static Intent lastBroadcast() {
        // Broadcasts the app sent, oldest first; the last one belongs to the most recent result.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    // A 640x480 NV21 preview frame showing a QR code of the text.
    private static byte[] frame(String text) throws Exception {
        // Encoded at the frame's own size, 640x480; a set bit marks a dark module.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        // NV21 holds a full 640x480 luminance plane, 307200 bytes, then interleaved chroma at
        // quarter size, 153600 bytes, for 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma; the luminance part is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Row-major luminance: dark modules become 0, light ones 255.
                frame[y * 640 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scannedCodeGoesToThePage() throws Exception {
        WebActivity activity = open().get();
        // Granted before the scan so CustomScanActivity asks for nothing and can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge(activity).customCodeReader();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);

        CustomScanActivity scan = Robolectric.buildActivity(CustomScanActivity.class, request.intent).setup().get();
        // The content view's only child is the SurfaceView that CustomScanActivity set as its
        // content.
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        // Calling surfaceCreated directly hands the activity this holder, which with the
        // permission granted opens the camera.
        scan.surfaceCreated(preview.getHolder());
        // The shadow camera passes the frame to onPreviewFrame, whose decode sets result 3 with
        // the text and finishes.
        shadowOf(scan.camera).invokePreviewCallback(frame("YNT-0042"));
        assertTrue(scan.isFinishing());
        // Delivers the scanner's result code and intent to WebActivity as its activity result for
        // this request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        assertEquals("{\"code\":\"0\",\"type\":\"customCodeReader\",\"data\":\"YNT-0042\"}", callback(activity).toString());
    }

    @Test
    public void scannerRefusedTheCameraAnswersWithoutCode() throws Exception {
        WebActivity activity = open().get();
        // Camera permission is not granted here, so the scanner asks for it on create.
        bridge(activity).customCodeReader();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        CustomScanActivity scan = Robolectric.buildActivity(CustomScanActivity.class, request).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);

        // Refusal finishes the scanner with only the result code 3 set on create and no extra,
        // which the page sees as code -1.
        scan.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scan.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        assertEquals("{\"code\":\"-1\",\"type\":\"customCodeReader\",\"message\":\"未识别到条码\"}", callback(activity).toString());
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void answerLocationPermission(WebActivity activity, int grant) {
        bridge(activity).customLocation();
        // Request code 1 for permissions, distinct from the chooser's activity-result code 1,
        // since the two arrive through different callbacks.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{grant});
    }

    @Test
    public void locationGoesToThePageAndTheClientEndsWithTheScreen() throws Exception {
        // Both permissions are granted and the GPS provider is enabled, so the activity starts the
        // client rather than answering with an error.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<WebActivity> controller = open();
        WebActivity activity = controller.get();
        answerLocationPermission(activity, PackageManager.PERMISSION_GRANTED);

        // AMap's client runs on its own threads; it drops fixes without satellites or altitude as fake
        JSONObject answer = null;
        // Each pass, within 60 seconds of real time, feeds a fresh fix, lets the main looper run
        // one simulated second, then waits half a second for the client's threads before looking
        // for a reply.
        for (long end = System.currentTimeMillis() + 60_000; answer == null && System.currentTimeMillis() < end; ) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.9);
            fix.setLongitude(116.4);
            fix.setAltitude(50);
            Bundle extras = new Bundle();
            extras.putInt("satellites", 8);
            fix.setExtras(extras);
            shadowOf(locationManager()).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(500);
            answer = callback(activity);
        }

        assertEquals("0", answer.getString("code"));
        assertEquals("customLocation", answer.getString("type"));
        // Compared within 0.01 degrees of the fed fix.
        assertEquals(39.9, answer.getJSONObject("data").getDouble("latitude"), 0.01);
        assertEquals(116.4, answer.getJSONObject("data").getDouble("longitude"), 0.01);
        // destroy runs onDestroy, after which the locator holds no client.
        controller.destroy();
        assertNull(activity.locator.client);
    }

    @Test
    public void locationFailsWithGpsOffOrPermissionRefused() throws Exception {
        // GPS off with permission granted gives the service-off message rather than a fix.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WebActivity gpsOff = open().get();
        answerLocationPermission(gpsOff, PackageManager.PERMISSION_GRANTED);
        assertEquals("{\"code\":\"-1\",\"type\":\"customLocation\",\"message\":\"未开启定位服务\"}", callback(gpsOff).toString());

        // A fresh activity, since the first already answered; here the permission is refused.
        WebActivity refused = open().get();
        answerLocationPermission(refused, PackageManager.PERMISSION_DENIED);
        assertEquals("{\"code\":\"-1\",\"type\":\"customLocation\",\"message\":\"申请定位权限失败\"}", callback(refused).toString());
    }
}
