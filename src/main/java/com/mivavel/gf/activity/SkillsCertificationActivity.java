/*
 * Shows a fixed list of four skill types, each starting as not yet certified, and refreshes their
 * status from the server every time the screen resumes. onCreate builds the views and adapter
 * before filling the list, and onResume calls execute, whose success callback hands the parsed
 * states to configData. configData updates the rows and uses checkFinish to decide whether the
 * finish button shows, and the button's click handler applies the same rule. Tapping a row opens
 * the per-skill authentication screen.
 */
package com.mivavel.gf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.adapter.SkillAdapter;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.SkillAuthState;
import com.mivavel.gf.model.SkillAuthStatus;
import com.mivavel.gf.model.SkillItem;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.ResponseConfig;

import java.util.ArrayList;
import java.util.List;

//技能认证页面
public class SkillsCertificationActivity extends BaseActivity {
    /**
     * Backing list handed to the adapter; initData fixes its order and configData only changes
     * items in place, so the adapter is notified after each change.
     */
    private List<SkillItem> items = new ArrayList<SkillItem>();
    private ListView lv;
    private SkillAdapter adapter;
    /**
     * Scratch reference reused while building the list; row clicks use their own local item
     * instead.
     */
    private SkillItem item;
    private Button btnFinish;
    private Button btnTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skills_modify);
        // initView must run first because it creates the adapter that initData notifies.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        // The status request runs on every resume, including each return from the per-skill
        // screen.
        execute();
        super.onResume();
    }

    //渲染ListView数据
    private void initData() {
        item = new SkillItem(SkillConstant.SKILL_TYPE_WATER, SkillItem.STATUS_NOT_YET);
        items.add(item);
        item = new SkillItem(SkillConstant.SKILL_TYPE_ELECTRIC, SkillItem.STATUS_NOT_YET);
        items.add(item);
        item = new SkillItem(SkillConstant.SKILL_TYPE_HOME_APPLIANCES, SkillItem.STATUS_NOT_YET);
        items.add(item);
        item = new SkillItem(SkillConstant.SKILL_TYPE_LOCKS, SkillItem.STATUS_NOT_YET);
        items.add(item);
        adapter.notifyDataSetChanged();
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
        lv = (ListView) findViewById(R.id.lv_skill);
        adapter = new SkillAdapter(this, items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                SkillItem item = ((SkillAdapter) listView.getAdapter()).getItem(position);
                Intent intent = new Intent(SkillsCertificationActivity.this, SkillAuthenticationActivity.class);
                intent.putExtra("skillType", item.getType());
                startActivity(intent);
            }
        });
        btnFinish = (Button) findViewById(R.id.btn_finish);
        // Hidden until configData finds at least one skill whose status is not STATUS_NOT_YET.
        btnFinish.setVisibility(View.GONE);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the visibility rule, so a click never proceeds while every skill is
                // still STATUS_NOT_YET.
                if (!checkFinish()) {
                    Toast.makeText(SkillsCertificationActivity.this, "请先选择技能进行认证", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SkillsCertificationActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK drops this screen and everything beneath it, so
                    // back from MainActivity does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });
        btnTitle = (Button) findViewById(R.id.btn_title);
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SkillsCertificationActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    //配置数据，根据SkillAuthState配置SkillItem信息
    private void configData(List<SkillAuthState> skillAuthStates) {
        // Matches each local item against every returned state by type. If two states share a
        // subtype, the later one wins, and types with no state keep their current values; a single
        // state for SKILL_TYPE_ELECTRIC updates only the second row.
        for (SkillItem item : items) {
            for (SkillAuthState state : skillAuthStates) {
                if (item.getType() == state.getSubType()) {
                    item.setStatus(state.getAuthState());
                    item.setApplyTime(state.getAuthApplyTime());
                    item.setTime(state.getAuthTime());
                }
            }
        }
        adapter.notifyDataSetChanged();
        // Visibility is recomputed after every refresh, so the button is hidden again if all
        // statuses are STATUS_NOT_YET.
        if (checkFinish()) {
            btnFinish.setVisibility(View.VISIBLE);
        } else {
            btnFinish.setVisibility(View.GONE);
        }
    }

    //执行网络请求，获取认证信息
    private void execute() {
        String url = "http://api.example/app/master/" + getPreferenceUtil().getMasterId() + URLConstant.SKILL_CERTIFY;
        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Log.e("GF", result);
                SkillAuthStatus ss = getGson().fromJson(result, SkillAuthStatus.class);
                // Rows change only when ResponseConfig accepts the status code and the state list
                // is present; otherwise they keep their previous values.
                if (ResponseConfig.newInstance(getApplicationContext()).config(ss.getStatusCode()) && ss.getAuthStates() != null) {
                    configData(ss.getAuthStates());
                }
            }

            @Override
            public void fail(String error) {
                // A failed request only shows the error text and leaves the list as it was.
                Toast.makeText(SkillsCertificationActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //选择按钮显示条件
    private boolean checkFinish() {
        // Stops at the first item whose status differs from STATUS_NOT_YET; an all-pending or
        // empty list gives false.
        boolean result = false;
        for (SkillItem item : items) {
            if (item.getStatus() != SkillItem.STATUS_NOT_YET) {
                result = true;
                break;
            }
        }
        return result;
    }
}
