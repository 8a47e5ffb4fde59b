/*
 * Shows the courier's wallet: total income, this week's income and cash balance in a list header,
 * with the payment history below. On start, values cached in preferences and the payments stored
 * through PaymentDAO are shown at once, then execute() fetches the wallet summary, writes it back
 * to both caches and redraws. Pull-to-refresh repeats execute(), and loading more asks for
 * payments older than the last row and merges them in through addData(). The withdraw button opens
 * WithdrawActivity only on Tuesdays and only when cash minus weekly income is at least 50.
 */
package com.mivavel.gf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.adapter.WalletAdapter;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.db.PaymentDAO;
import com.mivavel.gf.model.IncomeStatus;
import com.mivavel.gf.model.PaymentDetail;
import com.mivavel.gf.model.WalletStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.NumFormat;
import com.mivavel.gf.utils.ResponseConfig;
import com.mivavel.gf.utils.TimeUtil;
import com.mivavel.gf.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WalletActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Backing list shared with WalletAdapter and kept newest first; every path that changes it
     * re-sorts and then calls notifyDataSetChanged().
     */
    private List<PaymentDetail> datas = new ArrayList<>();
    private WalletAdapter adapter;
    private RefreshLayout refreshLayout;
    private TextView tvAllIncome;
    private TextView tvAmount;
    private TextView tvWithdraw;

    private ListView lv;

    private View v;

    private Button btnWithdraw;
    private Button btnTitle;

    private PaymentDAO dao;

    /**
     * Cash minus this week's income, which is the amount offered for withdrawal. It is recomputed
     * from the cache and again from each server reply.
     */
    private double withdrawableMoney;

    /**
     * Read once in onCreate, so an activity left open past midnight keeps the old day for the
     * Tuesday rule.
     */
    private int weekday;

    private ViewStub stubNoMoney;
    private View noMoneyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        dao = new PaymentDAO(this);
        weekday = TimeUtil.getWeekday();
        // initView must run first because it creates the header text views, the button and the
        // adapter that getDataFromCache writes to. Cached values are then shown before execute()
        // replaces them with server data.
        initView();
        getDataFromCache();
        execute();
    }


    private void getDataFromCache() {
        tvAllIncome.setText(NumFormat.formatMoney(getPreferenceUtil().getAllIncome(), 2));
        tvAmount.setText(NumFormat.formatMoney(getPreferenceUtil().getWeeklyIncome(), 2));
        tvWithdraw.setText(NumFormat.formatMoney(getPreferenceUtil().getCash(), 2));
        // Example: cash 120 and weekly income 80 give 40, which is below 50, so the button gets
        // the disabled background and onClick refuses with a toast.
        withdrawableMoney = getPreferenceUtil().getCash() - getPreferenceUtil().getWeeklyIncome();
        // This only changes the look, and nothing here restores the normal background. onClick
        // checks the same limit again before opening WithdrawActivity.
        if (withdrawableMoney < 50) {
            btnWithdraw.setBackgroundResource(R.drawable.ripple_disable);
        }
        // A null result leaves the list and adapter as they were.
        List<PaymentDetail> payments = dao.getPaymentDetils();
        if (payments != null) {
            datas.clear();
            datas.addAll(payments);
            // Sorts by time, largest first. For example, times 300, 100 and 200 end up as 300,
            // 200, 100, so the last row is always the oldest.
            Collections.sort(datas, new Comparator<PaymentDetail>() {
                @Override
                public int compare(PaymentDetail lhs, PaymentDetail rhs) {
                    return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() == rhs
                            .getTime() ? 0 : 1);
                }
            });
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The stub is inflated only on the first show, because a ViewStub replaces itself and cannot
     * be inflated twice. Later calls just toggle the kept view's visibility.
     */
    private void showNoMoneyView(boolean b) {
        if (b) {
            if (noMoneyView == null) {
                noMoneyView = stubNoMoney.inflate();
            } else {
                noMoneyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (noMoneyView != null) {
                noMoneyView.setVisibility(View.GONE);
            }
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

        stubNoMoney = (ViewStub) findViewById(R.id.stub_no_money);
        refreshLayout = (RefreshLayout) findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // The last row is the oldest payment after the descending sort, so its time is the
                // cursor for the next older page. An empty list starts from the current time.
                if (datas.size() > 0)
                    load(datas.get(datas.size() - 1).getTime());
                else
                    load(System.currentTimeMillis());
            }
        });
        lv = (ListView) findViewById(R.id.lv_wallet);

        // The header is added before setAdapter, which older ListView versions require. lv must
        // already be assigned because initHeader calls lv.addHeaderView.
        initHeader();

        adapter = new WalletAdapter(this, datas);
        lv.setAdapter(adapter);


        btnWithdraw = (Button) findViewById(R.id.btn_withdraw);
        btnTitle = (Button) findViewById(R.id.btn_title);

        btnWithdraw.setOnClickListener(this);
        btnTitle.setOnClickListener(this);

        // Outside Tuesday the button is styled as disabled from the start, and onClick shows the
        // matching toast.
        if (weekday != Calendar.TUESDAY) {
            btnWithdraw.setBackgroundResource(R.drawable.ripple_disable);
        }

    }

    private void initHeader() {
        v = LayoutInflater.from(this).inflate(R.layout.header_wallet, null);
        tvAllIncome = (TextView) v.findViewById(R.id.tv_all_income);
        tvAmount = (TextView) v.findViewById(R.id.tv_amount);
        tvWithdraw = (TextView) v.findViewById(R.id.tv_withdraw);

        lv.addHeaderView(v);
    }

    /**
     * Replaces the whole list with the server's payments, sorts them and redraws. The header
     * values and withdrawableMoney come from the same reply.
     */
    private void initData(WalletStatus ws) {
        withdrawableMoney = ws.getCash();
        tvAmount.setText(NumFormat.formatMoney(ws.getIncomeWeekly(), 2));
        tvAllIncome.setText(NumFormat.formatMoney(ws.getIncomeTotally(), 2));
        tvWithdraw.setText(NumFormat.formatMoney(ws.getCash(), 2));

        // This recomputation overwrites the value assigned at the top of the method, so the amount
        // passed to WithdrawActivity is cash minus weekly income.
        withdrawableMoney = ws.getCash() - ws.getIncomeWeekly();
        if (withdrawableMoney < 50) {
            btnWithdraw.setBackgroundResource(R.drawable.ripple_disable);
        }

        datas.clear();

        if (ws.getPaymentDetails() != null)
            datas.addAll(ws.getPaymentDetails());
        Collections.sort(datas, new Comparator<PaymentDetail>() {
            @Override
            public int compare(PaymentDetail lhs, PaymentDetail rhs) {
                return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() == rhs
                        .getTime() ? 0 : 1);
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Merges an older page into the list. Incoming items whose payment ID is already shown are
     * removed from the passed list itself, so the caller's list is changed. Example: shown IDs {a,
     * b} and incoming {b, c} add only c, and the result is then re-sorted.
     */
    private void addData(List<PaymentDetail> paymentDetails) {
        if (paymentDetails == null || paymentDetails.size() == 0)
            return;
        Iterator<PaymentDetail> pds = paymentDetails.iterator();
        while (pds.hasNext()) {
            PaymentDetail p = pds.next();
            for (PaymentDetail pd : datas) {
                if (p.getPaymentID().equals(pd.getPaymentID())) {
                    pds.remove();
                    break;
                }
            }
        }
        datas.addAll(paymentDetails);
        Collections.sort(datas, new Comparator<PaymentDetail>() {
            @Override
            public int compare(PaymentDetail lhs, PaymentDetail rhs) {
                return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() == rhs
                        .getTime() ? 0 : 1);
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the wallet summary. On an accepted status code it stores the totals in preferences
     * and the payments in the DAO, and stops the refresh spinner. A total income of exactly zero
     * shows the empty view and leaves the list as it was; otherwise initData redraws everything.
     * Any hidden empty view is cleared first so a refresh starts from the list.
     */
    private void execute() {
        if (noMoneyView != null)
            noMoneyView.setVisibility(View.GONE);
        String url = "http://api.example/bee/master/" + getPreferenceUtil().getMasterId() + URLConstant.WALLET_TOTAL;
        HttpUtil.getInstance().get(url, "", new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                WalletStatus ws = getGson().fromJson(result, WalletStatus.class);
                // ResponseConfig decides whether the status code counts as success. When it does
                // not, this method only stops the spinner and keeps the shown data.
                if (ResponseConfig.newInstance(WalletActivity.this.getApplicationContext()).config(ws.getStatusCode())) {
                    getPreferenceUtil().setAllIncome(ws.getIncomeTotally());
                    getPreferenceUtil().setWeeklyIncome(ws.getIncomeWeekly());
                    getPreferenceUtil().setCash(ws.getCash());
                    getPreferenceUtil().setBlocking(ws.getBlocking());
                    if (ws.getPaymentDetails() != null)
                        dao.savePaymentList(ws.getPaymentDetails());
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    if (ws.getIncomeTotally() == 0.00) {
                        showNoMoneyView(true);
                    } else {
                        datas.clear();
                        initData(ws);
                    }
                } else {
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void fail(String error) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                Toast.makeText(WalletActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void refresh() {
        execute();
    }

    private void load(long time) {
        // The time cursor is appended straight to the path.
        String url = "http://api.example/bee/master/" + getPreferenceUtil().getMasterId() + URLConstant.WALLET_INCOME + time;
        HttpUtil.getInstance().get(url, "", new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                IncomeStatus is = getGson().fromJson(result, IncomeStatus.class);
                if (ResponseConfig.newInstance(WalletActivity.this.getApplicationContext()).config(is.getStatusCode())) {
                    // The loading indicator is cleared on every outcome, so a failed page never
                    // leaves the footer spinning.
                    if (refreshLayout.isLoading())
                        refreshLayout.setLoading(false);
                    addData(is.getPaymentDetails());
                } else {
                    if (refreshLayout.isLoading())
                        refreshLayout.setLoading(false);
                }
            }

            @Override
            public void fail(String error) {
                if (refreshLayout.isLoading())
                    refreshLayout.setLoading(false);
                Toast.makeText(WalletActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_withdraw:
                // Both rules are checked here, whatever the button looks like. The amount handed
                // on is the last computed withdrawableMoney.
                if (weekday == Calendar.TUESDAY) {
                    //可以提现
                    if (withdrawableMoney < 50) {
                        Toast.makeText(this, "总余额大于50元才能进行提现操作", Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, WithdrawActivity.class);
                        intent.putExtra("money", withdrawableMoney);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, "只能在每周二进行提现操作", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_title:
                //文字显示
                Intent webIntent = new Intent(this, WebViewActivity.class);
                webIntent.putExtra("url", "http://api.example/bee/master/explain/withdrawExplain");
                webIntent.putExtra("title", "提现说明");
                startActivity(webIntent);
                break;
        }
    }
}
