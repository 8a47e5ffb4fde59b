/*
 * Checks the rules the wallet, withdraw and network code rest on: the Tuesday and balance gate on
 * withdrawing, the card check and bank lookup, how response codes become toasts, how HttpUtil
 * uploads and maps failures, and how PaymentDAO replaces rows by id. The withdraw day is made
 * predictable by switching the JVM's default time zone, which is restored afterwards. The HTTP
 * failure cases use the test server, a one-answer loopback socket and a freed loopback port to
 * produce each kind of failure.
 */
package com.mivavel.gf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.mivavel.gf.activity.WalletActivity;
import com.mivavel.gf.activity.WithdrawActivity;
import com.mivavel.gf.db.BankDAO;
import com.mivavel.gf.db.PaymentDAO;
import com.mivavel.gf.model.PaymentDetail;
import com.mivavel.gf.model.UploadStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.net.Image;
import com.mivavel.gf.utils.BankUtil;
import com.mivavel.gf.utils.ResponseConfig;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/** The rules that the wallet, withdraw and network jobs rest on. */
public class RulesTest extends AppTest {

    /** A zone (real offsets, -12 to +14 hours) where it is, or is not, Tuesday now; null if none. */
    private static TimeZone zoneWhereTuesdayIs(boolean tuesday) {
        // Only whole-hour offsets are tried; "GMT%+03d:00" always writes a sign and two digits,
        // for example GMT-05:00 or GMT+14:00.
        for (int h = -12; h <= 14; h++) {
            TimeZone tz = TimeZone.getTimeZone(String.format("GMT%+03d:00", h));
            Calendar c = Calendar.getInstance(tz);
            // The first zone that matches is returned. Since the offsets span 26 hours, a zone
            // where it is not Tuesday always exists, while a Tuesday zone may not.
            if ((c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) == tuesday) {
                return tz;
            }
        }
        return null;
    }

    /** The wallet of a master without income, whose cached cash and weekly income give the withdrawable sum. */
    private WalletActivity wallet(double cash, double weekly) {
        // The wait for "还没有收入" shows the screen has loaded before the withdraw button is pressed.
        master(false);
        prefs().setCash(cash);
        prefs().setWeeklyIncome(weekly);
        WalletActivity w = launch(WalletActivity.class);
        waitFor(() -> WalletTest.shows(w.getWindow().getDecorView(), "还没有收入"));
        click(w, R.id.btn_withdraw);
        return w;
    }

