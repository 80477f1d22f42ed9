/*
 * Hosts the Flutter UI. On creation it decrypts a map API key using the app's signing-certificate
 * hash, warns if an su binary looks executable, and registers plugins plus a "flutter_web" method
 * channel. It then exits the process if the signature hash does not match. Channel calls either
 * open WebActivity with a URL and title, or register the generated plugins. The class also
 * implements an X509 trust manager that pins the server's RSA public key after the platform's
 * default checks pass.
 */
package com.example.gdclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps2d.MapsInitializer;
import com.tekartik.sqflite.SqflitePlugin;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin;
import io.flutter.plugins.urllauncher.UrlLauncherPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MainActivity extends FlutterActivity implements MethodChannel.MethodCallHandler, X509TrustManager {

    /**
     * Rejects null or empty chains and non-RSA auth types. It then runs every default platform
     * trust manager and finally requires the leaf certificate's public key to equal the embedded
     * one.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if(chain == null)
            throw new IllegalArgumentException("checkServerTrusted:x509Certificate array isnull");

        if(!(chain != null && chain.length > 0))
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");

        if(!(null != authType && authType.equalsIgnoreCase("RSA")))
            throw new CertificateException("checkServerTrusted: AuthType is not RSA");

        // 检查服务器端证书是否可信
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            // A null KeyStore makes the factory use the platform's system CA store.
            trustManagerFactory.init((KeyStore) null);
            for(TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }

        } catch(Exception e) {
            throw new CertificateException(e);
        }

        // 取出服务器端公钥
        RSAPublicKey rsaPublicKey = (RSAPublicKey)chain[0].getPublicKey();
        // NO_WRAP produces one unbroken line, which is why the constant's newlines are stripped
        // before the comparison.
        String encoded = Base64.encodeToString(rsaPublicKey.getEncoded(), Base64.NO_WRAP);

        // 对比避免中间人攻击
        String PUBLIC_KEY ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs0k7JI67MfFZabiUNIMi\n" +
                "UDqaL4VdwtlOm4c2JiAUOdAcmp7Ma3VKlrCwFb2FyT5VeSSapeMqJZ+lL+1aG/rw\n" +
                "r/jt+YRtgdPqqoRqn97eHu/Bqcil1po99X5v13PcJh+uwlRl+5vwhJ9Wk3+xCvnp\n" +
                "xkY32PndXgJdZJv7KMHYoUVxw2d1sWpu55W68ANI4BOomDpNHzmBAVRGYcJXd8n8\n" +
                "fXvlcTdKSmlWSq4TQO01bLAjQdrf7tSILe8tPNMSfByvM623qWxT+NW0Kz6q6LSM\n" +
                "DmLoHS1vniuFqw3ny2Vjjmz2dwHNLHgXtddzD18VMHL00gsRqRWxyiIECYzkIFuq\n" +
                "IwIDAQAB";
        // The Base64 of the encoded key must match character for character, apart from letter
        // case.
        if(!PUBLIC_KEY.replace("\n", "").equalsIgnoreCase(encoded)) {
            throw new CertificateException("checkServerTrusted: Expected public key: "
                    + PUBLIC_KEY +", got public key:" + encoded);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The signature hash serves as the DES key, and only its first 8 hex characters are used.
        // A different signing certificate makes decryption fail, and the ciphertext string itself
        // is then passed on as the key.
        String key = DesUtil.decrypt("oCL+agfyJQyX+qcb4PrQH5nUN23UHv7jiFXi+LLdhZAMunWkzLnowQ==", SignatureVerifier.getAppSignatureHash(this));
        // 设置apikey
        MapsInitializer.setApiKey(key);
        // The same key goes to both the map and location SDKs before WebActivity creates any
        // location client.
        AMapLocationClient.setApiKey(key);
        // 检测是否ROOT
        if(isDeviceRooted()){
            // The root warning is informational only; startup continues after it.
            new AlertDialog.Builder(this)
                    .setTitle("安全漏洞")
                    .setMessage("此设备已root,请注意潜在的安全漏洞")
                    .setPositiveButton("确定", null)
                    .show();
        }

        // 注册一些必要的plugin
        this.registerPlugins();
        // 校验app签名、信息是否被篡改
        SignatureVerifier.verifySignature(this);
    }

    // 注册一些必要的plugin
    public void registerPlugins (){
        // 共享偏好存储
        SharedPreferencesPlugin.registerWith(registrarFor("io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin"));
        // 用于打开url
        UrlLauncherPlugin.registerWith(registrarFor("io.flutter.plugins.urllauncher.UrlLauncherPlugin"));
        // sqf支持
        SqflitePlugin.registerWith(registrarFor("com.tekartik.sqflite.SqflitePlugin"));
        // 注册自定义管理器
        registerWebChannel(registrarFor("io.flutter.plugins.FlutterWebPlugin"));
    }

    // 自定义自底层管理器
    public void registerWebChannel (PluginRegistry.Registrar registrar){
        // Calls on the "flutter_web" channel are dispatched to onMethodCall on this activity.
        MethodChannel channel = new MethodChannel(registrar.messenger(), "flutter_web");
        channel.setMethodCallHandler(this);
    }

    // 注册flutter生产的plugin
    public void registerGeneratedPlugins (){
        GeneratedPluginRegistrant.registerWith(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "web": {
                // 打开新的窗口
                String link_url = call.argument("linkUrl");
                String title = call.argument("title");
                Intent intent = new Intent(getApplicationContext(),WebActivity.class);
                intent.putExtra("url",link_url);
                intent.putExtra("title",title);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                result.success(null);
                break;
            }
            case "enter":{
                this.registerGeneratedPlugins();
                result.success(null);
                break;
            }
            default:
                // Unknown method names reach Dart as a missing-plugin error.
                result.notImplemented();
        }
    }

    // 判断手机是否root了
    public boolean isDeviceRooted() {
        // Checks two common su paths. The device counts as rooted only if a file exists there and
        // its listing shows an executable owner bit.
        if(new File("/system/bin/su").exists() && hasSuPermission("/system/bin/su")) {
            return true;
        }
        return new File("/system/xbin/su").exists() && hasSuPermission("/system/xbin/su");
    }

    // 通过 ls -l 查看su文件的权限位是否可执行
    private boolean hasSuPermission(String path) {
        Process process = null;
        try {
            // Runs ls and reads only the first output line. Any IOException results in false.
            process = Runtime.getRuntime().exec("ls -l " + path);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String input = bufferedReader.readLine();
            if(input != null && input.length() >= 4) {
                // In a listing line such as "-rwsr-xr-x", index 3 is the owner execute slot. Here
                // 's' means setuid plus execute and 'x' means plain execute, so this example
                // returns true.
                char flag = input.charAt(3);
                if(flag == 's' || flag == 'x') {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(process != null) {
                // The finally block destroys the child process on every path, including early
                // returns.
                process.destroy();
            }
        }
        return false;
    }
}
