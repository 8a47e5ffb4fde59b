/*
 * Handles login. The form is prefilled with the phone and password saved in preferences, the input
 * is checked locally, and the phone plus an MD5 of the password are posted as JSON. On an accepted
 * response, the master id, phone and password are saved, and the main screen opens either directly
 * or after checkCertify reports back. Push is then bound to the master id as an alias and turned
 * on. The progress dialog is closed 3 seconds after any successful HTTP response by a delayed
 * handler message, or at once on failure.
 */
package com.mivavel.gf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.mivavel.gf.R;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.LoginModel;
import com.mivavel.gf.model.MasterIDStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.PhoneNumWatcher;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    private Button btn_login;
    private EditText edPhone, edPwd;
    private TextView tvForget, tvRegister;
    private CheckBox cbPwd;
    /**
     * Message 1 only closes the progress dialog; login posts it 3000 ms after any successful
     * response, whatever the status code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dismissProgressDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        btn_login = (Button) findViewById(R.id.btn_login);
        tvForget = (TextView) findViewById(R.id.tv_forget);
        tvRegister = (TextView) findViewById(R.id.tv_register);
        edPhone = (EditText) findViewById(R.id.ed_phone);
        edPwd = (EditText) findViewById(R.id.ed_pwd);
        cbPwd= (CheckBox) findViewById(R.id.cb_pwd);
        cbPwd.setOnCheckedChangeListener(this);

        //预先填入保存的手机号和密码
        edPhone.setText(getPreferenceUtil().getPhone());
        edPwd.setText(getPreferenceUtil().getPassword());
        edPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the phone number empties the password field, so a saved password
                // is never submitted with a different number.
                edPwd.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btn_login.setOnClickListener(this);
        tvForget.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        // Pressing the keyboard's done key runs the same login as the button, and returning true
        // consumes the action.
        edPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard();
                login();
                return true;
            }
        });
    }

    /**
     * 登录检查
     */
    private void login() {
        // Checks run in order: empty phone, isTel, empty password, then isLeagelPwd, whose message
        // states 6 to 18 characters. The first failure shows a toast and no request is sent.
        if (TextUtils.isEmpty(edPhone.getText().toString())) {
            Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show();
        } else if (!PhoneNumWatcher.isTel(edPhone.getText().toString())) {
            Toast.makeText(this, "请输入合法手机号码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(edPwd.getText().toString())) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
        } else if (!PhoneNumWatcher.isLeagelPwd(edPwd.getText().toString())) {
            Toast.makeText(this, "密码必须为6-18位", Toast.LENGTH_LONG).show();
        } else {
            showProgressDialog("登录中...");
            final String phone=edPhone.getText().toString();
            // Only the MD5 of the password goes to the server; the typed text is what gets saved
            // to preferences on success.
            String pwd=getMd5String(edPwd.getText().toString());
            final String url = URLConstant.LOGIN;
            LoginModel model = new LoginModel(phone, pwd);
            String content = getGson().toJson(model);
            //关于网络请求，成功会调用success中
            HttpUtil.getInstance().post(url, content, null, new HttpUtil.CallBack() {
                @Override
                public void success(String result) {
                    Log.e("success", result);
                    handler.sendEmptyMessageDelayed(1,3000);
                    //获得返回结果的model
                    final MasterIDStatus ms = getGson().fromJson(result, MasterIDStatus.class);
                    //获得正常结果
                    if (getResponseConfig().config(ms.getStatusCode())) {
                        getPreferenceUtil().setMasterId(ms.getMasterID());
                        getPreferenceUtil().setPhone(phone);
                        getPreferenceUtil().setPassword(edPwd.getText().toString());
                        // 可抢单则直接进入主界面，否则先检查实名认证
                        if(getPreferenceUtil().canGetOrder()){
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            LoginActivity.this.finish();
                            PushManager.getInstance().bindAlias(getApplicationContext(), ms.getMasterID() + "");
                            PushManager.getInstance().turnOnPush(getApplicationContext());
                        }else{
                           //检查是否实名认证完成再进入主界面
                            Log.e("login","check verify");
                            checkCertify(new InformCallback() {
                                @Override
                                public void inform(boolean b) {
                                    Log.e("login","check verify success");
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    LoginActivity.this.finish();
                                    PushManager.getInstance().bindAlias(getApplicationContext(), ms.getMasterID() + "");
                                    PushManager.getInstance().turnOnPush(getApplicationContext());
                                }
                            });
                        }
                    } else {
                        //失败结果处理
                        Log.e("GF", "fail login");
                    }

                }

                @Override
                public void fail(String error) {
                    Log.e("fail", error);
                    // On failure the dialog closes at once and the error text is shown as a toast.
                    dismissProgressDialog();
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 控件交互
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_forget:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            case R.id.tv_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When checked, the password is shown as plain text; when unchecked, it is masked again.
        if (edPwd!=null) {
            if (buttonView==cbPwd){
                if (isChecked){
                    edPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    edPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        }
    }
}
