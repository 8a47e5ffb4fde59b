/*
 * Collects two photos for one skill certification, uploads each as soon as it is picked, and
 * submits the returned image keys together. A tap on either image slot records the target slot in
 * picLocation and opens a picker popup. onActivityResult then reads that field to show the
 * picture, store its local path, reset the slot's success flag and start uploadIMG for that slot.
 * Each upload callback fills index 0 or 1 of paths and sets the matching flag, and the commit
 * button calls commit only once both flags are true. A separate button requests manual
 * certification for the same skill type without photos.
 */
package com.mivavel.gf.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mivavel.gf.R;
import com.mivavel.gf.cache.FileCache;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.SkillAuthModel;
import com.mivavel.gf.model.SkillAuthObj;
import com.mivavel.gf.model.Status;
import com.mivavel.gf.model.UploadStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.net.Image;
import com.mivavel.gf.utils.ResponseConfig;
import com.mivavel.gf.widget.PopBottom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class SkillAuthenticationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Slot ids. One is stored in picLocation while a picker is open and passed to uploadIMG as
     * type, so the callback knows which image, mask, flag and paths index to update.
     */
    private static final int LOC_FORE = 1;
    private static final int LOC_BACK = 2;
    /**
     * Set once in onCreate from the intent. It selects the icon and label and is sent both in the
     * manual request URL and in the commit body.
     */
    private int skillType;
    private ImageView ivBack;
    private ImageView ivFore;
    private Button btnNext;
    private Button btnManual;
    private ImageView ivIcon;
    private TextView tvType;
    private TextView tvExample;
    private TextView tvBackImg;
    private TextView tvForeImg;
    private TextView tvTips;
    /**
     * Holds LOC_FORE or LOC_BACK from the last slot tapped. It stays 0 until a slot is tapped, and
     * in that case onActivityResult updates neither slot.
     */
    private int picLocation;
    private View maskBack;
    private View maskFore;
    /**
     * Local file paths of the chosen pictures. onClick checks only whether they are empty; the
     * upload itself is tracked by the success flags.
     */
    private String forePath;
    private String backPath;
    /**
     * Set false when a new picture is picked and true only by an upload callback, so a pending or
     * failed upload keeps commit blocked.
     */
    private boolean foreSuccess;
    private boolean backSuccess;
    /**
     * Prefilled with two nulls so that set(0) and set(1) in the upload callback work in either
     * order. Index 0 holds the fore image key and index 1 the back key, and the list is sent as is
     * in commit.
     */
    private ArrayList<String> paths = new ArrayList<String>(Arrays.asList(null, null));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_authentication);
        // Falls back to SKILL_TYPE_WATER when the extra is missing.
        skillType = getIntent().getIntExtra("skillType", SkillConstant.SKILL_TYPE_WATER);
        initView();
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
        btnNext = (Button) findViewById(R.id.btn_commit);
        btnManual = (Button) findViewById(R.id.btn_manual);
        ivBack = (ImageView) findViewById(R.id.iv_id_background);
        ivFore = (ImageView) findViewById(R.id.iv_id_foreground);
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        tvType = (TextView) findViewById(R.id.tv_type);
        tvExample = (TextView) findViewById(R.id.tv_example);
        tvBackImg = (TextView) findViewById(R.id.tv_id_background);
        tvForeImg = (TextView) findViewById(R.id.tv_id_foreground);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        tvBackImg.setText(R.string.cer_back);
        tvForeImg.setText(R.string.cer_fore);
        tvTips.setText(R.string.tips_skill);
        maskBack = findViewById(R.id.mask_back);
        maskFore = findViewById(R.id.mask_fore);
        // Unknown types get the water icon and label, matching the intent default.
        switch (skillType) {
            case SkillConstant.SKILL_TYPE_WATER:
                ivIcon.setImageResource(R.drawable.job_water);
                tvType.setText(getString(R.string.type_water));
                break;
            case SkillConstant.SKILL_TYPE_ELECTRIC:
                ivIcon.setImageResource(R.drawable.job_electric);
                tvType.setText(getString(R.string.type_electric));

                break;
            case SkillConstant.SKILL_TYPE_HOME_APPLIANCES:
                ivIcon.setImageResource(R.drawable.job_device);
                tvType.setText(getString(R.string.type_electrical_appliances));
                break;
            case SkillConstant.SKILL_TYPE_LOCKS:
                ivIcon.setImageResource(R.drawable.job_lock);
                tvType.setText(getString(R.string.type_locks));
                break;
            default:
                ivIcon.setImageResource(R.drawable.job_water);
                tvType.setText(getString(R.string.type_water));
                break;
        }
        ivFore.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        tvExample.setOnClickListener(this);
        btnManual.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                // Only the case of no picture at all is caught here. If just one picture was
                // picked, the other slot's flag is false and one of the failure toasts below is
                // shown instead.
                if (TextUtils.isEmpty(forePath) && TextUtils.isEmpty(backPath)) {
                    Toast.makeText(this, "请选择上传两张照片", Toast.LENGTH_SHORT).show();
                } else {
                    // Example: fore not uploaded and back uploaded gives the photo 1 message; fore
                    // uploaded and back not uploaded gives the photo 2 message; both uploaded
                    // reaches commit.
                    if (!foreSuccess) {
                        if (!backSuccess) {
                            Toast.makeText(this, "照片上传失败，请重新上传", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "照片1上传失败，请重新上传", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (!backSuccess) {
                            Toast.makeText(this, "照片2上传失败，请重新上传照片2", Toast.LENGTH_SHORT).show();
                        } else {
                            commit();
                        }
                    }
                }
                break;
            case R.id.btn_manual:
                manualCertify();
                break;
            case R.id.iv_id_foreground:
                // Recorded before the popup opens because the picker result arrives later in
                // onActivityResult, which has no other way to know the target slot.
                picLocation = LOC_FORE;
                getPop(getString(R.string.photos), getString(R.string.camera)).setOnPopClickListener(new PopBottom.OnPopClickListener() {
                    @Override
                    public void popClick(int id) {
                        switch (id) {
                            case PopBottom.ID_POSITIVE:
                                getPicFromAlbum();
                                break;
                            case PopBottom.ID_NEGATIVE:
                                getPicFromCamera();
                                break;
                        }
                    }
                }).show();
                break;
            case R.id.iv_id_background:
                // Same flow as the fore branch, but it targets the back slot.
                picLocation = LOC_BACK;
                getPop(getString(R.string.photos), getString(R.string.camera)).setOnPopClickListener(new PopBottom.OnPopClickListener() {
                    @Override
                    public void popClick(int id) {
                        switch (id) {
                            case PopBottom.ID_POSITIVE:
                                getPicFromAlbum();
                                break;
                            case PopBottom.ID_NEGATIVE:
                                getPicFromCamera();
                                break;
                        }
                    }
                }).show();
                break;
            case R.id.tv_example:
                // Opens the example page in WebViewActivity through the url and title extras.
                startActivity(new Intent(this, WebViewActivity.class).putExtra("url", "http://api.example/service/master/explain/skillAuth").putExtra("title", "示例"));
                break;
        }
    }

    private void manualCertify() {
        // The skill type is appended at the end of the path, and the request body is empty.
        String url = "http://api.example/service/master/" + getPreferenceUtil().getMasterId() + URLConstant.MANUAL_CERTIFY + skillType;
        HttpUtil.getInstance().post(url, "", null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Status status = getGson().fromJson(result, Status.class);
                // Only a status code accepted by ResponseConfig confirms the request and closes
                // the screen; otherwise the screen stays open and this callback shows no toast.
                if (ResponseConfig.newInstance(getApplicationContext()).config(status.getStatusCode())) {
                    Toast.makeText(SkillAuthenticationActivity.this, "申请人工认证成功，请耐心等候认证结果", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void fail(String error) {
                Toast.makeText(SkillAuthenticationActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hashes the file with MD5 and sends the file with purpose 2 and the hex digest as parameters,
     * then updates the slot named by type from the asynchronous result. It throws IOException if
     * the file cannot be opened, before any request is made.
     */
    private void uploadIMG(final int type, String path) throws IOException {
        String url = "http://api.example/service/master/" + getPreferenceUtil().getMasterId() + URLConstant.UPLOAD;
        Hashtable<Object, Object> ht = new Hashtable<>();
        ht.put("purpose", 2);
        FileInputStream fis = new FileInputStream(path);
        // DigestUtils reads the whole stream to produce the digest, so the stream can be closed
        // only afterwards.
        String md5 = new String(Hex.encodeHex(DigestUtils.md5(fis)));
        ht.put("md5Str", md5);
        IOUtils.closeQuietly(fis);
        Set<Map.Entry<Object, Object>> params = ht.entrySet();
        Image image = new Image(path, "image");
        HttpUtil.getInstance().upLoad(url, image, params, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                UploadStatus us = new Gson().fromJson(result, UploadStatus.class);
                // On an accepted status, mark the slot uploaded, hide its mask and store the
                // returned image key at that slot's index.
                if (ResponseConfig.newInstance(getApplicationContext()).config(us.getStatusCode())) {
                    switch (type) {
                        case LOC_FORE:
                            foreSuccess = true;
                            maskFore.setVisibility(View.GONE);
                            paths.set(0, us.getImageKey());
                            break;
                        case LOC_BACK:
                            backSuccess = true;
                            maskBack.setVisibility(View.GONE);
                            paths.set(1, us.getImageKey());
                            break;
                    }
                } else {
                    // A rejected status still counts as uploaded when the response carries an
                    // image key. With no key the flag stays false and the mask stays visible.
                    if (!TextUtils.isEmpty(us.getImageKey())) {
                        switch (type) {
                            case LOC_FORE:
                                foreSuccess = true;
                                maskFore.setVisibility(View.GONE);
                                paths.set(0, us.getImageKey());
                                break;
                            case LOC_BACK:
                                backSuccess = true;
                                maskBack.setVisibility(View.GONE);
                                paths.set(1, us.getImageKey());
                                break;
                        }
                    }
                }
            }

            @Override
            public void fail(String error) {
                // The flag stays false here, so the user must pick the picture again to retry.
                dismissProgressDialog();
                Toast.makeText(SkillAuthenticationActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void commit() {
        showProgressDialog("");
        // paths is passed with both keys set, since onClick calls commit only after both flags are
        // true.
        SkillAuthObj skillAuthObj = new SkillAuthObj(skillType, paths);
        List<SkillAuthObj> skillAuthObjs = new ArrayList<>();
        skillAuthObjs.add(skillAuthObj);
        // The body is a model wrapping a one-element list for the current skill type.
        SkillAuthModel model = new SkillAuthModel(skillAuthObjs);
        String url = "http://api.example/service/master/" + getPreferenceUtil().getMasterId() + URLConstant.SKILL_CERTIFY;
        String content = getGson().toJson(model);
        Log.e("GF", url);
        Log.e("GF", content);
        HttpUtil.getInstance().post(url, content, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Status status = getGson().fromJson(result, Status.class);
                // The progress dialog is dismissed on every outcome; the screen closes only on an
                // accepted status.
                if (ResponseConfig.newInstance(getApplicationContext()).config(status.getStatusCode())) {
                    dismissProgressDialog();
                    finish();
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void fail(String error) {
                dismissProgressDialog();
                Toast.makeText(SkillAuthenticationActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a result without data leaves both slots unchanged.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                ContentResolver resolver = getContentResolver();
                Uri originalUri = data.getData();
                Bitmap bm;
                String name;
                // Requests 1 and 3 return an existing image's Uri, request 2 returns a camera bitmap
                switch (requestCode) {
                    case 1:
                    case 3:
                        try {
                            // Shows a micro thumbnail in the slot, while the file path resolved
                            // from the Uri is what gets uploaded.
                            bm = MediaStore.Images.Thumbnails.getThumbnail(
                                    resolver, getId(this, originalUri), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            if (picLocation == LOC_BACK) {
                                ivBack.setImageBitmap(bm);
                                backPath = getPath(this, originalUri);
                                Log.e("GF", backPath);
                                // The mask stays visible and the flag stays false until the upload
                                // callback succeeds.
                                maskBack.setVisibility(View.VISIBLE);
                                backSuccess = false;
                                uploadIMG(LOC_BACK, backPath);
                            } else if (picLocation == LOC_FORE) {
                                ivFore.setImageBitmap(bm);
                                forePath = getPath(this, originalUri);
                                Log.e("GF", forePath);
                                maskFore.setVisibility(View.VISIBLE);
                                foreSuccess = false;
                                uploadIMG(LOC_FORE, forePath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        // Without external storage the camera bitmap is dropped and nothing is
                        // uploaded.
                        if (!checkSDCard()) {
                            Log.d("GF", "there's no SD card");
                        } else {
                            name = getPhotoFileName();
                            Bundle bundle = data.getExtras();
                            if (bundle == null) {
                                Log.d("GF", "bundle is null");
                            } else {
                                // The camera result carries a bitmap under the data extra rather
                                // than a file. It is written as a JPEG at quality 100 into the
                                // cache images folder to get a path for the upload.
                                bm = (Bitmap) bundle.get("data");
                                FileOutputStream fos = null;
                                File file = FileCache.getInstance(getApplicationContext()).getCacheImages();
                                // Creates the cache folder on first use so the output stream can
                                // be opened.
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                String filename = file.getPath() + "/" + name;
                                try {
                                    fos = new FileOutputStream(filename);
                                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // fos is null when opening failed, so only an opened stream is
                                    // flushed and closed.
                                    if (fos != null) {
                                        try {
                                            fos.flush();
                                            fos.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (picLocation == LOC_BACK) {
                                    ivBack.setImageBitmap(bm);
                                    backPath = filename;
                                    Log.e("GF", "back filename = " + filename);
                                    try {
                                        maskBack.setVisibility(View.VISIBLE);
                                        backSuccess = false;
                                        uploadIMG(LOC_BACK, backPath);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else if (picLocation == LOC_FORE) {
                                    ivFore.setImageBitmap(bm);
                                    forePath = filename;
                                    Log.e("GF", "fore filename = " + filename);
                                    try {
                                        maskFore.setVisibility(View.VISIBLE);
                                        foreSuccess = false;
                                        uploadIMG(LOC_FORE, forePath);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    }
}