    @Test
    public void withdrawOnlyOnTuesdayWithFiftyOrMore() {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into other tests.
        TimeZone original = TimeZone.getDefault();
        try {
            // TimeUtil.getWeekday reads the clock in the default zone
            TimeZone.setDefault(zoneWhereTuesdayIs(false));
            WalletActivity w = wallet(100, 20);
            assertEquals("只能在每周二进行提现操作", lastToast());
            // A refused withdraw starts no activity.
            assertNull(shadowOf(w).getNextStartedActivity());

            // a zone where it is Tuesday exists from Monday 10:00 to Wednesday 12:00 UTC
            TimeZone tuesday = zoneWhereTuesdayIs(true);
            if (tuesday != null) {
                TimeZone.setDefault(tuesday);
            }
            // When no Tuesday zone exists, both checks below expect the not-Tuesday toast instead.
            String notTuesday = tuesday == null ? "只能在每周二进行提现操作" : null;
            // Cash minus weekly income is what may be withdrawn: 69.99 − 20 = 49.99 falls short of
            // 50 and is refused.
            w = wallet(69.99, 20);
            assertEquals(notTuesday != null ? notTuesday : "总余额大于50元才能进行提现操作", lastToast());
            assertNull(shadowOf(w).getNextStartedActivity());
            // 70 − 20 = 50 is just enough, and on Tuesday the withdraw screen opens with a money
            // extra of 50.
            w = wallet(70, 20);
            if (tuesday != null) {
                Intent next = nextStarted(w, WithdrawActivity.class);
                assertEquals(50.0, next.getDoubleExtra("money", 0), 1e-9);
            } else {
                assertEquals(notTuesday, lastToast());
            }
        } finally {
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void cardLuhnCheckAndBinLookup() throws Exception {
        // The Luhn check accepts these two numbers and rejects the first with its last digit
        // changed. Spaces, an empty string and null are all rejected.
        assertTrue(BankUtil.checkBankCard("6222021234567890128"));
        assertTrue(BankUtil.checkBankCard("4111111111111111"));
        assertFalse(BankUtil.checkBankCard("6222021234567890129"));
        assertFalse(BankUtil.checkBankCard("6222 0212 3456 7890 128"));
        assertFalse(BankUtil.checkBankCard(""));
        assertFalse(BankUtil.checkBankCard(null));

        BankDAO banks = BankDAO.getInstance(GFApplication.instance);
        // The lookup takes a six-digit prefix and returns a list of names; an unknown prefix or
        // one of only five digits gives an empty list.
        assertEquals(Collections.singletonList("中国工商银行借记卡"), banks.getInfoByBin("622202"));
        assertEquals(Collections.singletonList("招商银行借记卡"), banks.getInfoByBin("622588"));
        assertTrue(banks.getInfoByBin("411111").isEmpty());
        assertTrue(banks.getInfoByBin("62220").isEmpty());

        // a mistyped card: the field shows the failed check and the card is not sent
        WithdrawActivity w = launch(WithdrawActivity.class,
                new Intent(GFApplication.instance, WithdrawActivity.class).putExtra("money", 80.0));
        WalletTest.field(w, R.id.ed_name).setText("李四");
        WalletTest.field(w, R.id.ed_amount).setText("60");
        EditText card = WalletTest.field(w, R.id.ed_card_num);
        // The digits are appended one at a time, as typing would do, so the field's check runs as
        // the number grows.
        for (char d : "6222021234567890129".toCharArray()) {
            card.append(String.valueOf(d));
        }
        assertEquals("卡号校验失败", String.valueOf(WalletTest.layout(w, R.id.ed_card_num).getError()));
        // With the failed check, confirming shows the card-number toast instead of sending the
        // card.
        click(w, R.id.btn_confirm);
        assertEquals("请输入正确的银行卡号", lastToast());
    }

    @Test
    public void responseCodesAreTrueOnlyForSuccessAndToastTheirText() {
        ResponseConfig rc = ResponseConfig.newInstance(GFApplication.instance);
        // Only SUCCESS returns true, and it shows no toast.
        assertTrue(rc.config(ResponseConfig.SUCCESS));
        assertNull(lastToast());
        int[] codes = {ResponseConfig.WRONG_PASSWORD, ResponseConfig.NO_ACCOUNT, ResponseConfig.PHONE_REGISTERED,
                ResponseConfig.WRONG_CODE, ResponseConfig.NOT_CERTIFIED, ResponseConfig.ORDER_TAKEN,
                ResponseConfig.BALANCE_LOW, ResponseConfig.FILE_UPLOADED, ResponseConfig.BAD_REQUEST, 500};
        String[] texts = {"密码错误", "账号不存在", "该手机号已注册", "验证码错误", "尚未通过认证", "订单已被抢",
                "余额不足", "文件已上传", "请求参数错误", "请求失败，请稍后重试"};
        // Every other code returns false and shows its text. 500, which is not among the named
        // codes, gets the general request-failed text.
        for (int i = 0; i < codes.length; i++) {
            assertFalse(rc.config(codes[i]));
            assertEquals(texts[i], lastToast());
        }
    }

    /** Runs one request through HttpUtil; "ok:" + body on success, "fail:" + text on failure. */
    private static String request(java.util.function.Consumer<HttpUtil.CallBack> call) {
        // The one-element array lets the anonymous callback hand back its result, and waitFor
        // polls until success or fail has written it.
        String[] out = new String[1];
        call.accept(new HttpUtil.CallBack() {
            @Override
            public void success(String response) {
                out[0] = "ok:" + response;
            }

            @Override
            public void fail(String error) {
                out[0] = "fail:" + error;
            }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void httpUploadsMultipartAndMapsFailures() throws Exception {
        byte[] data = new byte[1_500_000]; // more than one 1 MiB chunk
        new Random().nextBytes(data);
        File file = new File(GFApplication.instance.getCacheDir(), "photo.png");
        Files.write(file.toPath(), data);
        // The random bytes make the MD5 identify this content; it is sent as md5Str and must come
        // back as the image key.
        String md5 = DigestUtils.md5Hex(data);
        Hashtable<Object, Object> ht = new Hashtable<>();
        ht.put("purpose", 7);
        ht.put("md5Str", md5);
        String answer = request(cb -> HttpUtil.getInstance().upLoad("http://192.168.199.102:8080/bee/master/1/uploadFile",
                new Image(file.getPath(), "image"), ht.entrySet(), cb));
        assertTrue(answer, answer.startsWith("ok:"));
        UploadStatus us = new Gson().fromJson(answer.substring(3), UploadStatus.class);
        assertEquals(ResponseConfig.SUCCESS, us.getStatusCode());
        assertEquals(md5, us.getImageKey());
        // The relative path is built as "upload/" + purpose + "/" + md5 + the file's extension, so
        // purpose 7 and a .png file give upload/7/<md5>.png.
        assertEquals("upload/7/" + md5 + ".png", us.getRelativePath());
        // The server must have stored exactly the bytes that were written to the file.
        assertArrayEquals(data, server.getFile(md5));

        // a photo that is gone by the time it is sent fails too
        assertEquals("fail:服务器响应失败", request(cb -> HttpUtil.getInstance().upLoad("http://api.example/bee/master/1/uploadFile",
                new Image(new File(file.getParent(), "gone.png").getPath(), "image"), ht.entrySet(), cb)));

        // a page the server does not have: the 404 gets its own text
        assertEquals("fail:找不到您访问的资源", request(cb -> HttpUtil.getInstance().get(
                "http://api.example/bee/master/explain/none", null, cb)));

        // a status the app has no text for (201 here, from a one-answer server on loopback) fails as a server error
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = s.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    // The server reads the request head up to its blank line before answering.
                    while (!in.readLine().isEmpty()) {
                        // the request's head; a GET has no body
                    }
                    // The reply is a complete 201 with a two-byte body, and it closes the
                    // connection, so the client sees a well-formed status that is not a success.
                    c.getOutputStream().write("HTTP/1.1 201 Created\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes());
                } catch (Exception e) {
                    // the request then fails on its own
                }
            }).start();
            // An unhandled 2xx status like this 201 maps to the same text as a broken upload.
            assertEquals("fail:服务器响应失败", request(cb -> HttpUtil.getInstance().get(
                    "http://127.0.0.1:" + s.getLocalPort() + "/bee/master/1/profile", null, cb)));
        }

        // a server that is down: loopback is never proxied, and nothing listens on the freed port
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Only the port is kept; the socket closes at the end of this block, so the request
            // below is refused.
            port = s.getLocalPort();
        }
        assertEquals("fail:连接失败，请检查网络", request(cb -> HttpUtil.getInstance().post(
                "http://127.0.0.1:" + port + "/bee/master/1/coord", "{}", null, cb)));
    }

    @Test
    public void paymentSaveReplacesTheRowWithTheSameId() {
        PaymentDAO dao = new PaymentDAO(GFApplication.instance);
        // Two of the three rows share id A, and the later one wins, so A keeps 新 and 12. Rows come
        // sorted by the fourth constructor value, highest first: B (300) ahead of A (200).
        dao.savePaymentList(Arrays.asList(new PaymentDetail("A", "旧", PaymentDetail.INCOME, 100, 10),
                new PaymentDetail("B", "提现", PaymentDetail.EXPENSES, 300, 5), new PaymentDetail("A", "新", PaymentDetail.INCOME, 200, 12)));
        List<PaymentDetail> list = dao.getPaymentDetils();
        assertEquals(2, list.size());
        assertEquals("B", list.get(0).getPaymentID());
        assertEquals("新", list.get(1).getDescription());
        assertEquals(12, list.get(1).getPrice(), 1e-9);

        // Saving B again with 50 replaces its row, so A (200) now comes ahead of B (50), and B's
        // price becomes 6.
        dao.savePayment(new PaymentDetail("B", "提现", PaymentDetail.EXPENSES, 50, 6));
        list = dao.getPaymentDetils();
        assertEquals(2, list.size());
        assertEquals("A", list.get(0).getPaymentID());
        assertEquals(6, list.get(1).getPrice(), 1e-9);
    }
}
