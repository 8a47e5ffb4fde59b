/*
 * Uploads up to three photos one after another for an arrive or finish step, then broadcasts the
 * returned image keys. onStartCommand reads purpose and the paths into first, second and third. It
 * chains doUpload calls through Callback, so each upload starts only after the previous one
 * succeeded, and the last callback calls doArrive. doUpload sends the file with its MD5 and
 * records the server's key by type. An exception, a rejected response or a network failure stops
 * the service without a broadcast.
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
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.UploadStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.net.Image;
import com.mivavel.gf.utils.PreferenceUtil;
import com.mivavel.gf.utils.ResponseConfig;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * 上传图片：到岗/完工
 */
public class UploadArriveService extends Service {

    private String imageFirst;
    private String imageSecond;
    private String imageThird;
    /**
     * Filled only by doArrive, from the three keys in upload order, and sent as the images extra.
     */
    private ArrayList<String> imageList;
    private static final int TYPE_FIRST = 1;
    private static final int TYPE_SECOND = 2;
    private static final int TYPE_THIRD = 3;

    /**
     * Read inside the upload callbacks when they fire, not when they are created, so they must
     * hold this command's paths until the chain ends.
     */
    String first = null;
    String second = null;
    String third = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("service", "create");
        super.onCreate();
        imageList = new ArrayList<>();
        initListener();
    }

    private void initListener() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            Log.e("service", "intent = null");
            // Returns 0 without calling stopSelf, so the service stays up.
            return 0;
        }

        // Sent with every upload and used by doArrive to pick the broadcast; it is 0 when the
        // extra is absent.
        final int purpose = intent.getIntExtra("purpose", 0);

        final List<String> paths = intent.getStringArrayListExtra("paths");

        if (paths == null || paths.size() == 0) {
            Log.e("service", "paths = null");
            return 0;
        }

        // Nothing of an earlier command carries over to this one.
        first = second = third = null;
        imageFirst = imageSecond = imageThird = null;
        imageList = new ArrayList<>();
        int count = paths.size();
        // Only one to three paths are used. With more than three, all three stay null, so nothing
        // is uploaded, no broadcast is sent and the service is not stopped. The three-path case
        // drops into default, which only breaks.
        switch (count) {
            case 1:
                first = paths.get(0);
                break;
            case 2:
                first = paths.get(0);
                second = paths.get(1);
                break;
            case 3:
                first = paths.get(0);
                second = paths.get(1);
                third = paths.get(2);
            default:
                break;
        }

        try {
            if (!TextUtils.isEmpty(first)) {
                doUpload(purpose, first, TYPE_FIRST, new Callback() {
                    @Override
                    public void callback() {
                        // An empty second path ends the chain after one upload, and an empty third
                        // ends it after two.
                        if (!TextUtils.isEmpty(second)) {
                            try {
                                doUpload(purpose, second, TYPE_SECOND, new Callback() {
                                    @Override
                                    public void callback() {
                                        if (!TextUtils.isEmpty(third)) {
                                            try {
                                                doUpload(purpose, third, TYPE_THIRD, new Callback() {
                                                    @Override
                                                    public void callback() {
                                                        doArrive(purpose);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                stopSelf();
                                            }
                                        } else {
                                            doArrive(purpose);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                stopSelf();
                            }
                        } else {
                            doArrive(purpose);
                        }
                    }
                });
            }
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

    /**
     * Throws before any request when the file cannot be opened or read; the caller's catch then
     * stops the service.
     */
    private void doUpload(int purpose, String path, final int imageType, final Callback callback) throws Exception {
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
        String url = "http://api.example/bee/master/" + PreferenceUtil.getInstance(this).getMasterId() + URLConstant.UPLOAD;
        HttpUtil.getInstance().upLoad(url, image, params, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                UploadStatus us = new Gson().fromJson(result, UploadStatus.class);
                boolean flag = ResponseConfig.newInstance(getApplicationContext()).config(us.getStatusCode());
                // A file the server already has (FILE_UPLOADED) still comes with its key.
                if (flag || !TextUtils.isEmpty(us.getImageKey())) {
                    // imageType picks the field that receives the key; the callback then starts
                    // the next upload or doArrive.
                    switch (imageType) {
                        case TYPE_FIRST:
                            Log.e("service", "image first success");
                            imageFirst = us.getImageKey();
                            break;
                        case TYPE_SECOND:
                            Log.e("service", "image second success");
                            imageSecond = us.getImageKey();
                            break;
                        case TYPE_THIRD:
                            Log.e("service", "image third success");
                            imageThird = us.getImageKey();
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
                Toast.makeText(UploadArriveService.this, error, Toast.LENGTH_SHORT).show();
                stopSelf();
            }
        });
    }

    private interface Callback {
        void callback();
    }

    private void doArrive(int purpose) {
        String action = "";
        // 3 selects the arrive broadcast and 4 the finish broadcast. Any other purpose leaves the
        // action empty, and the intent is still sent.
        if (purpose == 3) {
            action = ActionConstant.BROADCAST_ARRIVE_SUCCESS;
        } else if (purpose == 4) {
            action = ActionConstant.BROADCAST_FINISH_SUCCESS;
        }
        Intent intent = new Intent(action);
        // Empty keys are skipped, so the list can be shorter than the number of paths.
        if (!TextUtils.isEmpty(imageFirst))
            imageList.add(imageFirst);
        if (!TextUtils.isEmpty(imageSecond))
            imageList.add(imageSecond);
        if (!TextUtils.isEmpty(imageThird))
            imageList.add(imageThird);
        intent.putStringArrayListExtra("images", imageList);
        sendBroadcast(intent);
        stopSelf();
    }
}
