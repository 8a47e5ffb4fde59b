/*
 * Shows the master's finished orders as a list, newest finish time first. On creation the list is
 * filled from the local history table, and then a full refresh is always requested from the
 * server. A successful refresh overwrites that table and replaces the list. When the refresh
 * layout asks for more, orders are requested using the oldest finish time shown, and the results
 * are merged in without repeating an order ID. The orders list is shared by the adapter, the
 * network callbacks and the sort, so every change to it ends with a re-sort and
 * notifyDataSetChanged.
 */
package com.mivavel.gf.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.adapter.HistoryOrderAdapter;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.db.HistoryDAO;
import com.mivavel.gf.model.HistoryOrder;
import com.mivavel.gf.model.HistoryOrderStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.ResponseConfig;
import com.mivavel.gf.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class OrderHistoryActivity extends BaseActivity {

    private HistoryDAO dao;
    /**
     * Handed to the adapter by reference and only changed in place (clear, addAll, sort), so the
     * adapter always sees this same instance.
     */
    private List<HistoryOrder> orders = new ArrayList<>();
    private HistoryOrderAdapter adapter;
    private ViewStub stubNoHistory;
    private View noHistoryView;
    private RefreshLayout refreshLayout;
    private ListView lv;
    private View footerView;

    private static final int LOAD_FINISH = 1;
    private static final int REFRESH_FINISH = 2;

    /**
     * Created during construction, so it is bound to the main thread's looper; only LOAD_FINISH is
     * acted on, which turns the load-more indicator off.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_FINISH:
                    refreshLayout.setLoading(false);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_order);
        dao = new HistoryDAO(this);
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
        stubNoHistory = (ViewStub) findViewById(R.id.stub_no_history);

        refreshLayout = (RefreshLayout) findViewById(R.id.swipe_refresh);
        // After sortList the last entry is the oldest, so orders finished at 900 and 500 give
        // load(500); an empty list sends the current time instead.
        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                if (orders.size() > 0)
                    load(orders.get(orders.size() - 1).getFinishTime());
                else
                    load(System.currentTimeMillis());

            }
        });
        // A pull-down runs a full refresh, which replaces the list rather than merging into it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                execute();
            }
        });
        initListView();
        getDataFromCache();
    }

    /**
     * Cached rows, or the placeholder when the table is empty, appear at once, and the server
     * request that follows in either case replaces them.
     */
    private void getDataFromCache() {
        List<HistoryOrder> datas = dao.getHistoryOrderList();
        if (datas == null || datas.size() == 0) {
            Log.e("GF", "get data from server");
            showReplaceView();

        } else {
            Log.e("GF", "get data from cache");
            initData(datas);
        }
        execute();
    }

    /**
     * A ViewStub can be inflated only once, so the inflated view is kept and later just made
     * visible again.
     */
    private void showReplaceView() {
        if (noHistoryView == null) {
            noHistoryView = stubNoHistory.inflate();

        } else {
            noHistoryView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Replaces the whole list. An empty input shows the placeholder, while hiding it again is left
     * to execute's success path.
     */
    private void initData(List<HistoryOrder> data) {

        orders.clear();
        orders.addAll(data);
        if (orders.size() == 0) {
            showReplaceView();
        }
        sortList();
        adapter.notifyDataSetChanged();
    }

    /**
     * The iterator removes entries from the caller's list itself, so the passed list is modified.
     * For example, shown A,B and incoming B,C leave only C to append. Each incoming item scans the
     * whole current list.
     */
    private void addData(List<HistoryOrder> data) {
        // drop orders that are already in the list
        for (Iterator<HistoryOrder> itDate = data.iterator(); itDate.hasNext(); ) {
            HistoryOrder item = itDate.next();
            for (HistoryOrder order : orders) {
                if (order.getOrderID().equals(item.getOrderID())) {
                    itDate.remove();
                    break;
                }
            }
        }

        orders.addAll(data);
        if (orders.size() == 0) {
            showReplaceView();
        }
        sortList();
        adapter.notifyDataSetChanged();
    }

    private void initListView() {
        footerView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.refresh_footer, null);
        lv = (ListView) findViewById(R.id.lv_order);
        // Adding the footer before setAdapter makes the ListView wrap the adapter in a
        // header/footer-aware one, which older platform versions need before a footer can be added
        // later. The footer is then removed at once.
        lv.addFooterView(footerView);
        adapter = new HistoryOrderAdapter(this, orders);
        lv.setAdapter(adapter);
        lv.removeFooterView(footerView);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)

            {
                // Swipe-to-refresh is enabled only while the first row sits at the very top. With
                // firstVisibleItem 0 but its top at -12 px, the list is partly scrolled, so a
                // downward drag scrolls it instead of refreshing. A list with no children counts
                // as top 0.
                int topRowVerticalPosition =
                        (lv == null || lv.getChildCount() == 0) ? 0 : lv.getChildAt(0).getTop();
                refreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });
    }

    /**
     * The spinner is shown unless the swipe gesture already did so. The current time is the
     * trailing URL value, unlike load, which appends an older finish time.
     */
    public void execute() {
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
        String url = "https://orders.example/bee/master/"
                + getPreferenceUtil().getMasterId() + URLConstant.HISTORY_ORDER
                + System.currentTimeMillis();

        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {

            @Override
            public void success(String result) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // The placeholder is hidden before parsing; an unaccepted status shows it again if
                // the list is still empty.
                if (noHistoryView != null
                        && noHistoryView.getVisibility() == View.VISIBLE) {
                    noHistoryView.setVisibility(View.GONE);
                }

                Log.e("GF", result);
                HistoryOrderStatus hos = getGson().fromJson(result,
                        HistoryOrderStatus.class);

                // The reply is stored in the history table and shown only when config accepts the
                // status code. Saving first means the next getDataFromCache starts from this list.
                if (ResponseConfig.newInstance(getApplicationContext()).config(
                        hos.getStatusCode())) {
                    dao.saveHistoryList(hos.getOrders());
                    initData(hos.getOrders());
                } else {
                    if (orders.size() == 0) {
                        showReplaceView();
                    }

                }
            }

            @Override
            public void fail(String error) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                Toast.makeText(OrderHistoryActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Merged results go through addData and are never written to the history table, so the cache
     * holds only the last full refresh.
     */
    public void load(long finishTime) {
        String url = "https://orders.example/bee/master/"
                + getPreferenceUtil().getMasterId() + URLConstant.HISTORY_ORDER
                + finishTime;

        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {

            @Override
            public void success(String result) {

                Log.e("GF", result);
                // On success and on failure alike, the loading indicator is cleared through the
                // handler 2000 ms later rather than at once.
                if (refreshLayout.isLoading()) {
                    handler.sendEmptyMessageDelayed(LOAD_FINISH, 2000);}
                HistoryOrderStatus hos = getGson().fromJson(result,
                        HistoryOrderStatus.class);

                if (ResponseConfig.newInstance(getApplicationContext()).config(
                        hos.getStatusCode())) {
                    addData(hos.getOrders());
                } else {
                    if (orders.size() == 0) {
                        showReplaceView();
                    }

                }
            }

            @Override
            public void fail(String error) {
                if (refreshLayout.isLoading()) {
                    handler.sendEmptyMessageDelayed(LOAD_FINISH, 2000);}
                Toast.makeText(OrderHistoryActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sorts by finish time, largest first: compare(200, 100) returns -1, placing 200 first. Equal
     * times return 0 and keep their relative order, since Collections.sort is stable.
     */
    private void sortList() {
        Collections.sort(orders, new Comparator<HistoryOrder>() {
            @Override
            public int compare(HistoryOrder lhs, HistoryOrder rhs) {
                return lhs.getFinishTime() > rhs.getFinishTime() ? -1
                        : (lhs.getFinishTime() == rhs.getFinishTime() ? 0 : 1);
            }
        });
    }

}
