/*
 * Runs a one-shot AMap location request each time the service is started and uploads the result as
 * JSON for the stored master id. onCreate builds the client and the reused LocationInfo.
 * onStartCommand asks for a fix, onLocationChanged fills the info and calls uploadLocation, and
 * onDestroy stops and destroys the client. A failed fix is only logged, and nothing is uploaded
 * for it.
 */
package com.mivavel.gf.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.LocationInfo;
import com.mivavel.gf.model.Status;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.PreferenceUtil;
import com.mivavel.gf.utils.ResponseConfig;

public class LocationService extends Service implements AMapLocationListener {
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * 10 * 60 * 1000 = 600000 milliseconds, ten minutes, given to setInterval.
     */
    private static final long sepTime = 10 * 60 * 1000;
    /**
     * One instance is reused for every fix, so a field that is not overwritten keeps the earlier
     * fix's value. The province is the only field guarded against null.
     */
    private LocationInfo info;
    private Gson gson;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        info = new LocationInfo();
        gson = new Gson();
        initLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With once-location set in initLocation, each start command asks for a fresh single fix.
        mlocationClient.startLocation();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mlocationClient.stopLocation();
        mlocationClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Only error code 0 is taken as a valid fix; anything else falls through to the log.
            if (aMapLocation.getErrorCode() == 0) {

                //定位成功回调信息，设置相关消息
                info.setLatitude(aMapLocation.getLatitude());//获取纬度
                info.setLongitude(aMapLocation.getLongitude());//获取经度
                info.setAddress(aMapLocation.getAddress());//地址
                if (aMapLocation.getProvince() != null)
                    info.setProvinceName(aMapLocation.getProvince());//省信息
                info.setCityName(aMapLocation.getCity());//城市信息
                info.setDistrictName(aMapLocation.getDistrict());//城区信息
                info.setStreet(aMapLocation.getRoad());//街道信息
                //上传地址信息
                uploadLocation(info);
            } else {
                //显示错误信息
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo() + ", locationDetail:" + aMapLocation.getLocationDetail());
            }
        }
    }

    private void initLocation() {
        //初始化client
        mlocationClient = new AMapLocationClient(this.getApplicationContext());
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setOnceLocation(true);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        mlocationClient.setLocationListener(this);
        mLocationOption.setInterval(sepTime);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }

    private void uploadLocation(LocationInfo info) {
        String url = "https://api.example/bee/master/" + PreferenceUtil.getInstance(getApplicationContext()).getMasterId() + URLConstant.LOCATION;
        if (!TextUtils.isEmpty(url)) {
            String data = gson.toJson(info);
            HttpUtil.getInstance().post(url, data, "", new HttpUtil.CallBack() {
                @Override
                public void success(String result) {
                    // config decides from the status code whether the status info is logged; the
                    // response is not used otherwise.
                    Status status = gson.fromJson(result, Status.class);
                    boolean flag = ResponseConfig.newInstance(getApplicationContext()).config(status.getStatusCode());
                    if (flag) {
                        Log.i("Location", status.getStatusInfo());
                    }
                }

                @Override
                public void fail(String error) {
                    Log.e("Location", error);
                }
            });
        }
    }
}
