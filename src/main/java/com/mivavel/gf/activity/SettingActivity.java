/*
 * Settings screen with two actions: opening ModifyPasswordActivity, and logging out. Logout posts
 * an empty body to the master's LOGOUT path. Only when the response passes config does it turn
 * push off, wipe the preferences and start LoginActivity as a fresh task.
 */
package com.mivavel.gf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.mivavel.gf.R;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.Status;
import com.mivavel.gf.net.HttpUtil;

/**
 * 设置：修改密码、退出登录
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvModifyPwd;
    private Button btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_cancel_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvModifyPwd = (TextView) findViewById(R.id.tv_modify_pwd);
        btnLogout = (Button) findViewById(R.id.btn_logout);
        tvModifyPwd.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
    }

    /**
     * 退出登录：通知服务器，关闭推送，清除本地信息后回到登录界面
     */
    private void logout() {
        showProgressDialog("");
        // The master id is read here, before clear() runs later in the success path.
        String url = "http://api.example/bee/master/" + getPreferenceUtil().getMasterId() + URLConstant.LOGOUT;
        HttpUtil.getInstance().post(url, "", null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Log.e("success", result);
                dismissProgressDialog();
                Status status = getGson().fromJson(result, Status.class);
                if (getResponseConfig().config(status.getStatusCode())) {
                    PushManager.getInstance().turnOffPush(getApplicationContext());
                    // Push is turned off first and preferences cleared second; both happen only
                    // after the server accepts the logout.
                    getPreferenceUtil().clear();
                    // NEW_TASK with CLEAR_TASK removes every existing screen in the task, so back
                    // from the login screen cannot return to signed-in screens and this activity
                    // needs no finish.
                    startActivity(new Intent(SettingActivity.this, LoginActivity.class).addFlags(Intent
                            .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            }

            @Override
            public void fail(String error) {
                // On a network failure nothing local is cleared and the user stays signed in.
                dismissProgressDialog();
                Toast.makeText(SettingActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_modify_pwd:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
            case R.id.btn_logout:
                logout();
                break;
        }
    }
}
