/*
 * Sets up process-wide state when the app starts: it keeps itself in a static field, starts the
 * Alibaba SDK asynchronously, publishes its media service in a static field once that succeeds,
 * and opens a disk cache named GFCache. When a client id is already stored, it then registers the
 * client with the server by posting device and app version details as JSON. It marks
 * initialization done only when the reply's status code is accepted. The two version helpers read
 * this app's package info and share the info field.
 */
package com.mivavel.gf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.media.utils.Cache;
import com.google.gson.Gson;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.InitModel;
import com.mivavel.gf.model.InitStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.PreferenceUtil;
import com.mivavel.gf.utils.ResponseConfig;

public class GFApplication extends Application {
    public static final String NAMESPACE = "wctest";
    public static GFApplication instance;
    /**
     * Stays null until the asynchronous SDK init succeeds, and stays null if it fails, so callers
     * must check it before uploading.
     */
    public static MediaService service;
    private static final String TAG = GFApplication.class.getSimpleName();
    private PackageManager pm;
    private PackageInfo info;
    public static Cache.DiskBasedCache cache;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        pm = getPackageManager();
        initSDK();
        cache = new Cache.DiskBasedCache(this, "GFCache");
        // Registration runs at startup only when a client id is already stored; TextUtils.isEmpty
        // treats both null and an empty string as missing.
        String client = PreferenceUtil.getInstance(this).getClientId();
        if (!TextUtils.isEmpty(client)) {
            init();
        }
    }

    private void initSDK() {
        AlibabaSDK.asyncInit(getApplicationContext(), new InitResultCallback() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "AlibabaSDK onSuccess");
                service = AlibabaSDK.getService(MediaService.class);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG, "AlibabaSDK onFailure  msg:" + msg + " code:" + code);
            }
        });

    }

    /**
     * 客户端初始化
     */
    public void init() {
        String url = URLConstant.INIT;
        int clientType = 2;
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        String deviceInfo = "android " + Build.VERSION.RELEASE;
        String version = getVersionName();
        int versionCode = getVersionCode();
        String clientId = PreferenceUtil.getInstance(this).getClientId();
        InitModel init = new InitModel(clientType, deviceName, deviceInfo, version, versionCode, clientId);
        String content = new Gson().toJson(init);
        HttpUtil.getInstance().post(url, content, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Log.e("application", result);
                Log.e(TAG, result);
                InitStatus initStatus = new Gson().fromJson(result, InitStatus.class);
                // The init flag is set only for a status code that ResponseConfig accepts; any
                // other code leaves the stored flag as it was.
                if (ResponseConfig.newInstance(getApplicationContext()).config(initStatus.getStatusCode())) {
                    PreferenceUtil.getInstance(getApplicationContext()).setInit(true);
                }
            }

            @Override
            public void fail(String e) {
                Log.e(TAG, e);
            }
        });
    }

    /**
     * 获取版本名称
     */
    public String getVersionName() {
        String versionName = "";
        try {
            info = pm.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            // A lookup failure returns an empty string; otherwise the name gets a leading v, so
            // 1.2 becomes v1.2.
            versionName = "v" + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取版本号
     */
    public int getVersionCode() {
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        try {
            info = pm.getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


}
