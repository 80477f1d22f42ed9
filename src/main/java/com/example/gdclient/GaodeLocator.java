/*
 * Wraps a location client that reports the first successful fix to the web page as a
 * "customLocation" callback and then stops itself. The constructor configures the client and
 * attaches the listener, and startLocation begins updates. stopLocation and destroyClient both
 * release the client; destroyClient also detaches the listener and clears the reference.
 * WebActivity builds a fresh instance for each request and destroys the previous one.
 */
package com.example.gdclient;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GaodeLocator {
    private WebActivity activity;
    AMapLocationClient client;
    AMapLocationListener listener;
    public  GaodeLocator(WebActivity activity) {
        this.activity = activity;
        client = new AMapLocationClient(activity);
        AMapLocationClientOption option = new AMapLocationClientOption();
        // 设置网络请求超时时间
        option.setHttpTimeOut(5000);
        // 设置模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔
        option.setInterval(1000);
        // 是否返回地址
        option.setNeedAddress(true);
        // 是否允许模拟位置
        option.setMockEnable(false);
        // 是否开启缓存
        option.setLocationCacheEnable(false);
        // 设置选项
        client.setLocationOption(option);

        listener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // Error code 0 marks a successful fix; other codes are only printed, the client
                // keeps running, and the page gets no callback.
                if(amapLocation.getErrorCode() == 0) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("latitude", amapLocation.getLatitude());
                        data.put("longitude", amapLocation.getLongitude());
                        // Stopping before the callback keeps later periodic fixes from sending a
                        // second result.
                        stopLocation();
                        GaodeLocator.this.activity.sendJsCallback("customLocation", "0", data, null, null);
                    } catch(JSONException e) {
                        Log.e("GaodeClient", e.getMessage(), e);
                    }
                } else {
                    System.out.println(amapLocation.getErrorCode());
                    System.out.println(amapLocation.getErrorInfo().toString());
                }
            }
        };

        // 设置定位回调
        client.setLocationListener(listener);
    }

    public boolean startLocation() {
        if (this.client != null) {
            // 启动定位
            this.client.startLocation();
            return true;
        }
        return false;
    }

    /**
     * Unlike destroyClient, this keeps the field and listener, and it returns true even when there
     * is no client.
     */
    public boolean stopLocation() {
        if(this.client != null) {
            this.client.stopLocation();
            this.client.onDestroy();
        }
        return true;
    }

    public void destroyClient() {
        if(client != null) {
            client.stopLocation();
            client.onDestroy();
            client.unRegisterLocationListener(listener);
            listener = null;
        }
        // A null field makes any later startLocation on this instance return false.
        client = null;
    }
}
