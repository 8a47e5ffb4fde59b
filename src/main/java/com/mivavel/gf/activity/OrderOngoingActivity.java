/*
 * Shows the master's orders still in progress, most recently handled first, and links to the
 * history screen. Each time the screen resumes, the last raw server reply is read from the file
 * cache under the master ID plus "_ongoing", parsed and shown, and a server request follows. Every
 * successful reply is written back to that cache before its status is checked. An accepted reply
 * replaces the list through initData. The static instanse field lets other code reach the live
 * instance, and showCommonDialog is overridden with a custom layout.
 */
package com.mivavel.gf.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.adapter.OngoingAdapter;
import com.mivavel.gf.cache.FileCache;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.ProcessingOrder;
import com.mivavel.gf.model.ProcessingOrderStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.ResponseConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderOngoingActivity extends BaseActivity {

    /**
     * Shared by reference with the adapter and replaced in place by initData, so the adapter never
     * needs a new list.
     */
    private List<ProcessingOrder> orders = new ArrayList<>();
    private OngoingAdapter adapter;
    private Button btnTitle;
    private View noOrderView;
    private ViewStub stubNoHistory;
    private SwipeRefreshLayout refreshLayout;
    private ListView lv;

    public static final int REQUEST_ARRIVE = 1;
    public static final int REQUEST_FINISH = 2;
    /**
     * Points to the most recently created instance, and is cleared when that instance is destroyed.
     */
    public static OrderOngoingActivity instanse;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_ongoing);
        instanse = this;
        initView();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so destroying an older instance after a newer one
        // was created does not wipe the newer reference.
        if (instanse == this)
            instanse = null;
        super.onDestroy();
    }

    /**
     * Loading on every resume, not only in onCreate, reloads the list whenever the user comes
     * back, for example from the history screen.
     */
    @Override
    protected void onResume() {
        getDataFromCache();
        super.onResume();
    }

    /**
     * A null list leaves the current orders untouched. The passed list itself is sorted in place
     * by last handle time, descending: compare(100, 300) returns Long(300).compareTo(100) = 1,
     * putting 300 first.
     */
    private void initData(List<ProcessingOrder> items) {
        if (items != null) {
            // newest handled order first
            Collections.sort(items, new Comparator<ProcessingOrder>() {

                @Override
                public int compare(ProcessingOrder lhs, ProcessingOrder rhs) {
                    return Long.valueOf(rhs.getLastHandleTime()).compareTo(
                            lhs.getLastHandleTime());
                }
            });

            orders.clear();
            orders.addAll(items);
            // A non-empty result also hides the placeholder, if it was ever inflated.
            if (orders.size() == 0)
                showReplaceView();
            else if (noOrderView != null)
                noOrderView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * The cached value is a full raw reply, so it is parsed the same way as a live one. A null or
     * empty string goes straight to the server.
     */
    private void getDataFromCache() {
        String ongoingStr = FileCache.getInstance(getApplicationContext()).getOngoingString(getPreferenceUtil().getMasterId() + "_ongoing");
        if (TextUtils.isEmpty(ongoingStr)) {
            Log.e("GF", "get data from server");
            execute();
        } else {
            Log.i("GF", ongoingStr);
            Log.e("GF", "get data from cache");
            ProcessingOrderStatus pos = getGson().fromJson(ongoingStr, ProcessingOrderStatus.class);
            initData(pos.getOrders());
        }
        // The server is queried after the cache is handled in either branch, so cached data is
        // only a first view.
        execute();
    }

    /**
     * The ViewStub can be inflated only once, so later calls just make the kept view visible.
     */
    private void showReplaceView() {
        if (noOrderView == null) {
            noOrderView = stubNoHistory.inflate();

        } else {
            noOrderView.setVisibility(View.VISIBLE);
        }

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
        stubNoHistory = (ViewStub) findViewById(R.id.stub_no_history);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                execute();
            }
        });
        initListView();
        btnTitle = (Button) findViewById(R.id.btn_title);
        // Opens the history screen on top of this one; this activity stays on the back stack.
        btnTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderOngoingActivity.this, OrderHistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initListView() {
        lv = (ListView) findViewById(R.id.lv_order);
        adapter = new OngoingAdapter(this, orders);
        lv.setAdapter(adapter);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)

            {
                // Same top-of-list rule as on the history screen: the swipe is enabled only when
                // the first row's top is at or below 0 and it is the first item.
                int topRowVerticalPosition =
                        (lv == null || lv.getChildCount() == 0) ? 0 : lv.getChildAt(0).getTop();
                refreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });
    }

    /**
     * The spinner is shown unless the swipe gesture already started it. The current time is the
     * trailing URL value.
     */
    public void execute() {


        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }

        String url = "https://orders.example/bee/master/"
                + getPreferenceUtil().getMasterId() + URLConstant.PROCESSING_ORDER
                + System.currentTimeMillis();

        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {

            @Override
            public void success(String result) {
                Log.e("GF", result);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // The raw reply is cached before it is parsed or its status checked, so the cache
                // holds whatever the server last returned. getDataFromCache later shows its orders
                // without checking the status code.
                FileCache.getInstance(getApplicationContext()).putOngoing(getPreferenceUtil().getMasterId() + "_ongoing", result);

                ProcessingOrderStatus pos = getGson().fromJson(result,
                        ProcessingOrderStatus.class);

                if (ResponseConfig.newInstance(getApplicationContext()).config(
                        pos.getStatusCode())) {
                    initData(pos.getOrders());
                } else {
                    if (orders.size() == 0) {
                        showReplaceView();
                    }

                }
            }

            // On failure, existing orders stay on screen; only an empty list gets the placeholder,
            // and the error is shown as a toast.
            @Override
            public void fail(String error) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (orders.size() == 0) {
                    showReplaceView();
                }
                Toast.makeText(OrderOngoingActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Uses the dialog_common layout in place of the inherited dialog. show() must come first: an
     * AlertDialog installs its own content when it is first shown, which would overwrite a layout
     * set earlier.
     */
    @Override
    public void showCommonDialog(String title, String content, final DialogCallback callback) {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_common);

        // Only the width is set, from a dimension resource; the height keeps the window's default.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.dp_two_six_four);//设置宽度
        window.setAttributes(lp);

        TextView tv_content = (TextView) window.findViewById(R.id.dialog_content);

        TextView tv_title = (TextView) window.findViewById(R.id.dialog_title);

        Button btn_confirm = (Button) window.findViewById(R.id.btn_dialog_confirm);
        Button btn_cancel = (Button) window.findViewById(R.id.btn_dialog_cancel);

        // A null or empty title or content hides that view rather than leaving a blank gap.
        if (TextUtils.isEmpty(title)) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setText(title);
        }
        if (TextUtils.isEmpty(content)) {
            tv_content.setVisibility(View.GONE);
        } else {
            tv_content.setText(content);
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Confirm runs the callback, if one was given, before dismissing; cancel only dismisses
        // and never calls it.
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClick();
                }

                dialog.dismiss();
            }
        });

    }

    /**
     * Sorts by work time, largest first: compare(50, 80) returns 1, so 80 comes before 50, and
     * equal times return 0.
     */
    private void sortList() {
        Collections.sort(orders, new Comparator<ProcessingOrder>() {
            @Override
            public int compare(ProcessingOrder lhs, ProcessingOrder rhs) {
                return lhs.getWorkTime() > rhs.getWorkTime() ? -1
                        : (lhs.getWorkTime() == rhs.getWorkTime() ? 0 : 1);
            }
        });
    }


}
