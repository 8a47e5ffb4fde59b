/*
 * Records arrival at the site of the order whose id comes in the launching intent: it shows the
 * time captured on create, lets the user add photos from the album or camera, and uploads each one
 * compressed in the background through the shared media service. Picked pictures go into datas,
 * and finished uploads append their URLs to imgURLs. The canSkip flag marks that some upload
 * failed or could not start. Pressing confirm compares these three to decide whether to submit. A
 * submit posts the URLs with the note, then refreshes the ongoing order screen and closes on an
 * accepted status.
 */
package com.mivavel.gf.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.BitmapUtils;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.StringUtils;
import com.mivavel.gf.GFApplication;
import com.mivavel.gf.R;
import com.mivavel.gf.adapter.PictureAdapter;
import com.mivavel.gf.cache.FileCache;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.PictureInfo;
import com.mivavel.gf.model.RepairPictureModel;
import com.mivavel.gf.model.Status;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.sdks.Utils;
import com.mivavel.gf.utils.ResponseConfig;
import com.mivavel.gf.utils.TimeUtil;
import com.mivavel.gf.widget.PopBottom;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 到达现场
 */

public class ArriveActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTime;
    private EditText edNote;
    private GridView gv;
    private Button btnConfirm;

    private PictureAdapter adapter;
    /**
     * One entry per picked picture in pick order, kept even when its upload fails, so its size can
     * exceed that of imgURLs.
     */
    private List<PictureInfo> datas = new ArrayList<>();
    /**
     * Filled by the upload listener in completion order, which need not match the order of datas.
     */
    private List<String> imgURLs = new ArrayList<>();

    private String orderID;
    /**
     * Taken once in onCreate and only shown as the visit time.
     */
    private long time;

    private UploadListener listener;
    /**
     * Set when any upload fails or cannot start, letting doFinish submit with fewer URLs than
     * pictures; cleared only after an accepted submit.
     */
    private boolean canSkip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrive);
        orderID = getIntent().getStringExtra("orderID");
        time = System.currentTimeMillis();
        initView();
        // The listener must exist before uploadFile passes it to the media service; uploadFile is
        // only called from activity results, after this runs.
        initUpload();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTime = (TextView) findViewById(R.id.tv_time);
        edNote = (EditText) findViewById(R.id.ed_note);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        tvTime.setText("上门时间：" + TimeUtil.getFormatTime(time));
        gv = (GridView) findViewById(R.id.gv_picture);
        adapter = new PictureAdapter(datas, this);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the first grid cell opens the source chooser; taps on other cells
                // do nothing.
                if (position == 0) {
                    getPop(getString(R.string.photos), getString(R.string.camera))
                            .setOnPopClickListener(new PopBottom.OnPopClickListener() {
                                @Override
                                public void popClick(int id) {
                                    switch (id) {
                                        // The positive choice opens the album and the negative one
                                        // the camera, matching the order of the two labels given
                                        // to getPop.
                                        case PopBottom.ID_POSITIVE:
                                            getPicFromAlbum();
                                            break;
                                        case PopBottom.ID_NEGATIVE:
                                            getPicFromCamera();
                                            break;
                                    }
                                }
                            }).show();
                }
            }
        });
    }

    private void initUpload() {
        listener = new UploadListener() {
            @Override
            public void onUploading(UploadTask task) {

            }

            @Override
            public void onUploadFailed(UploadTask task, FailReason reason) {
                Log.e("GF", "upload failed");
                Log.e("GF", "reason : " + reason.toString());
                // A failure adds no URL, so without this flag the counts in doFinish could never
                // match and confirm would stay blocked.
                canSkip = true;
            }

            @Override
            public void onUploadComplete(UploadTask task) {
                Log.e("GF", "upload successful");
                imgURLs.add(task.getResult().url);
                // The toast shows once the last pending upload completes, for example on the third
                // completion when three pictures are picked; after any failure the counts stay
                // apart and it does not show.
                if (imgURLs.size() == datas.size()) {
                    Toast.makeText(ArriveActivity.this, "图片上传成功", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onUploadCancelled(UploadTask task) {

            }
        };
    }

    /**
     * 图片上传
     *
     * @param path 文件路径
     */
    private void uploadFile(final String path, boolean needCompress) {
        // A null or empty path, or a media service that is not set up, starts no upload; the
        // picture counts as a failed upload.
        if (TextUtils.isEmpty(path) || GFApplication.service == null) {
            canSkip = true;
            return;
        }
        // The UUID-based name serves both as the stored alias and as the name for the byte upload.
        final String fileName = "order_" + StringUtils.getUUID();
        final File file = new File(path);

        final UploadOptions options = new UploadOptions.Builder()
                .dir("Order")
                .aliases(fileName)
                .build();

        // Every caller in this class passes true, so the compressed branch is the one in use.
        if (!needCompress) {
            GFApplication.service.upload(file, GFApplication.NAMESPACE, options, listener);
        } else {
            // Compression runs on the shared executor with bounds of 400 by 400 at quality 80, and
            // the compressed bytes are uploaded. When they are null, nothing is uploaded and the
            // picture counts as a failed upload.
            Utils.SERVICE.submit(new Runnable() {
                @Override
                public void run() {
                    byte[] data = BitmapUtils.getSmallBitmapBytes(path, 400, 400, 80);
                    if (data != null) {
                        Log.e("GF", "compress  olderSize:" + file.length() / 1024 + " kb    newSize:" + data.length / 1024 + "  kb");
                        GFApplication.service.upload(data, fileName, GFApplication.NAMESPACE, options, listener);
                    } else {
                        canSkip = true;
                    }
                }
            });

        }
    }

    private void doFinish() {
        // There are three cases: with no pictures, the user is asked to pick one; with uploads
        // still pending and no failure, they are asked to wait; otherwise whatever URLs exist are
        // submitted. With three pictures and two URLs it waits, unless one upload failed, in which
        // case it submits the two.
        if (datas.size() == 0) {
            Toast.makeText(ArriveActivity.this, "请选择上传图片", Toast.LENGTH_SHORT).show();
        } else if (datas.size() != imgURLs.size() && !canSkip) {
            Toast.makeText(ArriveActivity.this, "请耐心等待图片上传完毕", Toast.LENGTH_SHORT).show();
        } else {
            showProgressDialog("");
            String reason = edNote.getText().toString();
            RepairPictureModel post = new RepairPictureModel(imgURLs, reason);
            // The request path joins the stored master id, the arrive segment and the order id
            // from the launching intent.
            String url = "http://api.example/bee/master/" + getPreferenceUtil().getMasterId() + URLConstant.ARRIVE + orderID;
            String content = getGson().toJson(post);
            HttpUtil.getInstance().post(url, content, null, new HttpUtil.CallBack() {
                @Override
                public void success(String result) {
                    Status status = getGson().fromJson(result, Status.class);
                    // The progress dialog closes on both branches, but only an accepted status
                    // refreshes the ongoing order screen and closes this one.
                    if (ResponseConfig.newInstance(getApplicationContext()).config(status.getStatusCode())) {
                        dismissProgressDialog();
                        // That screen is refreshed only when its static instance is set.
                        if (OrderOngoingActivity.instanse != null) {
                            OrderOngoingActivity.instanse.execute();
                        }
                        canSkip = false;
                        finish();
                    } else {
                        dismissProgressDialog();
                    }
                }

                @Override
                public void fail(String e) {
                    dismissProgressDialog();
                    Toast.makeText(ArriveActivity.this, e, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                doFinish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored, so nothing is added or uploaded.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null)
                return;
            ContentResolver resolver = getContentResolver();
            Uri originalUri = data.getData();
            // Request codes 1 and 3 carry a content Uri: a micro thumbnail is read for the grid,
            // and the file path is resolved for the upload.
            if (requestCode == 3 || requestCode == 1) {
                try {
                    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, getId(getApplicationContext(), originalUri), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    String path = getPath(this, originalUri);
                    datas.add(new PictureInfo(bitmap, path));
                    adapter.notifyDataSetChanged();
                    uploadFile(path, true);
                } catch (Exception e) {
                    // An exception from the thumbnail or path lookup happens before the add, so
                    // the picture is dropped from both the grid and the upload.
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
                // Request code 2 takes a bitmap from the extras under data, writes it as a JPEG at
                // quality 100 into the cache image folder under a generated name, and uploads that
                // file; without an SD card the shot is discarded.
                if (!checkSDCard()) {
                    Log.d("GF", "there's no SD card");
                    return;
                }
                String filename = getPhotoFileName();
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    Log.d("GF", "bundle is null");
                    return;
                }
                Bitmap bitmap = (Bitmap) bundle.get("data");
                FileOutputStream fos = null;
                File f = FileCache.getInstance(getApplicationContext()).getCacheImages();
                // Creates the cache image folder on first use so opening the output stream does
                // not fail.
                if (!f.exists())
                    f.mkdirs();
                String afile = f.getPath() + "/" + filename;
                try {
                    fos = new FileOutputStream(afile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    datas.add(new PictureInfo(bitmap, afile));
                    adapter.notifyDataSetChanged();
                    uploadFile(afile, true);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is flushed and closed whether or not the write succeeded; a
                    // failed open leaves it null and skips this.
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
