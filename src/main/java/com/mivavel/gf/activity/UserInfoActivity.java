/*
 * Shows the master's identity and skill certification summary and links to the screens that change
 * them. onResume first renders the profile JSON cached under the key info. checkIdIsVerify then
 * asks the server for the ID status and stores whether it is still pending. Only after that does
 * it call execute, which fetches the profile, caches it, updates preferences and renders it again
 * through configData. This order means the pending flag is current before configData reads it.
 */
package com.mivavel.gf.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.IdAuthStatus;
import com.mivavel.gf.model.UserInfoModel;
import com.mivavel.gf.net.HttpUtil;

import java.util.List;

//用户信息activity
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private Button btnInfo;
    private Button btnSkill;
    private TextView tvName;
    private TextView tvSkill;
    private AppCompatRatingBar ratingBar;
    private TextView tvID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initView();
    }

    @Override
    protected void onResume() {
        // The cached copy fills the screen before the network chain returns; with no cache, the
        // views keep their layout defaults until execute succeeds.
        String result = getFileCache().getInfoString("info");
        if (!TextUtils.isEmpty(result)) {
            UserInfoModel model = getGson().fromJson(result, UserInfoModel.class);
            configData(model);
        }
        checkIdIsVerify();
        super.onResume();
    }

    //初始化视图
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
        btnInfo = (Button) findViewById(R.id.btn_info);
        btnSkill = (Button) findViewById(R.id.btn_skill);
        tvID = (TextView) findViewById(R.id.tv_id_state);
        tvSkill = (TextView) findViewById(R.id.tv_skill_state);
        tvName = (TextView) findViewById(R.id.tv_identity);
        ratingBar = (AppCompatRatingBar) findViewById(R.id.rating_id);
        btnInfo.setOnClickListener(this);
        btnSkill.setOnClickListener(this);
    }

    //配置数据
    private void configData(UserInfoModel info) {
        // There are three identity states. Not identified and pending shows in progress with the
        // button disabled. Not identified and not pending shows not certified with an arrow and
        // the button enabled. Identified shows the name and rating with the button disabled.
        if (!info.isIdentified()) {
            if (getPreferenceUtil().getIdVerifying()) {
                btnInfo.setEnabled(false);
                ratingBar.setVisibility(View.GONE);
                tvName.setText(getString(R.string.identity));
                tvID.setVisibility(View.VISIBLE);
                tvID.setText("认证中");
                tvID.setCompoundDrawables(null, null, null, null);
            } else {
                btnInfo.setEnabled(true);
                ratingBar.setVisibility(View.GONE);
                tvName.setText(getString(R.string.identity));
                tvID.setVisibility(View.VISIBLE);
                tvID.setText("未认证");
                Drawable d = getResources().getDrawable(R.drawable.icon_row);
                // setCompoundDrawables draws with the drawable's own bounds, so they must be set
                // here; the arrow is 10 by 20 pixels.
                d.setBounds(0, 0, 10, 20);
                tvID.setCompoundDrawables(null, null, d, null);
            }
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            // The level is halved for the star rating, so level 7 shows 3.5 stars.
            ratingBar.setRating(((float) info.getLevel()) / 2);
            btnInfo.setEnabled(false);
            // Without a profile, the name view keeps whatever it showed before.
            if (info.getProfile() != null) {
                tvName.setText(info.getProfile().getName());
            }
            tvID.setVisibility(View.VISIBLE);
            tvID.setText("已认证");
            tvID.setCompoundDrawables(null, null, null, null);
        }

        if (!info.isSkilled()) {
            tvSkill.setText(getString(R.string.certify_not_yet));
        } else {
            List<Integer> skills = info.getSkills();
            // The count is the size of the skills list; three entries show 已认证3项.
            tvSkill.setText("已认证" + skills.size() + "项");
        }
    }

    //执行网络请求
    private void execute() {
        String url = "http://api.example/app/master/" + getPreferenceUtil().getMasterId() + URLConstant.PROFILE;
        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Log.e("info", result);
                Log.e("success", result);
                UserInfoModel model = getGson().fromJson(result, UserInfoModel.class);
                // Only an accepted response is cached and written to preferences, so a rejected
                // one leaves the previous cached copy for the next onResume.
                if (model != null && getResponseConfig().config(model.getStatusCode())) {
                    getFileCache().putInfo("info", result);

                    getPreferenceUtil().setSkillVerified(model.isSkilled());
                    getPreferenceUtil().setIdVerified(model.isIdentified());
                    if (model.getProfile() != null) {
                        getPreferenceUtil().setName(model.getProfile().getName());
                    }
                    configData(model);
                }
            }

            @Override
            public void fail(String error) {
                // A failed request is only logged, and the screen keeps the cached data.
                Log.e("fail", error);
            }
        });
    }

    //检验是否认证了身份证
    private void checkIdIsVerify() {
        String url = "http://api.example/app/master/" + getPreferenceUtil().getMasterId() + URLConstant.ID_CERTIFY;
        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Log.e("GF", result);
                IdAuthStatus ias = getGson().fromJson(result, IdAuthStatus.class);
                // authState 0 is stored as pending, and any other value clears the flag. The
                // profile fetch is chained here, so it is skipped when the status code is rejected
                // or the request fails.
                if (getResponseConfig().config(ias.getStatusCode())) {
                    if (ias.getAuthState() == 0) {
                        getPreferenceUtil().setIdVerifying(true);
                    } else {
                        getPreferenceUtil().setIdVerifying(false);
                    }
                    execute();
                }
            }

            @Override
            public void fail(String error) {
                Toast.makeText(UserInfoActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_info:
                Intent intent = new Intent(this, IdentityAuthenticationActivity.class).putExtra("isFromUserInfo", true);
                // Request code 100 is matched in onActivityResult.
                startActivityForResult(intent, 100);
                break;
            case R.id.btn_skill:
                startActivity(new Intent(this, SkillManagementActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("GF", "user info activity result");
        // Only request code 100 with result code 100 triggers a recheck. onResume also runs after
        // returning, so this adds a second status check on top of it.
        if (requestCode == 100 && resultCode == 100) {
            checkIdIsVerify();
        }
    }
}
