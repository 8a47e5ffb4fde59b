/*
 * Tests the wallet screen, the withdraw form and the web pages opened from the wallet and register
 * screens, using Robolectric against the inherited test server. paidOrders creates real income:
 * each price becomes an order that the master receives, starts and finishes over HTTP, and the
 * customer then pays, at most one payment per millisecond. The ListView helpers separate the
 * header, which holds the totals, from the WalletAdapter rows. shows searches a view tree for
 * visible text, and layout and field reach the TextInputLayouts of the withdraw form. Afterwards
 * the tests read the server's stored wallet to check what a withdrawal sent.
 */
package com.mivavel.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivavel.gf.activity.RegisterActivity;
import com.mivavel.gf.activity.WalletActivity;
import com.mivavel.gf.activity.WebViewActivity;
import com.mivavel.gf.activity.WithdrawActivity;
import com.mivavel.gf.adapter.WalletAdapter;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.db.PaymentDAO;
import com.mivavel.gf.model.PaymentDetail;
import com.mivavel.gf.widget.RefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The wallet, withdrawing, and the explanation and protocol pages. */
public class WalletTest extends AppTest {

    /** Customers post orders to the master, the master takes and finishes them, the customers pay. */
    static void paidOrders(int id, double... prices) throws IOException {
        // Every order goes through receive, start and finish in that order, and masterCall fails
        // the test unless each step answers statusCode 200.
        for (double price : prices) {
            String order = server.postOrder(id, SkillConstant.SKILL_TYPE_WATER, "水管维修", "科技园");
            masterCall(id, "order/receive/" + order);
            masterCall(id, "order/own/start/" + order);
            masterCall(id, "order/own/finish/" + order);
            long t = System.currentTimeMillis();
            // The spin ends as soon as the clock reads a later millisecond, so two payments never
            // share a timestamp.
            while (System.currentTimeMillis() == t) {
                Thread.onSpinWait(); // one payment a millisecond: the wallet pages by time
            }
            assertTrue(server.payOrder(order, price, 0, 10, "好"));
        }
    }

