/*
 * Shared base for the app's screens. It hands out helpers: preferences, one lazily built Gson,
 * response checking and a file cache. It owns a single reusable progress dialog and wraps common
 * flows. checkCertify chains two GET requests, first the identity-auth state and then the profile,
 * writing the results into preferences and reporting true only when the profile step passes. The
 * picture helpers start a picker or the camera with request codes 1, 2 or 3, which subclasses must
 * match in onActivityResult, and getPath turns a returned uri into a file path through getId.
 */
package com.mivavel.gf.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mivavel.gf.R;
import com.mivavel.gf.cache.FileCache;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.IdAuthStatus;
import com.mivavel.gf.model.Status;
import com.mivavel.gf.model.UserInfoModel;
import com.mivavel.gf.model.VerifyCodeModel;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.PhoneNumWatcher;
import com.mivavel.gf.utils.PreferenceUtil;
import com.mivavel.gf.utils.ResponseConfig;
import com.mivavel.gf.widget.PopBottom;

import org.apache.commons.codec.digest.DigestUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 所有界面的基类：偏好设置、Gson、进度框、对话框、选图与认证状态检查
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Built on the first getGson call and then reused for all serialising and parsing in this
     * screen.
     */
    private Gson gson;
    /**
     * One dialog per activity, created by the first showProgressDialog and reused, so repeated
     * calls change the message instead of stacking dialogs.
     */
    private ProgressDialog progressDialog;

    /**
     * Always passes the application context, not the activity, to the preference helper.
     */
    public PreferenceUtil getPreferenceUtil() {
        return PreferenceUtil.getInstance(getApplicationContext());
    }

    public Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * A new ResponseConfig is made on each call; callers use the boolean from its
     * config(statusCode) to decide whether a response counts as accepted.
     */
    public ResponseConfig getResponseConfig() {
        return ResponseConfig.newInstance(getApplicationContext());
    }

    public FileCache getFileCache() {
        return FileCache.getInstance(getApplicationContext());
    }

    /**
     * The dialog is not cancelable, so back cannot close it; every path that shows it must reach
     * dismissProgressDialog, as the network callbacks in the subclasses do on both success and
     * fail.
     */
    public void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog was ever created or it is already hidden.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 字符串的MD5（32位小写十六进制）
     */
    protected String getMd5String(String s) {
        // Example: "abc" gives 900150983cd24fb0d6963f7d28e17f72.
        return DigestUtils.md5Hex(s);
    }

    protected void hideKeyboard() {
        // Needs the focused view's window token; with nothing focused the keyboard is left as it
        // is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 向服务器查询实名认证与资料状态并保存，完成后通知
     */
    protected void checkCertify(final InformCallback callback) {
        // The stored master id is part of the path, so this must run after setMasterId has saved
        // one.
        String url = "http://api.example/bee/master/" + getPreferenceUtil().getMasterId() + URLConstant.ID_CERTIFY;
        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Log.e("GF", result);
                IdAuthStatus ias = getGson().fromJson(result, IdAuthStatus.class);
                if (ias != null && getResponseConfig().config(ias.getStatusCode())) {
                    // An authState of 0 marks verification as in progress, and any other value
                    // clears that flag; the flag is only touched when the response parsed and
                    // config accepted it.
                    getPreferenceUtil().setIdVerifying(ias.getAuthState() == 0);
                }
                // The profile check runs even when the first response was rejected; only a network
                // failure ends the chain early with false.
                checkProfile(callback);
            }

            @Override
            public void fail(String error) {
                Log.e("GF", "check id certify error " + error);
                callback.inform(false);
            }
        });
    }

    private void checkProfile(final InformCallback callback) {
        String url = "http://api.example/bee/master/" + getPreferenceUtil().getMasterId() + URLConstant.PROFILE;
        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Log.e("success", result);
                UserInfoModel model = getGson().fromJson(result, UserInfoModel.class);
                // Success needs a parsed model and an accepted status code. Then the skill and
                // identity flags are stored, and the name is stored only when a profile object is
                // present.
                if (model != null && getResponseConfig().config(model.getStatusCode())) {
                    getPreferenceUtil().setSkillVerified(model.isSkilled());
                    getPreferenceUtil().setIdVerified(model.isIdentified());
                    if (model.getProfile() != null) {
                        getPreferenceUtil().setName(model.getProfile().getName());
                    }
                    callback.inform(true);
                } else {
                    callback.inform(false);
                }
            }

            @Override
            public void fail(String error) {
                Log.e("GF", "check profile error " + error);
                callback.inform(false);
            }
        });
    }

    /**
     * 注册与忘记密码界面：向该手机号发送验证码
     */
    protected void getVerifyCode(String phone) {
        // Checks run in order, first an empty field and then the format via PhoneNumWatcher.isTel;
        // only a number that passes both reaches the request.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show();
        } else if (!PhoneNumWatcher.isTel(phone)) {
            Toast.makeText(this, "请输入合法手机号码", Toast.LENGTH_SHORT).show();
        } else {
            VerifyCodeModel model = new VerifyCodeModel();
            model.setPhone(phone);
            // The body is the model serialised with only the phone set. When config rejects the
            // status code, this method shows no toast.
            HttpUtil.getInstance().post(URLConstant.VERIFY_CODE, getGson().toJson(model), null, new HttpUtil.CallBack() {
                @Override
                public void success(String result) {
                    Status status = getGson().fromJson(result, Status.class);
                    if (getResponseConfig().config(status.getStatusCode())) {
                        Toast.makeText(BaseActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void fail(String error) {
                    Toast.makeText(BaseActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 通用确认对话框，确定时回调
     */
    public void showCommonDialog(String title, String content, final DialogCallback callback) {
        // Inflated without a parent, so the dialog_common layout becomes the dialog's whole
        // content view.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
        TextView tvContent = (TextView) view.findViewById(R.id.dialog_content);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_dialog_confirm);
        Button btnCancel = (Button) view.findViewById(R.id.btn_dialog_cancel);
        tvTitle.setText(title);
        tvContent.setText(content);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The callback runs before the dialog is dismissed; with a null callback, confirm behaves
        // like cancel.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClick();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 底部弹出的两项选择框
     */
    protected PopBottom getPop(String positive, String negative) {
        // Only sets the two button texts; the caller attaches its own handling to the returned
        // PopBottom.
        return new PopBottom(this).setPositiveText(positive).setNegativeText(negative);
    }

    /**
     * 从相册选图，结果在onActivityResult中（请求码1，文档选择器为3）
     */
    protected void getPicFromAlbum() {
        Intent intent;
        // Below KitKat the content picker is used with request code 1, and from KitKat on the
        // document picker with code 3, so onActivityResult has to handle both codes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 3);
        }
    }

    /**
     * 拍照，结果在onActivityResult中（请求码2，extras中的data为照片）
     */
    protected void getPicFromCamera() {
        // No output uri is passed, so the photo comes back only as the small bitmap in the
        // result's "data" extra.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 2);
    }

    /**
     * 媒体库图片的id，uri形如 .../images/media/12 或文档选择器的 .../document/image:12
     */
    protected long getId(Context context, Uri uri) {
        // Takes the text after the last colon, or the whole segment when there is no colon, so
        // "12" and "image:12" both give 12. A segment that is not numeric there makes parseLong
        // throw NumberFormatException.
        String last = uri.getLastPathSegment();
        return Long.parseLong(last.substring(last.lastIndexOf(':') + 1));
    }

    /**
     * 媒体库图片的文件路径
     */
    protected String getPath(Context context, Uri uri) {
        // Looks up the DATA column by _ID among external images, so the uri must name a
        // media-store image. The result is null when the cursor is null or no row matches.
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(getId(context, uri))}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return path;
    }

    /**
     * 存储卡是否可用
     */
    protected boolean checkSDCard() {
        // True only when storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 以时间命名的照片文件名
     */
    protected String getPhotoFileName() {
        // The quoted IMG is literal text, and the time fields follow it, so a call at 14:05:09
        // gives a name ending in _140509.jpg. Two calls within the same second give the same name.
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.CHINA);
        return format.format(new Date()) + ".jpg";
    }

    /**
     * Receives true only when checkCertify's profile response was parsed and accepted.
     */
    public interface InformCallback {
        void inform(boolean b);
    }

    public interface DialogCallback {
        void onClick();
    }

    /**
     * 输入框规则监听：不符合规则时显示错误提示（1 手机号，2 6-18位密码）
     */
    protected class CustomInputLayoutWatcher implements TextWatcher {
        /**
         * The type passed to the constructor picks which rule onTextChanged applies.
         */
        public static final int TYPE_PHONE = 1;
        public static final int TYPE_PASSWORD = 2;
        private int type;
        private TextInputLayout layout;

        public CustomInputLayoutWatcher(int type, TextInputLayout layout) {
            this.type = type;
            this.layout = layout;
            // The watcher attaches itself to the layout's EditText, so constructing it is enough
            // and callers need not keep the reference.
            layout.getEditText().addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change re-checks the whole text. The error is cleared whenever the text passes,
            // and always for a type other than the two constants.
            String text = s.toString();
            if (type == TYPE_PHONE && !PhoneNumWatcher.isTel(text)) {
                layout.setErrorEnabled(true);
                layout.setError("请输入合法手机号码");
            } else if (type == TYPE_PASSWORD && !PhoneNumWatcher.isLeagelPwd(text)) {
                layout.setErrorEnabled(true);
                layout.setError("密码必须为6-18位");
            } else {
                layout.setErrorEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
