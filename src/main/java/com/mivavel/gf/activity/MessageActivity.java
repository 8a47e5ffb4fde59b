/*
 * Lists stored push messages read from MessageDAO. A static instance reference lets other code
 * reach the open screen and call initData to reload it. The reference is set in onCreate and
 * cleared in onDestroy only if it still points here, so an older screen cannot unset a newer one.
 * The adapter wraps the same messages list that initData refills in place.
 */
package com.mivavel.gf.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavel.gf.R;
import com.mivavel.gf.db.MessageDAO;
import com.mivavel.gf.model.Message;
import com.mivavel.gf.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表：保存的推送消息，最新的在前；收到推送时由PushReceiver刷新
 */
public class MessageActivity extends BaseActivity {
    /**
     * Null when no message screen is alive, so callers of getInstance must check for null.
     */
    private static MessageActivity instance;
    private List<Message> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private ListView lv;

    public static MessageActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        instance = this;
        // initView must come first, because initData notifies the adapter that initView creates.
        initView();
        initData();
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
        lv = (ListView) findViewById(R.id.lv_message);
        adapter = new MessageAdapter(this, messages);
        lv.setAdapter(adapter);
    }

    /**
     * 从数据库读取消息（已按时间倒序）并刷新列表
     */
    public void initData() {
        List<Message> list = new MessageDAO(getApplicationContext()).get();
        // The list is refilled in place rather than replaced, because the adapter holds this same
        // list object; a null result from the DAO leaves it empty.
        messages.clear();
        if (list != null) {
            messages.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private static class MessageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Message> datas;

        public MessageAdapter(Context context, List<Message> datas) {
            this.datas = datas;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Guards a null list, although the activity always passes a non-null one.
            return datas == null ? 0 : datas.size();
        }

        @Override
        public Message getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and reused, and the holder saves the findViewById lookups on
            // every later bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_message, parent, false);
                holder = new ViewHolder();
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Message message = getItem(position);
            holder.tvContent.setText(message.getContent());
            // TimeUtil.formatTime turns the stored time value into the displayed text.
            holder.tvTime.setText(TimeUtil.formatTime(message.getTime()));
            return convertView;
        }

        private static class ViewHolder {
            TextView tvContent;
            TextView tvTime;
        }
    }
}