    /** What the master's app posts for an order, sent here straight to the stand-in (through the proxy). */
    static void masterCall(int id, String op) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/bee/master/" + id + "/" + op).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here on a status of 400 or above, so that failure
        // surfaces as an exception. Otherwise the body itself is the assert message, shown when
        // statusCode 200 is missing.
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("\"statusCode\":200"));
    }

    static View header(ListView lv) {
        // ListView wraps its adapter in a HeaderViewListAdapter only when it has a header or
        // footer, so this cast requires the header; position 0 is that header with the totals.
        return ((HeaderViewListAdapter) lv.getAdapter()).getView(0, null, lv);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static WalletAdapter rows(ListView lv) {
        // The wrapped adapter counts only payment rows, so its index 0 is the first payment, not
        // the header.
        return (WalletAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    static boolean shows(View v, String text) {
        // A matching TextView settles its branch through isShown, which is false if it or any
        // ancestor is not visible. The search then goes on to the siblings, so one visible copy of
        // the text is enough.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.isShown();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void walletShowsCacheThenServerPaymentsAndLoadsMore() throws Exception {
        int id = master(true);
        double[] prices = new double[11];
        // This gives prices 10 to 20: eleven payments, one more than the ten rows of the first
        // page. The first one paid, price 10, is the oldest and is left for loading more.
        for (int i = 0; i < prices.length; i++) {
            prices[i] = 10 + i;
        }
        paidOrders(id, prices); // 165 in all, this week
        prefs().setAllIncome(7);
        prefs().setWeeklyIncome(3);
        prefs().setCash(5);
        // This cached payment and the prefs above are what the screen shows before any server
        // answer.
        new PaymentDAO(GFApplication.instance).savePayment(new PaymentDetail("C1", "缓存记录", PaymentDetail.INCOME, 1000, 8));

        // Only create() runs here, so the header and rows come from the prefs and the PaymentDAO
        // cache set above.
        ActivityController<WalletActivity> c = Robolectric.buildActivity(WalletActivity.class).create();
        ListView lv = c.get().findViewById(R.id.lv_wallet);
        assertEquals("7.00", text(header(lv), R.id.tv_all_income));
        assertEquals("3.00", text(header(lv), R.id.tv_amount));
        assertEquals("5.00", text(header(lv), R.id.tv_withdraw));
        assertEquals("C1", rows(lv).getItem(0).getPaymentID());

        // Once the rest of the lifecycle runs, the server's data replaces the cache. 10 + 11 + … +
        // 20 = 165 becomes the all-time, weekly and withdrawable total.
        c.start().postCreate(null).resume().visible();
        waitFor(() -> "165.00".equals(text(header(lv), R.id.tv_all_income)));
        assertEquals("165.00", text(header(lv), R.id.tv_amount));
        assertEquals("165.00", text(header(lv), R.id.tv_withdraw));
        assertEquals(10, rows(lv).getCount());
        // Rows are newest first: the last order paid, price 20, is row 0.
        View first = rows(lv).getView(0, null, lv);
        assertEquals("订单收入：水管维修", text(first, R.id.tv_description));
        assertEquals("+20.00", text(first, R.id.tv_amount));
        // Every row shown must also be in PaymentDAO, which shows that the server's page was
        // written to the cache.
        List<String> saved = new ArrayList<>();
        for (PaymentDetail p : new PaymentDAO(GFApplication.instance).getPaymentDetils()) {
            saved.add(p.getPaymentID());
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(saved.contains(rows(lv).getItem(i).getPaymentID()));
        }

        // scroll to the end and pull up: the older payment comes
        lv.setSelection(lv.getAdapter().getCount() - 1);
        // The last visible position updates only after layout, so this waits instead of asserting
        // at once.
        waitFor(() -> lv.getLastVisiblePosition() == lv.getAdapter().getCount() - 1);
        RefreshLayout refresh = c.get().findViewById(R.id.swipe_refresh);
        // Down at y 400, move to y 100, then up: a 300-pixel upward drag fed straight through
        // dispatchTouchEvent.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 100, 0));
        // This waits for the eleventh row and for loading to end, so row 10 is price 10, the
        // oldest payment.
        waitFor(() -> rows(lv).getCount() == 11 && !refresh.isLoading());
        assertEquals("+10.00", text(rows(lv).getView(10, null, lv), R.id.tv_amount));
    }

    @Test
    public void walletShowsCentsWithTwoDigits() {
        master(false);
        // Only create() runs, so these prefs are shown unchanged by any server answer: 1234.5
        // gives "1,234.50", with a grouping comma and two decimals, and 0.5 gives "0.50".
        prefs().setAllIncome(1234.5);
        prefs().setWeeklyIncome(0.5);
        prefs().setCash(0.25);
        ListView lv = Robolectric.buildActivity(WalletActivity.class).create().get().findViewById(R.id.lv_wallet);
        assertEquals("1,234.50", text(header(lv), R.id.tv_all_income));
        assertEquals("0.50", text(header(lv), R.id.tv_amount));
        assertEquals("0.25", text(header(lv), R.id.tv_withdraw));
    }

    @Test
    public void walletWithoutIncomeShowsNoMoneyView() {
        master(false);
        WalletActivity wallet = launch(WalletActivity.class);
        // The text must be visible, not merely present in the layout.
        waitFor(() -> shows(wallet.getWindow().getDecorView(), "还没有收入"));
    }

    @Test
    public void withdrawSendsTheCardAndServerRecordsTheExpense() throws Exception {
        int id = master(true);
        paidOrders(id, 200);
        // The form's limit comes from the money extra, 120, not from the 200 paid, so both the
        // hint and the over-limit check use 120.
        WithdrawActivity w = launch(WithdrawActivity.class,
                new Intent(GFApplication.instance, WithdrawActivity.class).putExtra("money", 120.0));
        EditText amount = field(w, R.id.ed_amount);
        EditText card = field(w, R.id.ed_card_num);
        assertTrue(String.valueOf(layout(w, R.id.ed_amount).getHint()).contains("可提取金额120.00元"));

        // Each click stops at the first failed check and toasts it. The order is holder name, then
        // an amount above the limit (150 > 120), then an amount that is no number ("."), then a
        // missing card.
        click(w, R.id.btn_confirm);
        assertEquals("请输入银行卡持卡人姓名", lastToast());
        field(w, R.id.ed_name).setText("张三");
        amount.setText("150");
        click(w, R.id.btn_confirm);
        assertEquals("提取金额超过可提总金额", lastToast());
        amount.setText(".");
        click(w, R.id.btn_confirm);
        assertEquals("请输入要提现的金额", lastToast());
        amount.setText("100");
        click(w, R.id.btn_confirm);
        assertEquals("请输入银行卡号码", lastToast());

        // Digits are appended one at a time, as typing does, and the field regroups them in fours
        // after each one: 19 digits give 4+4+4+4+3.
        for (char d : "6222021234567890128".toCharArray()) {
            card.append(String.valueOf(d));
        }
        assertEquals("6222 0212 3456 7890 128", card.getText().toString());
        // Once the card's leading digits match the bin table, the hint names the bank.
        assertEquals("中国工商银行借记卡", String.valueOf(layout(w, R.id.ed_card_num).getHint()));

        click(w, R.id.btn_confirm);
        waitFor(() -> "提现申请成功，预计将在5天内到账".equals(lastToast()));
        // After withdrawing 100, the server's cash is 200 - 100 = 100. The loop keeps the last
        // EXPENSES entry in paymentDetails.
        JsonObject wallet = server.getMaster(id).getAsJsonObject("wallet");
        assertEquals(100.0, wallet.get("cash").getAsDouble(), 1e-9);
        JsonObject expense = null;
        for (JsonElement e : wallet.getAsJsonArray("paymentDetails")) {
            if (e.getAsJsonObject().get("type").getAsInt() == PaymentDetail.EXPENSES) {
                expense = e.getAsJsonObject();
            }
        }
        assertNotNull(expense);
        assertEquals(100.0, expense.get("price").getAsDouble(), 1e-9);
        // The account number arrives without the spaces shown in the field.
        assertEquals("6222021234567890128", expense.getAsJsonObject("account").get("accountNum").getAsString());
        assertEquals("张三", expense.getAsJsonObject("account").get("accountName").getAsString());
    }

    @Test
    public void withdrawWithACardTheBinTableDoesNotKnowSendsTheTypedCard() throws Exception {
        int id = master(true);
        paidOrders(id, 80);
        WithdrawActivity w = launch(WithdrawActivity.class,
                new Intent(GFApplication.instance, WithdrawActivity.class).putExtra("money", 80.0));
        field(w, R.id.ed_name).setText("李四");
        field(w, R.id.ed_amount).setText("60");
        for (char d : "4111111111111111".toCharArray()) {
            field(w, R.id.ed_card_num).append(String.valueOf(d));
        }
        // An unknown prefix leaves the plain hint, yet the withdrawal still goes through.
        assertEquals("银行卡号", String.valueOf(layout(w, R.id.ed_card_num).getHint()));

        click(w, R.id.btn_confirm);
        waitFor(() -> "提现申请成功，预计将在5天内到账".equals(lastToast()));
        // The test takes entry 0 of paymentDetails to be the withdrawal just made.
        JsonElement last = server.getMaster(id).getAsJsonObject("wallet").getAsJsonArray("paymentDetails").get(0);
        assertEquals("4111111111111111", last.getAsJsonObject().getAsJsonObject("account").get("accountNum").getAsString());
    }

    @Test
    public void withdrawSendsTheCardAsShownAfterItIsClearedOrReplaced() throws Exception {
        int id = master(true);
        paidOrders(id, 90);
        WithdrawActivity w = launch(WithdrawActivity.class,
                new Intent(GFApplication.instance, WithdrawActivity.class).putExtra("money", 90.0));
        field(w, R.id.ed_name).setText("王五");
        field(w, R.id.ed_amount).setText("50");
        EditText card = field(w, R.id.ed_card_num);
        for (char d : "6222021234567890128".toCharArray()) {
            card.append(String.valueOf(d));
        }
        // After the field is cleared, confirm reports a missing card, so none of the earlier
        // digits count.
        card.setText("");
        click(w, R.id.btn_confirm);
        assertEquals("请输入银行卡号码", lastToast());

        for (char d : "6222021234567890128".toCharArray()) {
            card.append(String.valueOf(d));
        }
        // Setting the whole text at once replaces the typed card; the number sent is the shown one
        // with its spaces removed, 6222029876543210128.
        card.setText("6222 0298 7654 3210 128"); // another card pasted over the first
        click(w, R.id.btn_confirm);
        waitFor(() -> "提现申请成功，预计将在5天内到账".equals(lastToast()));
        JsonElement last = server.getMaster(id).getAsJsonObject("wallet").getAsJsonArray("paymentDetails").get(0);
        assertEquals("6222029876543210128", last.getAsJsonObject().getAsJsonObject("account").get("accountNum").getAsString());
    }

    @Test
    public void explanationAndProtocolPagesOpenTheirUrls() {
        master(false);
        WalletActivity wallet = launch(WalletActivity.class);
        click(wallet, R.id.btn_title);
        // The intent the wallet started is launched as is, so the page opens with whatever that
        // intent carries.
        WebViewActivity page = launch(WebViewActivity.class, nextStarted(wallet, WebViewActivity.class));
        assertEquals("提现说明", text(page.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("http://api.example/bee/master/explain/withdrawExplain",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        RegisterActivity register = launch(RegisterActivity.class);
        click(register, R.id.tv_protocol);
        page = launch(WebViewActivity.class, nextStarted(register, WebViewActivity.class));
        assertEquals("用户协议", text(page.getWindow().getDecorView(), R.id.tv_title));
        // The register screen's protocol link reuses the same WebViewActivity, with its own title
        // and URLConstant.EXAMPLE_PROTOCOL.
        assertEquals(URLConstant.EXAMPLE_PROTOCOL,
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /**
     * The id must belong to a TextInputLayout, since findViewById's result is cast to it and any
     * other view type throws ClassCastException. The ed_ ids passed here therefore name the
     * layouts, not the EditTexts inside them.
     */
    static android.support.design.widget.TextInputLayout layout(android.app.Activity a, int id) {
        return a.findViewById(id);
    }

    static EditText field(android.app.Activity a, int id) {
        // getEditText returns the EditText inside the layout; it is null when the layout holds
        // none.
        return layout(a, id).getEditText();
    }
}
