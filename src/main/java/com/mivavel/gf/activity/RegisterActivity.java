/*
 * Sign-up screen. It collects a phone number, SMS code and password, validates them locally, then
 * posts them to REGISTER. When the response is accepted, it stores the returned master id, the
 * phone and the password in preferences, binds the push alias to the master id, turns push on, and
 * moves to identity authentication while closing itself. The code button reuses
 * BaseActivity.getVerifyCode, and the protocol link opens WebViewActivity.
 */
package com.mivavel.gf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.mivavel.gf.R;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.MasterIDStatus;
import com.mivavel.gf.model.VerifyCodeModel;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.PhoneNumWatcher;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These are TextInputLayouts so the watchers can show inline errors; the text itself is read
     * through getEditText.
     */
    private TextInputLayout edPhone, edCode, edPwd;
    private Button btnCode, btnRegister;
    private TextView tvProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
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
        edPwd = (TextInputLayout) findViewById(R.id.ed_pwd);
        // The watchers give live feedback only and do not block submission, so register() repeats
        // the same checks.
        new CustomInputLayoutWatcher(CustomInputLayoutWatcher.TYPE_PHONE, edPhone);
        new CustomInputLayoutWatcher(CustomInputLayoutWatcher.TYPE_PASSWORD, edPwd);
        btnCode = (Button) findViewById(R.id.btn_code);
        btnRegister = (Button) findViewById(R.id.btn_register);
        tvProtocol = (TextView) findViewById(R.id.tv_protocol);
        btnCode.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);
    }

    /**
     * 注册检查
     */
    private void register() {
        final String phone = edPhone.getEditText().getText().toString();
        String code = edCode.getEditText().getText().toString();
        final String pwd = edPwd.getEditText().getText().toString();
        // The first failing check wins, in this order: empty phone, malformed phone, empty code,
        // empty password, then a password rejected by isLeagelPwd. Only the password-length
        // message uses a long toast.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show();
        } else if (!PhoneNumWatcher.isTel(phone)) {
            Toast.makeText(this, "请输入合法手机号码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
        } else if (!PhoneNumWatcher.isLeagelPwd(pwd)) {
            Toast.makeText(this, "密码必须为6-18位", Toast.LENGTH_LONG).show();
        } else {
            // The keyboard is hidden and the progress dialog shown before the request, and both
            // callbacks dismiss the dialog.
            hideKeyboard();
            showProgressDialog("注册中...");
            VerifyCodeModel model = new VerifyCodeModel();
            model.setPhone(phone);
            model.setCode(code);
            // Only the MD5 hex of the password goes in the request body; the typed password is
            // what gets saved locally on success.
            model.setPwd(getMd5String(pwd));
            String content = getGson().toJson(model);
            HttpUtil.getInstance().post(URLConstant.REGISTER, content, null, new HttpUtil.CallBack() {
                @Override
                public void success(String result) {
                    Log.e("success", result);
                    dismissProgressDialog();
                    MasterIDStatus ms = getGson().fromJson(result, MasterIDStatus.class);
                    // When config rejects the status code, the screen stays open with its fields
                    // intact and nothing is stored.
                    if (getResponseConfig().config(ms.getStatusCode())) {
                        getPreferenceUtil().setMasterId(ms.getMasterID());
                        getPreferenceUtil().setPhone(phone);
                        getPreferenceUtil().setPassword(pwd);
                        // The alias is the master id as a string, tying this device's push
                        // registration to that master.
                        PushManager.getInstance().bindAlias(getApplicationContext(), ms.getMasterID() + "");
                        PushManager.getInstance().turnOnPush(getApplicationContext());
                        Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                        // 注册后进入实名认证
                        startActivity(new Intent(RegisterActivity.this, IdentityAuthenticationActivity.class));
                        // Finishing means back from the authentication screen does not return to
                        // registration.
                        RegisterActivity.this.finish();
                    }
                }

                @Override
                public void fail(String error) {
                    Log.e("fail", error);
                    dismissProgressDialog();
                    Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_code:
                getVerifyCode(edPhone.getEditText().getText().toString());
                break;
            case R.id.btn_register:
                register();
                break;
            case R.id.tv_protocol:
                // Passes the url and title extras that WebViewActivity reads.
                startActivity(new Intent(this, WebViewActivity.class).putExtra("url", URLConstant.EXAMPLE_PROTOCOL)
                        .putExtra("title", "用户协议"));
                break;
        }
    }

}
