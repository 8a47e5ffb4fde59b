/*
 * Lets a worker close an order by attaching pictures and a note, then posting them to the server.
 * Pictures come back through onActivityResult and are added to datas for the grid adapter. Each
 * picture is uploaded at once through GFApplication.service, and one shared listener appends each
 * finished upload's URL to imgURLs. doFinish sends imgURLs and the note as JSON, but only when
 * every picture has a URL or some upload has failed, which canSkip records. initUpload must run
 * before any upload starts, since uploadFile hands over the listener field.
 */
package com.mivavel.gf.activity;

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
 * 完成订单
 * <p>
 * 上传手机照片
 */
public class FinishOrderActivity extends BaseActivity implements View.OnClickListener {

    private GridView gv;
    private PictureAdapter adapter;
    /**
     * Pictures shown in the grid. The adapter holds this same list, so adding here and then
     * calling notifyDataSetChanged updates the grid. Its size is the number of uploads doFinish
     * waits for.
     */
    private List<PictureInfo> datas = new ArrayList<>();

    private TextView tvTime;
    private EditText edNote;// 维修备注
    private Button btnConfirm;// 确认完成

    /**
     * Captured once in onCreate and shown as the completion time; it is not part of the model sent
     * in the finish request.
     */
    private long time; // 当前时间

    /**
     * Server URLs of finished uploads, in completion order rather than picture order; doFinish
     * sends them as they are.
     */
    private List<String> imgURLs = new ArrayList<>();

    private UploadListener listener;

    /**
     * Read from the intent extra "orderID" and appended to the finish URL; getStringExtra gives
     * null when the extra is absent.
     */
    private String orderID;

    /**
     * Set by any failed or skipped upload and cleared only after a successful finish request.
     * While it is true, doFinish submits even if some pictures have no URL.
     */
    private boolean canSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        time = System.currentTimeMillis();
        orderID = getIntent().getStringExtra("orderID");
        initView();
        // Builds the listener used by every upload; pictures only arrive later through
        // onActivityResult, so it is set before uploadFile can run.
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

        tvTime.setText("完成时间：" + TimeUtil.getFormatTime(time));
        btnConfirm.setOnClickListener(this);

