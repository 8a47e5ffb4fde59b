/*
 * Uploads the front and then the back image of an ID document, each with purpose 1, and broadcasts
 * both returned keys. onStartCommand chains two doUpload calls through Callback, so the back
 * upload starts only after the front one succeeds, and the last callback calls doIdCertify. A
 * rejected response, a network failure or an exception stops the service without a broadcast.
 */
package com.mivavel.gf.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mivavel.gf.constant.ActionConstant;
import com.mivavel.gf.model.UploadStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.net.Image;
import com.mivavel.gf.utils.ResponseConfig;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * 上传图片：身份审核
 */
public class UploadIDService extends Service {

    private boolean isIdFSuccess = false;
    private boolean isIdBSuccess = false;
    /**
     * Kept across start commands and overwritten by each new successful upload; doIdCertify reads
     * it.
     */
    private String faceImage;
    private String backImage;
    private static final int TYPE_ID_FORE = 1;
    private static final int TYPE_ID_BACK = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("service", "create");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            Log.e("service", "intent = null");
            return 0;
        }

        // The first path is the front and the second the back. A list with a single path makes
        // paths.get(1) throw, and the inner catch turns that into stopSelf.
        final List<String> paths = intent.getStringArrayListExtra("paths");
        if (paths == null || paths.size() == 0) {
            Log.e("service", "paths = null");
            return 0;
        }
        try {
            Log.e("service","upload start");
            // The back upload is started only from this success callback.
            doUpload(1, paths.get(0), TYPE_ID_FORE,new Callback() {
                @Override
                public void callback() {
                    try {
                        doUpload(1, paths.get(1), TYPE_ID_BACK, new Callback() {
                            @Override
                            public void callback() {
                                doIdCertify();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopSelf();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private interface Callback {
        void callback();
    }

    private void doUpload(int purpose, String path, final int imageType, final Callback callback) throws Exception{
        Hashtable<Object, Object> ht = new Hashtable<>();
        ht.put("purpose", purpose);
        FileInputStream fis = new FileInputStream(path);
        // The MD5 of the whole file as 32 lowercase hex characters, sent as md5Str next to
        // purpose.
        String md5 = new String(Hex.encodeHex(DigestUtils.md5(fis)));
        ht.put("md5Str", md5);
        IOUtils.closeQuietly(fis);
        Set<Map.Entry<Object, Object>> params = ht.entrySet();
        Image image = new Image(path, "image");
        String url = "https://192.168.199.102:8080/bee/master/420819560/uploadFile";
        HttpUtil.getInstance().upLoad(url, image, params, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                UploadStatus us = new Gson().fromJson(result, UploadStatus.class);
                boolean flag = ResponseConfig.newInstance(getApplicationContext()).config(us.getStatusCode());
                // A file the server already has (FILE_UPLOADED) still comes with its key.
                if (flag || !TextUtils.isEmpty(us.getImageKey())) {
                    switch (imageType) {
                        case TYPE_ID_FORE:
                            Log.e("service", "id face success");
                            // The success flags are set together with the keys, but doIdCertify
                            // reads only the keys.
                            isIdFSuccess = true;
                            faceImage = us.getImageKey();
                            break;
                        case TYPE_ID_BACK:
                            Log.e("service", "id back success");
                            isIdBSuccess = true;
                            backImage = us.getImageKey();
                            break;
                        default:
                            break;
                    }
                    callback.callback();
                } else {
                    stopSelf();
                }
            }

            @Override
            public void fail(String error) {
                Toast.makeText(UploadIDService.this, error, Toast.LENGTH_SHORT).show();
                stopSelf();
            }
        });
    }

    private void doIdCertify() {
        Log.e("service", "didCertify");
        Intent intent = new Intent(ActionConstant.BROADCAST_ID_SUCCESS);
        // The keys go out as two separate string extras rather than a list.
        intent.putExtra("faceImage", faceImage);
        intent.putExtra("backImage", backImage);
        sendBroadcast(intent);
        stopSelf();
    }
}
