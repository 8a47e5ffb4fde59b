/*
 * Collects identity details: a name, an ID number checked as it is typed, a gender chosen from a
 * bottom popup, and front and back ID-card photos taken from the album or the camera. When the
 * user taps a photo slot, picLocation is set before the picker opens, and onActivityResult reads
 * it to decide which slot the returned image fills. Each chosen photo is shown and masked, then
 * uploaded at once by uploadIMG, whose callback saves the returned image key and clears the mask.
 * The next button calls commit only when both uploads have succeeded; commit posts the form with
 * both keys and then either returns to the caller or opens skills certification.
 */
package com.mivavel.gf.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mivavel.gf.R;
import com.mivavel.gf.cache.FileCache;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.IdentityModel;
import com.mivavel.gf.model.Status;
import com.mivavel.gf.model.UploadStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.net.Image;
import com.mivavel.gf.utils.PhoneNumWatcher;
import com.mivavel.gf.utils.ResponseConfig;
import com.mivavel.gf.widget.PopBottom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class IdentityAuthenticationActivity extends BaseActivity implements View.OnClickListener{
    private Button btnNext,btnJump;
    private TextView tvGender,tvExample;
    private ImageView ivFore,ivBack;
    private TextInputLayout edName,edNum;
    /**
     * Stays 0 until a gender is chosen, then holds 1 for male or 2 for female; commit sends it
     * unchanged.
     */
    private int gender;
    private ArrayList<String> paths=new ArrayList<>();
    /**
     * 控制照片位置的变量 前/背面
     */
    private int picLocation;
    /**
     * Stored in picLocation and passed as the type to uploadIMG, so an upload callback that
     * arrives later still updates the slot it was started for.
     */
    private static final int LOC_FORE=1;
    private static final int LOC_BACK=2;
    /**
     * Set to false whenever a new photo is chosen for the slot, and set to true only by an upload
     * callback that yields an image key; the next button requires both to be true.
     */
    private boolean foreSuccess;
    private boolean backSuccess;
    /**
     * Image keys returned by the upload call; commit sends these instead of the photo files.
     */
    private String foreKey;
    private String backKey;
    /**
     * Local paths of the most recently chosen photos; the next button checks whether they are
     * empty to tell if any photo was picked.
     */
    private String forePath;
    private String backPath;
    /**
     * Overlays shown while a slot's upload is pending and hidden once that upload returns a key.
     */
    private View maskBack,maskFore;
    /**
     * True when the "isFromUserInfo" extra is set. It hides the skip button, relabels next as
     * finish, and makes a successful commit return result code 100 instead of opening skills
     * certification.
     */
    private boolean isFromUserIfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_authentication);
        // Read before initView, because initView uses it to choose the button layout.
        isFromUserIfo=getIntent().getBooleanExtra("isFromUserInfo",false);
        initView();
    }

    private void initView() {
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnNext= (Button) findViewById(R.id.btn_next);
        btnJump= (Button) findViewById(R.id.btn_jump);
        tvGender= (TextView) findViewById(R.id.tv_gender_choose);
        ivBack= (ImageView) findViewById(R.id.iv_id_background);
        ivFore= (ImageView) findViewById(R.id.iv_id_foreground);
        tvExample= (TextView) findViewById(R.id.tv_example);
        edName= (TextInputLayout) findViewById(R.id.ed_name);
        edNum= (TextInputLayout) findViewById(R.id.ed_id_num);
        // Runs PhoneNumWatcher.isIdCard on the full text after every change, so a partly typed
        // number shows the error until the whole text passes.
        edNum.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //输入框输入内容改变时进行的身份证合法监测
                if (!PhoneNumWatcher.isIdCard(s.toString())){
                    edNum.setErrorEnabled(true);
                    edNum.setError("请输入正确的身份证号码");
                }else {
                    edNum.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        maskBack=findViewById(R.id.mask_back);
        maskFore=findViewById(R.id.mask_fore);
        //从个人信息入口进来则隐藏跳过按钮
        if (isFromUserIfo){
            btnJump.setVisibility(View.GONE);
            btnNext.setText(R.string.finish);
        }
        tvExample.setOnClickListener(this);
        ivFore.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        tvGender.setOnClickListener(this);
        btnJump.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_example:
                startActivity(new Intent(this,WebViewActivity.class).putExtra("url","http://api.example/bee/master/explain/identityAuth").putExtra("title","示例"));
                break;
            case R.id.btn_jump:
                startActivity(new Intent(this,SkillsCertificationActivity.class));
                break;
            // picLocation must be set before the popup opens, because onActivityResult has no
            // other way to know which slot the picked image belongs to. The positive choice opens
            // the album and the negative choice opens the camera.
            case R.id.iv_id_background:
                hideKeyboard();
                picLocation=LOC_BACK;
                getPop(getString(R.string.photos),getString(R.string.camera)).setOnPopClickListener(new PopBottom.OnPopClickListener() {
                    @Override
                    public void popClick(int index) {
                        switch (index){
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
            case R.id.iv_id_foreground:
                hideKeyboard();
                // Same flow as the back slot, but it marks the front slot as the target.
                picLocation=LOC_FORE;
                getPop(getString(R.string.photos),getString(R.string.camera)).setOnPopClickListener(new PopBottom.OnPopClickListener() {
                    @Override
                    public void popClick(int index) {
                        switch (index){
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
            // The prompt appears only when neither photo path is set. Otherwise the upload flags
            // are checked: front failed and back succeeded gives the photo-1 message, both failed
            // gives the general message, and front succeeded with back failed gives the photo-2
            // message. For example, if only the front is uploaded, foreSuccess is true and
            // backSuccess is false, so the photo-2 message shows. commit runs only when both flags
            // are true.
            case R.id.btn_next:
                if (TextUtils.isEmpty(forePath)&&TextUtils.isEmpty(backPath)){
                    Toast.makeText(this,"请选择上传两张照片",Toast.LENGTH_SHORT).show();
                }else{
                    if (!foreSuccess){
                        if (backSuccess){
                            Toast.makeText(this,"照片1上传失败，请重新上传",Toast.LENGTH_SHORT).show();
                            break;
                        }
                        Toast.makeText(this,"照片上传失败，请重新上传",Toast.LENGTH_SHORT).show();
                        break;
                    }else{
                        if (!backSuccess) {
                            Toast.makeText(this,"照片2上传失败，请重新上传照片2",Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    //成功！
                    commit();
                }
                break;
            case R.id.tv_gender_choose:
                // Positive sets male (1) and negative sets female (2); dismissing the popup
                // without a choice keeps the previous value.
                hideKeyboard();
                getPop(getString(R.string.male),getString(R.string.female)).setOnPopClickListener(new PopBottom.OnPopClickListener() {
                    @Override
                    public void popClick(int index) {
                        switch (index){
                            case PopBottom.ID_POSITIVE:
                                tvGender.setText(getString(R.string.male));
                                gender=1;
                                break;
                            case PopBottom.ID_NEGATIVE:
                                tvGender.setText(getString(R.string.female));
                                gender=2;
                                break;
                        }
                    }
                }).show();
                break;
        }
    }

    /**
     * 提交实名认证信息
     */
    private void commit() {
        showProgressDialog("");
        String name=edName.getEditText().getText().toString();
        String idNum=edNum.getEditText().getText().toString();
        // Built from the current text fields, the gender and both image keys; the next-button
        // check ensures both uploads returned keys before this point.
        IdentityModel im=new IdentityModel(name,idNum,gender,foreKey,backKey);
        // The endpoint includes the stored master id followed by the ID_CERTIFY path.
        String url= "https://api.example/bee/master/"+getPreferenceUtil().getMasterId()+URLConstant.ID_CERTIFY;
        String content=getGson().toJson(im);
        HttpUtil.getInstance().post(url, content, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                // ResponseConfig decides from the status code whether the submission was accepted.
                // On rejection the activity finishes with RESULT_CANCELED instead of staying open.
                Status status=getGson().fromJson(result,Status.class);
                //成功进入审核
                if (ResponseConfig.newInstance(getApplicationContext()).config(status.getStatusCode())){
                    //关闭对话框后跳转页面
                    dismissProgressDialog();
                    // When opened from user info, the original intent is returned with code 100
                    // and this screen closes. Otherwise skills certification is started and this
                    // activity stays on the back stack.
                    if (isFromUserIfo){
                        setResult(100,getIntent());
                        finish();
                    }else{
                        startActivity(new Intent(IdentityAuthenticationActivity.this,SkillsCertificationActivity.class));
                    }

                }else{
                    dismissProgressDialog();
                    setResult(RESULT_CANCELED,getIntent());
                    finish();
                }
            }

            @Override
            public void fail(String error) {
                // On network failure the dialog closes and the error is shown; the form stays
                // filled so the user can submit again.
                dismissProgressDialog();
                Toast.makeText(IdentityAuthenticationActivity.this,error,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 将String型照片的local路径作为参数传入上传照片，并记录返回的key
     * @param type  照片位置 前/背面
     * @param path  String型的local照片路径
     * @throws IOException
     */
    private void uploadIMG(final int type, String path) throws IOException {
        // The upload endpoint is also keyed by the stored master id.
        String url= "https://api.example/bee/master/"+getPreferenceUtil().getMasterId()+URLConstant.UPLOAD;
        Hashtable<Object,Object> ht=new Hashtable<>();
        // Every upload sends purpose 1 along with the file's MD5.
        ht.put("purpose",1);
        //计算传入路径文件的md5
        FileInputStream fis=new FileInputStream(path);
        // Hashes the whole file and hex-encodes the digest, which Commons Codec does in lowercase
        // by default.
        String md5=new String(Hex.encodeHex(DigestUtils.md5(fis)));
        ht.put("md5Str",md5);
        //关闭流
        IOUtils.closeQuietly(fis);
        // The table's entries become the parameter set that HttpUtil.upLoad sends with the image
        // part.
        Set<Map.Entry<Object,Object>> params=ht.entrySet();
        Image image=new Image(path,"image");
        HttpUtil.getInstance().upLoad(url, image, params, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                // A key is accepted in two cases: when ResponseConfig passes the status code, or,
                // if it does not, when the response still carries a non-empty image key. Either
                // way, type chooses which flag, mask and key are updated. With a rejected code and
                // an empty key, nothing changes.
                UploadStatus us=new Gson().fromJson(result,UploadStatus.class);
                if (ResponseConfig.newInstance(getApplicationContext()).config(us.getStatusCode())){
                    switch (type){
                        case LOC_FORE:
                            foreSuccess=true;
                            maskFore.setVisibility(View.GONE);
                            foreKey=us.getImageKey();
                            break;
                        case LOC_BACK:
                            backSuccess=true;
                            maskBack.setVisibility(View.GONE);
                            backKey=us.getImageKey();
                            break;
                    }
                }else{
                    if(!TextUtils.isEmpty(us.getImageKey())){
                        switch (type){
                            case LOC_FORE:
                                foreSuccess=true;
                                maskFore.setVisibility(View.GONE);
                                foreKey=us.getImageKey();
                                break;
                            case LOC_BACK:
                                backSuccess=true;
                                maskBack.setVisibility(View.GONE);
                                backKey=us.getImageKey();
                                break;
                        }
                    }
                }
            }

            @Override
            public void fail(String error) {
                dismissProgressDialog();
                Toast.makeText(IdentityAuthenticationActivity.this,error,Toast.LENGTH_SHORT).show();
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
        //获得所需图片
        if (resultCode == RESULT_OK && data != null) {
            Bitmap bm = null;
            FileOutputStream out = null;
            // 外界的程序访问ContentProvider所提供数据 可以通过ContentResolver接口
            ContentResolver resolver = getContentResolver();
            //Uri是统一资源标志符，相当于url
            Uri originalUri = data.getData(); // 获得图片的uri
            // 从相册选择照片
            if (requestCode == 3 || requestCode == 1){
                try {
                    bm=MediaStore.Images.Thumbnails.getThumbnail(resolver,getId(this,originalUri),MediaStore.Images.Thumbnails.MICRO_KIND,null);
                    if (picLocation == LOC_BACK) {
                        ivBack.setImageBitmap(bm);
                        backPath=getPath(this,originalUri);
                        Log.e("GF",backPath);
                        maskBack.setVisibility(View.VISIBLE);
                        backSuccess=false;
                        try {
                            uploadIMG(LOC_BACK,backPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (picLocation == LOC_FORE) {
                        ivFore.setImageBitmap(bm);
                        forePath=getPath(this,originalUri);
                        Log.e("GF",this.forePath);
                        maskFore.setVisibility(View.VISIBLE);
                        foreSuccess=false;
                        try {
                            uploadIMG(LOC_FORE,forePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // 从拍照选择照片
            else if (requestCode == 2) {
                //判断是否有存储卡
                if (!checkSDCard()) {
                    Log.d("GF","there's no SD card");
                } else {
                    //得到文件名
                    String name = getPhotoFileName();
                    Bundle bundle = data.getExtras(); // 获得页面上bundle数据
                    if (bundle == null) {
                        Log.d("GF","bundle is null");
                    } else {
                        // The "data" extra holds the camera's bitmap; it is written to a file so
                        // that uploadIMG has a path to hash and send.
                        bm = (Bitmap) bundle.get("data");

                        // 获取缓存文件
                        File file = FileCache.getInstance(this.getApplicationContext()).getCacheImages();
                        // The cache directory is created when missing; otherwise opening the
                        // output file would fail.
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        //得到缩略图文件名
                        String filename = file.getPath() + "/" + name;
                        try {
                            out = new FileOutputStream(filename);
                            // Written as a JPEG at quality 100 under the name from
                            // getPhotoFileName inside the image cache directory.
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);//保存100%图像质量下的图片

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Flushing and closing here make sure the file is complete before
                            // uploadIMG reads it below.
                            if (out != null) {
                                try {
                                    out.flush();
                                    out.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                out = null;
                            }
                        }
                        // The saved cache file becomes the slot's path, then follows the same
                        // mask, reset and upload steps as the album branch.
                        if (picLocation == LOC_BACK) {
                            ivBack.setImageBitmap(bm);
                            backPath=filename;
                            Log.e("GF","back filename = "+filename);
                            try {
                                maskBack.setVisibility(View.VISIBLE);
                                backSuccess=false;
                                uploadIMG(LOC_BACK,backPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (picLocation == LOC_FORE) {
                            ivFore.setImageBitmap(bm);
                            forePath=filename;
                            Log.e("GF","fore filename = "+filename);
                            try {
                                maskFore.setVisibility(View.VISIBLE);
                                foreSuccess=false;
                                uploadIMG(LOC_FORE,forePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
