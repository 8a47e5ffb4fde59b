/*
 * Forgotten-password screen using the same validate-then-post flow as registration. The new
 * password is sent to RESET_PWD only as its MD5 hex, under newPwd. When the response is accepted,
 * it blanks the saved password, tells the user to log in again and finishes, returning to the
 * screen that opened it. Failures and rejected responses keep the screen open with the inputs.
 */
package com.mivavel.gf.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.Status;
import com.mivavel.gf.model.VerifyCodeModel;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.PhoneNumWatcher;

/**
 * 忘记密码：手机号、验证码、新密码，重置后回到登录
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private TextInputLayout edPhone, edCode, edPwd;
    private Button btnCode, btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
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
        edPhone = (TextInputLayout) findViewById(R.id.ed_phone);
        edCode = (TextInputLayout) findViewById(R.id.ed_code);
        // The password watcher is attached to the ed_new_pwd field, which is a different id from
        // the registration layout's.
        edPwd = (TextInputLayout) findViewById(R.id.ed_new_pwd);
        new CustomInputLayoutWatcher(CustomInputLayoutWatcher.TYPE_PHONE, edPhone);
        new CustomInputLayoutWatcher(CustomInputLayoutWatcher.TYPE_PASSWORD, edPwd);
        btnCode = (Button) findViewById(R.id.btn_code);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnCode.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    /**
     * 重置密码检查
     */
    private void resetPassword() {
        final String phone = edPhone.getEditText().getText().toString();
        String code = edCode.getEditText().getText().toString();
        String pwd = edPwd.getEditText().getText().toString();
        // Checks run in order and the first failure stops the flow; an empty password is reported
        // as a missing new password.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show();
        } else if (!PhoneNumWatcher.isTel(phone)) {
            Toast.makeText(this, "请输入合法手机号码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
        } else if (!PhoneNumWatcher.isLeagelPwd(pwd)) {
            Toast.makeText(this, "密码必须为6-18位", Toast.LENGTH_LONG).show();
        } else {
            hideKeyboard();
            // An empty message, so the dialog shows without text.
            showProgressDialog("");
            VerifyCodeModel model = new VerifyCodeModel();
            model.setPhone(phone);
            model.setCode(code);
            model.setNewPwd(getMd5String(pwd));
            String content = getGson().toJson(model);
            HttpUtil.getInstance().post(URLConstant.RESET_PWD, content, null, new HttpUtil.CallBack() {
                @Override
                public void success(String result) {
                    Log.e("success", result);
                    dismissProgressDialog();
                    Status status = getGson().fromJson(result, Status.class);
                    if (getResponseConfig().config(status.getStatusCode())) {
                        // The saved password is blanked rather than set to the new one, while the
                        // saved phone is left untouched.
                        getPreferenceUtil().setPassword("");
                        Toast.makeText(ResetPasswordActivity.this, "密码重置成功，请重新登录", Toast.LENGTH_SHORT).show();
                        ResetPasswordActivity.this.finish();
                    }
                }

                @Override
                public void fail(String error) {
                    Log.e("fail", error);
                    dismissProgressDialog();
                    Toast.makeText(ResetPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_code:
                // The code is sent to whatever phone number is currently typed, after
                // getVerifyCode's own checks.
                getVerifyCode(edPhone.getEditText().getText().toString());
                break;
            case R.id.btn_confirm:
                resetPassword();
                break;
        }
    }

}
