/*
 * Shows the certification state of the four skill types and sends taps to the photo certification
 * screen. onCreate builds the four rows as not yet certified and applies any state list cached
 * under the skill key. Each onResume then fetches the current list, caches the raw response and
 * applies it again, so returning from the certification screen refreshes the rows. configData
 * matches states to rows by type and moves certified rows to the top.
 */
package com.mivavel.gf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.adapter.SkillManageAdapter;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.SkillAuthState;
import com.mivavel.gf.model.SkillAuthStatus;
import com.mivavel.gf.model.SkillItem;
import com.mivavel.gf.net.HttpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SkillManagementActivity extends BaseActivity {

    private ListView lv;
    private SkillManageAdapter adapter;
    private List<SkillItem> items = new ArrayList<>();
    private SkillItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_management);
        initView();
        // initView must run first because initData notifies the adapter that initView creates.
        initData();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including right after onCreate, so the cached states shown first
        // are replaced when the response arrives.
        execute();
        super.onResume();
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
        lv = (ListView) findViewById(R.id.lv_skill_manage);
        adapter = new SkillManageAdapter(this, items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = (ListView) parent;
                SkillItem item = ((SkillManageAdapter) lv.getAdapter()).getItem(position);
                // Certified and under-review rows only show a toast; every other status opens
                // SkillAuthenticationActivity for that row's skill type.
                if (item.getStatus() == SkillItem.STATUS_SUCCESS) {
                    Toast.makeText(SkillManagementActivity.this, "已认证成功", Toast.LENGTH_SHORT).show();
                } else if (item.getStatus() == SkillItem.STATUS_NONE) {
                    Toast.makeText(SkillManagementActivity.this, "正在审核认证中，请耐心等待", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SkillManagementActivity.this, SkillAuthenticationActivity.class);
                    intent.putExtra("skillType", item.getType());
                    startActivity(intent);
                }
            }
        });
    }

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
        // Cached JSON from the last accepted fetch; when present, it is shown before the network
        // reply arrives.
        String skill = getFileCache().getSkillString("skill");
        if (!TextUtils.isEmpty(skill)) {
            Log.e("gf", skill);
            SkillAuthStatus ss = getGson().fromJson(skill, SkillAuthStatus.class);
            configData(ss.getAuthStates());
        }
    }

    private void configData(List<SkillAuthState> skillAuthStates) {
        if (skillAuthStates != null) {
            for (SkillItem item : items) {
                for (SkillAuthState state : skillAuthStates) {
                    // A state applies to the row whose type equals its subType. States for other
                    // types are ignored, and if two states share a type, the last one wins.
                    if (item.getType() == state.getSubType()) {
                        item.setStatus(state.getAuthState());
                        item.setApplyTime(state.getAuthApplyTime());
                        item.setTime(state.getAuthTime());
                    }
                }
                // Certified rows get sort tag 0 and all others get 1.
                if (item.getStatus() == SkillItem.STATUS_SUCCESS) {
                    item.setSortTag(0);
                } else {
                    item.setSortTag(1);
                }
            }
            // Collections.sort is stable, so rows with the same tag keep their order. For example,
            // water 1, electric 0, appliances 1, locks 0 becomes electric, locks, water,
            // appliances.
            Collections.sort(items, new Comparator<SkillItem>() {
                @Override
                public int compare(SkillItem lhs, SkillItem rhs) {
                    int i = -1;
                    if (lhs.getSortTag() > rhs.getSortTag()) {
                        i = 1;
                    } else if (lhs.getSortTag() == rhs.getSortTag()) {
                        i = 0;
                    } else if (lhs.getSortTag() < rhs.getSortTag()) {
                        i = -1;
                    }
                    return i;
                }
            });
            adapter.notifyDataSetChanged();
        }
    }

    private void execute() {
        String url = "http://api.example/service/master/" + getPreferenceUtil().getMasterId() + URLConstant.SKILL_CERTIFY;
        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Log.e("GF", result);
                SkillAuthStatus ss = getGson().fromJson(result, SkillAuthStatus.class);
                if (getResponseConfig().config(ss.getStatusCode())) {
                    // Only accepted responses are cached, so initData later reads the last good
                    // state list.
                    getFileCache().putSkill("skill", result);
                    configData(ss.getAuthStates());
                }
            }

            @Override
            public void fail(String error) {
                Toast.makeText(SkillManagementActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
