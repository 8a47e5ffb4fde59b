/*
 * Shows the splash layout, starts the update check and the push service, and after about three
 * seconds opens MainActivity or LoginActivity depending on what is stored in preferences. onCreate
 * chooses the target by setting loginDirectly and posting the shared runnable r with a delay.
 * onDestroy removes r, so a closed splash never navigates.
 */
package com.mivavel.gf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.mivavel.gf.R;
import com.umeng.update.UmengUpdateAgent;

public class SplashActivity extends BaseActivity {
    private Handler handler = new Handler();
    private long costTime;
    /**
     * Total splash length in milliseconds; the posted delay is this minus costTime.
     */
    private static final long SLEEP_TIME = 3000;
    private boolean loginDirectly;
    private Runnable r = new Runnable() {
        @Override
        public void run() {
            if (loginDirectly) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            } else {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        UmengUpdateAgent.update(this);
        PushManager.getInstance().initialize(this);
        final long nowTime = System.currentTimeMillis();
        // Direct entry needs a nonzero master id, a stored phone and a stored password. Missing
        // any of them sends the user to LoginActivity after the full 3000 ms, since costTime is
        // still 0 on those paths.
        if (getPreferenceUtil().getMasterId() != 0) {
            PushManager.getInstance().bindAlias(getApplicationContext(), getPreferenceUtil().getMasterId() + "");
            if (!TextUtils.isEmpty(getPreferenceUtil().getPhone())) {
                if (!TextUtils.isEmpty(getPreferenceUtil().getPassword())) {
                    if (getPreferenceUtil().canGetOrder()) {
                        loginDirectly = true;
                        handler.postDelayed(r, SLEEP_TIME - costTime);
                    } else {
                        // When canGetOrder is false, the code waits for the checkCertify callback,
                        // which sets loginDirectly to true whatever flag it receives.
                        checkCertify(new InformCallback() {
                            @Override
                            public void inform(boolean b) {
                                // Skips posting if the splash is already closing, since onDestroy
                                // may already have removed r.
                                if (isFinishing()) {
                                    return;
                                }
                                loginDirectly = true;
                                // Subtracts the time spent waiting so the total stays near 3000
                                // ms: a callback after 800 ms posts r with a 2200 ms delay.
                                costTime = System.currentTimeMillis() - nowTime;
                                handler.postDelayed(r, SLEEP_TIME - costTime);
                            }
                        });
                    }
                } else {
                    loginDirectly = false;
                    handler.postDelayed(r, SLEEP_TIME - costTime);
                }
            } else {
                loginDirectly = false;
                handler.postDelayed(r, SLEEP_TIME - costTime);
            }
        } else {
            loginDirectly = false;
            handler.postDelayed(r, SLEEP_TIME - costTime);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(r);
        super.onDestroy();
    }
}