        gv = (GridView) findViewById(R.id.gv_picture);
        adapter = new PictureAdapter(datas, this);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first grid cell opens the source chooser; taps on other cells do
                // nothing.
                if (position == 0) {
                    getPop(getString(R.string.photos), getString(R.string.camera)).setOnPopClickListener(new PopBottom.OnPopClickListener() {
                        @Override
                        public void popClick(int id) {
                            switch (id) {
                                case PopBottom.ID_POSITIVE:// 从相册获取
                                    getPicFromAlbum();
                                    break;
                                case PopBottom.ID_NEGATIVE:// 拍照获取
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
            public void onUploading(UploadTask uploadTask) {
            }

            @Override
            public void onUploadFailed(UploadTask uploadTask, FailReason failReason) {
                Log.e("GF", "upload failed");
                Log.e("GF", "reason : " + failReason.toString());
                // A failure adds no URL, so without this flag the counts in doFinish would never
                // match and the user would be told to wait forever.
                canSkip = true;
            }

            @Override
            public void onUploadComplete(UploadTask uploadTask) {
                Log.e("GF", "upload successful");
                // The size check below shows the toast on the completion that brings URLs level
                // with pictures, for example the third of three.
                imgURLs.add(uploadTask.getResult().url);
                if (imgURLs.size() == datas.size()) {
                    Toast.makeText(FinishOrderActivity.this, "图片上传成功", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onUploadCancelled(UploadTask uploadTask) {

            }
        };
    }

    private void uploadFile(final String path, boolean scale) {
        // A null or empty path, or a media service that is not set up, starts no upload; the
        // picture counts as a failed upload.
        if (TextUtils.isEmpty(path) || GFApplication.service == null) {
            canSkip = true;
            return;
        }
        // A fresh UUID alias per upload keeps names apart; the same name and options serve both
        // branches below.
        final String name = "order_" + StringUtils.getUUID();
        final File file = new File(path);
        final UploadOptions options = new UploadOptions.Builder()
                .dir("Order")
                .aliases(name)
                .build();
        // Without scaling the file itself is sent; both callers in this class pass true, so they
        // take the compressing branch.
        if (!scale) {
            GFApplication.service.upload(file, GFApplication.NAMESPACE, options, this.listener);
        } else {
            // Compression reads and encodes the image on the Utils.SERVICE executor, and the
            // upload is started from that task.
            Utils.SERVICE.submit(new Runnable() {
                @Override
                public void run() {
                    byte[] bytes = BitmapUtils.getSmallBitmapBytes(path, 400, 400, 80);
                    // The compressed bytes are uploaded. A null result from compression skips the
                    // upload and counts as a failed upload.
                    if (bytes != null) {
                        // Sizes use integer division, so a 2,500,000-byte file logs as 2441 kb.
                        Log.e("GF", "compress  olderSize:" + file.length() / 1024 + " kb    newSize:" + bytes.length / 1024 + "  kb");
                        GFApplication.service.upload(bytes, name, GFApplication.NAMESPACE, options, FinishOrderActivity.this.listener);
                    } else {
                        canSkip = true;
                    }
                }
            });

        }

    }

    private void doFinish() {
        if (datas.size() == 0) {
            Toast.makeText(this, "请选择上传图片", Toast.LENGTH_SHORT).show();
            return;
        }
        // With three pictures, two uploaded and one still running, this returns and asks the user
        // to wait; had that one failed, canSkip lets the request go with two URLs.
        if (datas.size() != imgURLs.size()&&!canSkip) {
            Toast.makeText(this, "请耐心等待图片上传完毕", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog("");
        // The note may be empty; it is sent as typed, along with whatever URLs have arrived.
        String s = edNote.getText().toString();
        RepairPictureModel model = new RepairPictureModel(imgURLs, s);
        // The path joins the stored master id, URLConstant.FINISH and orderID in that order.
        String url = "http://api.example/bee/master/" + getPreferenceUtil().getMasterId() + URLConstant.FINISH + orderID;
        String json = getGson().toJson(model);
        HttpUtil.getInstance().post(url, json, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Status status = getGson().fromJson(result, Status.class);
                // The screen closes, and the ongoing list refreshes, only when ResponseConfig
                // accepts the status code; otherwise the dialog goes and the screen stays.
                if (ResponseConfig.newInstance(getApplicationContext()).config(status.getStatusCode())) {
                    dismissProgressDialog();
                    // The ongoing-orders screen is refreshed through its static instance only when
                    // one exists.
                    if (OrderOngoingActivity.instanse != null) {
                        OrderOngoingActivity.instanse.execute();
                    }
                    canSkip=false;
                    finish();
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void fail(String error) {
                // On a failed request the dialog closes and the error text is shown. Pictures and
                // URLs are kept, so pressing confirm again resends them.
                dismissProgressDialog();
                Toast.makeText(FinishOrderActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is wired to this listener here.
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
        // Cancelled or empty results add nothing and start no upload.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        ContentResolver resolver = getContentResolver();

        // 照片的原始资源地址
        Uri originalUri = data.getData();

        // For codes 1 and 3 the picture is read from the returned URI. Its media id gives a micro
        // thumbnail for the grid, and its file path is what gets uploaded.
        if (requestCode == 3 || requestCode == 1) {
            try {
                // 通过URI获取图片缩略图
                long id = getId(getApplicationContext(), originalUri);
                Bitmap photo = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                String path = getPath(this, originalUri);
                datas.add(new PictureInfo(photo, path));
                adapter.notifyDataSetChanged();
                uploadFile(path, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2) {
            // sdcard是否可用
            if (!checkSDCard()) {
                Log.d("GF", "there's no SD card");
            } else {
                // For code 2 the bitmap is taken from the result extras under "data" and written
                // as JPEG at quality 100 into the cache images folder. That file is then shown and
                // uploaded.
                String fileName = getPhotoFileName();
                // 拿到捕获的图片数据
                Bundle extras = data.getExtras();
                if (extras == null) {
                    Log.d("GF", "bundle is null");
                    return;
                }
                Bitmap photo = (Bitmap) extras.get("data");
                FileOutputStream fos = null;
                File cacheImages = FileCache.getInstance(getApplicationContext()).getCacheImages();
                // The folder is created on first use so that the FileOutputStream can open a file
                // inside it.
                if (!cacheImages.exists()) {
                    cacheImages.mkdirs();
                }
                String imgPath = cacheImages.getPath() + "/" + fileName;
                try {
                    fos = new FileOutputStream(imgPath);
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    datas.add(new PictureInfo(photo, imgPath));
                    adapter.notifyDataSetChanged();
                    uploadFile(imgPath, true);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is flushed and closed whether or not writing failed; fos stays
                    // null if opening it threw.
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
