/*
 * Drives the ongoing-order list, the arrive and finish screens and the order history against the
 * test server, and checks both the order the server stores and what each row shows. The order
 * helper creates an order, takes it as the master and advances it with plain HTTP POSTs before any
 * screen opens, so every activity loads a state that is already set. Rows are compared through
 * says, which flattens a row into its description plus the texts of its visible buttons. Photo
 * submission runs through pick, which registers MediaStoreStandIn and returns an album result;
 * submitPhotoAndNote then waits for the upload toast before confirming.
 */
package com.mivavel.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivavel.gf.activity.ArriveActivity;
import com.mivavel.gf.activity.FinishOrderActivity;
import com.mivavel.gf.activity.OrderHistoryActivity;
import com.mivavel.gf.activity.OrderOngoingActivity;
import com.mivavel.gf.constant.OrderConstant;
import com.mivavel.gf.constant.SkillConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Ongoing orders, arrive, finish and order history, against the backend stand-in. */
public class OrderWorkTest extends AppTest {

    /** An order dispatched to the master and taken by it, then moved through the given steps. */
    static String order(int master, String description, String... steps) throws Exception {
        // The order is created for this master with the water skill and a fixed address; the
        // returned id is put into every later step URL.
        String id = server.postOrder(master, SkillConstant.SKILL_TYPE_WATER, description, "科技园南区1栋101");
        // Receiving comes before the steps, and the steps run in the order given: for example,
        // "start", "pause" leaves the order paused, and no steps leaves it waiting for the visit.
        post(master, "order/receive/" + id);
        for (String step : steps) {
            post(master, "order/own/" + step + "/" + id);
        }
        // Waiting until the clock passes t gives each order a later time than the one before it;
        // the lists below rely on this to show the most recent order first.
        long t = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > t); // the next order is handled later
        return id;
    }

    static void post(int master, String op) throws Exception {
        // The URL is built from the master id and the operation path, for example order/own/start/
        // followed by the id.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/bee/master/" + master + "/" + op).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // setDoOutput plus an empty JSON object makes this a POST with a body.
        c.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection throws on an HTTP error status, so such a reply fails the test here; a
        // reply that does not carry statusCode 200 fails the assert, which reports the reply text.
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(reply, reply.contains("\"statusCode\":200"));
    }

    static View row(ListView lv, int i) {
        // Passing null as the recycled view builds a new row on every call, so the row reflects
        // the adapter's current data; a row fetched before a click never updates.
        return lv.getAdapter().getView(i, null, lv);
    }

    /** A row as the master reads it: its description, then the texts of its buttons. */
    static String says(View row) {
        // The text starts with the description, and each visible button adds "|" and its label,
        // giving for example "维修单|联系客户|暂停维修|完工".
        StringBuilder s = new StringBuilder(((TextView) row.findViewById(R.id.tv_content)).getText());
        collectButtons(row, s);
        return s.toString();
    }

    private static void collectButtons(View v, StringBuilder s) {
        // Only buttons that are VISIBLE count, so the buttons a state hides leave no trace. The
        // walk is depth-first, so labels appear in layout order.
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) {
            s.append('|').append(((Button) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectButtons(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void ongoingOrdersShowALayoutPerStateAndPauseContinueAndCall() throws Exception {
        int m = master(true);
        order(m, "待上门单");
        String paused = order(m, "暂停单", "start", "pause");
        String repairing = order(m, "维修单", "start");
        order(m, "完工单", "start", "finish");
        OrderOngoingActivity a = launch(OrderOngoingActivity.class);
        ListView lv = a.findViewById(R.id.lv_order);
        // The list loads asynchronously. With four orders it shows the newest first, so 完工单,
        // created last, is row 0 and 待上门单 is row 3.
        waitFor(() -> lv.getAdapter().getCount() == 4);
        assertEquals("完工单|联系客户", says(row(lv, 0)));
        assertTrue(text(row(lv, 0), R.id.tv_finish_time).startsWith("完成时间："));
        assertEquals("维修单|联系客户|暂停维修|完工", says(row(lv, 1)));
        assertEquals("暂停单|联系客户|继续维修", says(row(lv, 2)));
        assertEquals("待上门单|联系客户|到达现场", says(row(lv, 3)));

        // Pausing the repairing order moves it to the top after the reload: the rows become 维修单,
        // 完工单, 暂停单.
        row(lv, 1).findViewById(R.id.btn_pause).performClick();
        waitFor(() -> says(row(lv, 0)).equals("维修单|联系客户|继续维修"));
        assertEquals(OrderConstant.STATE_PAUSE, server.getOrder(repairing).get("state").getAsInt());
        // After that reorder, row 2 is the paused order, so continuing it moves it to the top and
        // gives it the pause and finish buttons.
        row(lv, 2).findViewById(R.id.btn_continue).performClick();
        waitFor(() -> says(row(lv, 0)).equals("暂停单|联系客户|暂停维修|完工"));
        assertEquals(OrderConstant.STATE_ONGOING, server.getOrder(paused).get("state").getAsInt());

        // The phone button opens a confirm dialog that shows the customer's number. Confirming
        // starts an ACTION_CALL intent with the same number in a tel: URI.
        row(lv, 0).findViewById(R.id.btn_phone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("13800138000", text(dialog.getWindow().getDecorView(), R.id.dialog_content));
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800138000", call.getDataString());

        // The title button leads from the ongoing list to the order history.
        a.findViewById(R.id.btn_title).performClick();
        nextStarted(a, OrderHistoryActivity.class);
    }

    @Test
    public void pauseAndContinueThatFailOrAreRefusedTakeTheDialogDown() throws Exception {
        int m = master(true);
        String paused = order(m, "暂停单", "start", "pause");
        String repairing = order(m, "维修单", "start");
        OrderOngoingActivity a = launch(OrderOngoingActivity.class);
        ListView lv = a.findViewById(R.id.lv_order);
        // 维修单 was created last, so row 0 has the pause button and row 1 has the continue button;
        // neither failure below reloads the list, so the rows keep these positions.
        waitFor(() -> lv.getAdapter().getCount() == 2);

        // Requests whose path contains /order/own/ now fail on the server. The app must show its
        // generic server-error toast and dismiss its progress dialog.
        server.failRequests("/order/own/");
        row(lv, 0).findViewById(R.id.btn_pause).performClick();
        waitFor(() -> "服务器开小差去了，请稍后重试".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clearing the toasts means the next wait can only be satisfied by a new toast, not by the
        // one left over from the pause.
        ShadowToast.reset();
        row(lv, 1).findViewById(R.id.btn_continue).performClick();
        waitFor(() -> "服务器开小差去了，请稍后重试".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With failures turned off, both orders are cancelled on the server while the list still
        // shows them, so pause and continue are refused with the bad-request text.
        server.failRequests(null);
        assertTrue(server.cancelOrder(repairing));
        assertTrue(server.cancelOrder(paused));
        row(lv, 0).findViewById(R.id.btn_pause).performClick();
        waitFor(() -> "请求参数错误".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
        row(lv, 1).findViewById(R.id.btn_continue).performClick();
        waitFor(() -> "请求参数错误".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The picked picture's path, as the media store answers for it. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Set by pick before the provider is registered; query returns it as is, so a null makes
         * the lookup find no file.
         */
        static String path;

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, whatever its URI, projection or selection, answers a single row with
            // one _data column.
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks a large JPEG from the album, types the note, waits for the upload and submits. */
    private static byte[] submitPhotoAndNote(Activity a, String note) throws Exception {
        // The upload awaited below runs only after the app has set GFApplication.service; the
        // other arrive test clears it on purpose to cover the opposite case.
        waitFor(() -> GFApplication.service != null);
        File jpeg = new File(a.getCacheDir(), "site.jpg");
        // A 1600×1200 image with random colours on every seventh pixel (column i % 1600, row i /
        // 1600) makes a JPEG that compresses poorly, so a smaller stored copy within 400×400 shows
        // the app scaled it down.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 1600 * 1200; i += 7) {
            img.setRGB(i % 1600, i / 1600, (int) (Math.random() * 0xffffff));
        }
        javax.imageio.ImageIO.write(img, "jpg", jpeg);
        pick(a, jpeg.getPath());
        type(a, R.id.ed_note, note);
        // Confirming only after the upload toast lets the submission carry the uploaded picture's
        // URL, which assertSubmitted then checks.
        waitFor(() -> "图片上传成功".equals(lastToast()));
        click(a, R.id.btn_confirm);
        // The screen finishing is what shows the submission was accepted. The original bytes are
        // returned so their length can be compared with the stored copy.
        waitFor(a::isFinishing);
        return Files.readAllBytes(jpeg.toPath());
    }

    /** Picks from the album the picture that the media store gives the path for. */
    private static void pick(Activity a, String path) {
        MediaStoreStandIn.path = path;
        // The provider is registered under the "media" authority, so the app's lookup of the
        // picked document's _data column reaches MediaStoreStandIn and gets the path set just
        // above.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");

        GridView gv = a.findViewById(R.id.gv_picture);
        // Clicking the first grid cell opens a popup. Its positive button must start an
        // ACTION_OPEN_DOCUMENT picker, which is asserted next.
        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        shadowOf(GFApplication.instance).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_positive).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The picker's result is handed back as RESULT_OK with a media-documents image URI, which
        // the app resolves through the provider registered above.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image:7")));
    }

    /** The submission holds the note and the url of the picked picture, stored compressed. */
    private static void assertSubmitted(JsonObject submitted, String note, byte[] picture) throws Exception {
        assertEquals(note, submitted.get("note").getAsString());
        // Exactly one image URL is expected. Its path names a local file that must be smaller than
        // the picked picture and no larger than 400 pixels on either side.
        assertEquals(1, submitted.getAsJsonArray("imgURLs").size());
        String url = submitted.getAsJsonArray("imgURLs").get(0).getAsString();
        File stored = new File(Uri.parse(url).getPath());
        assertTrue(stored.length() < picture.length);
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(stored);
        assertTrue(img.getWidth() <= 400 && img.getHeight() <= 400);
    }

    @Test
    public void arriveWithAnAlbumPhotoAndANoteStartsTheOrder() throws Exception {
        int m = master(true);
        String id = order(m, "水管漏水");
        OrderOngoingActivity list = launch(OrderOngoingActivity.class);
        ListView lv = list.findViewById(R.id.lv_order);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        // The arrive button must start ArriveActivity, and the intent it starts is reused to
        // launch that screen.
        row(lv, 0).findViewById(R.id.btn_arrive).performClick();
        ArriveActivity a = launch(ArriveActivity.class, nextStarted(list, ArriveActivity.class));

        byte[] picture = submitPhotoAndNote(a, "已到达，开始检查");
        JsonObject o = server.getOrder(id);
        // Arriving moves the order to ongoing and stores the submission under "arrive"; the list
        // row then offers the pause and finish buttons.
        assertEquals(OrderConstant.STATE_ONGOING, o.get("state").getAsInt());
        assertSubmitted(o.getAsJsonObject("arrive"), "已到达，开始检查", picture);
        waitFor(() -> says(row(lv, 0)).equals("水管漏水|联系客户|暂停维修|完工"));
    }

    @Test
    public void arriveWithAPicturePickedWhileTheMediaServiceIsNotSetUpStillSubmits() throws Exception {
        int m = master(true);
        String id = order(m, "门锁损坏");
        // The screen is opened straight from an orderID extra, without going through the list.
        Intent intent = new Intent(GFApplication.instance, ArriveActivity.class).putExtra("orderID", id);
        ArriveActivity a = launch(ArriveActivity.class, intent);
        // The app must set the service before it is cleared, so that the null written next is not
        // replaced by a later assignment.
        waitFor(() -> GFApplication.service != null);
        GFApplication.service = null; // as when the media SDK's init has not succeeded
        File jpeg = new File(a.getCacheDir(), "door.jpg");
        // A small plain image is enough, since no upload toast is awaited. Confirming right after
        // the pick must still move the order to ongoing.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        pick(a, jpeg.getPath());
        click(a, R.id.btn_confirm);
        waitFor(a::isFinishing);
        assertEquals(OrderConstant.STATE_ONGOING, server.getOrder(id).get("state").getAsInt());
    }

    @Test
    public void finishWithAnAlbumPhotoAndANoteFinishesTheOrder() throws Exception {
        int m = master(true);
        String id = order(m, "灯具更换", "start");
        OrderOngoingActivity list = launch(OrderOngoingActivity.class);
        ListView lv = list.findViewById(R.id.lv_order);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        // The finish button on a started order must start FinishOrderActivity.
        row(lv, 0).findViewById(R.id.btn_finish).performClick();
        FinishOrderActivity a = launch(FinishOrderActivity.class, nextStarted(list, FinishOrderActivity.class));

        byte[] picture = submitPhotoAndNote(a, "已更换新灯具");
        JsonObject o = server.getOrder(id);
        // Finishing sets both the state and the substate, stores the submission under "finish",
        // and leaves the row with only the contact button.
        assertEquals(OrderConstant.STATE_FINISH, o.get("state").getAsInt());
        assertEquals(OrderConstant.ORDER_STATE_FINISH, o.get("substate").getAsInt());
        assertSubmitted(o.getAsJsonObject("finish"), "已更换新灯具", picture);
        waitFor(() -> says(row(lv, 0)).equals("灯具更换|联系客户"));
    }

    @Test
    public void finishThatFailsOrIsRefusedTakesTheDialogDownAndStays() throws Exception {
        int m = master(true);
        String id = order(m, "空调不制冷", "start");
        Intent intent = new Intent(GFApplication.instance, FinishOrderActivity.class).putExtra("orderID", id);
        FinishOrderActivity a = launch(FinishOrderActivity.class, intent);
        waitFor(() -> GFApplication.service != null);
        pick(a, null); // the media store knows no file for the picture
        // Only the finish request fails here, so the picker and everything else keep working.
        server.failRequests("/order/own/finish/");
        click(a, R.id.btn_confirm);
        waitFor(() -> "服务器开小差去了，请稍后重试".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // On failure the screen stays open, so the master can confirm again.
        assertFalse(a.isFinishing());

        server.failRequests(null);
        // Once the order is cancelled on the server, the same confirm is refused with the
        // bad-request text, and the screen again stays open.
        assertTrue(server.cancelOrder(id));
        click(a, R.id.btn_confirm);
        waitFor(() -> "请求参数错误".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void historyShowsPaidAndCancelledRows() throws Exception {
        int m = master(true);
        String paid = order(m, "马桶疏通", "start", "finish");
        // The row assertions below trace these values: 120 minus 20 shows as "¥ 100.00 + ", 20
        // shows as the fee "20.00", and 7 shows as a 3.5 rating.
        assertTrue(server.payOrder(paid, 120, 20, 7, "师傅很专业"));
        String cancelled = order(m, "墙面粉刷");
        assertTrue(server.cancelOrder(cancelled));
        OrderHistoryActivity h = launch(OrderHistoryActivity.class);
        ListView lv = h.findViewById(R.id.lv_order);
        // The most recent order comes first, so the cancelled order, created last, is row 0.
        waitFor(() -> lv.getAdapter().getCount() == 2);

        View first = row(lv, 0);
        assertEquals("墙面粉刷", text(first, R.id.tv_content));
        assertTrue(text(first, R.id.tv_time).startsWith("取消时间："));
        assertEquals("已取消", text(first, R.id.tv_amount));
        // Cancelled rows show "已取消" in place of an amount and hide the rating bar.
        assertEquals(View.GONE, first.findViewById(R.id.rating_bar).getVisibility());

        View second = row(lv, 1);
        assertEquals("马桶疏通", text(second, R.id.tv_content));
        assertTrue(text(second, R.id.tv_time).startsWith("支付时间："));
        assertEquals(3.5f, ((RatingBar) second.findViewById(R.id.rating_bar)).getRating(), 0.001);
        assertEquals("¥ 100.00 + ", text(second, R.id.tv_amount));
        assertEquals("20.00", text(second, R.id.tv_fee));
    }

    @Test
    public void historyRowsRecycledFromATippedRowShowOnlyTheirOwnPriceAndTip() throws Exception {
        int m = master(true);
        order(m, "窗户关不严", "start", "finish");
        String tipped = order(m, "油烟机清洗", "start", "finish");
        assertTrue(server.payOrder(tipped, 120, 20, 10, ""));
        String plain = order(m, "水槽堵塞", "start", "finish");
        assertTrue(server.payOrder(plain, 80, 0, 10, ""));
        OrderHistoryActivity h = launch(OrderHistoryActivity.class);
        ListView lv = h.findViewById(R.id.lv_order);
        waitFor(() -> lv.getAdapter().getCount() == 3);
        // at[k] holds the row of the k-th description (tipped, plain, unpaid), so the checks below
        // work whatever order the list uses.
        int[] at = new int[3];
        for (int i = 0; i < 3; i++) {
            at[java.util.Arrays.asList("油烟机清洗", "水槽堵塞", "窗户关不严").indexOf(text(row(lv, i), R.id.tv_content))] = i;
        }
        // The tipped row's view is kept and then rebound to other orders, the way a ListView
        // recycles rows.
        View recycled = row(lv, at[0]);
        assertEquals("20.00", text(recycled, R.id.tv_fee));

        // Rebinding the tipped row's view to the plain order (80 with 0) must clear both the tip
        // text and its left drawable, not keep "20.00".
        lv.getAdapter().getView(at[1], recycled, lv);
        assertEquals("¥ 80.00", text(recycled, R.id.tv_amount));
        assertEquals("", text(recycled, R.id.tv_fee));
        assertNull(((TextView) recycled.findViewById(R.id.tv_fee)).getCompoundDrawables()[0]);

        // Binding the tipped order again and then the unpaid finished order must leave both the
        // amount and the fee empty.
        lv.getAdapter().getView(at[0], recycled, lv);
        lv.getAdapter().getView(at[2], recycled, lv);
        assertEquals("窗户关不严", text(recycled, R.id.tv_content));
        assertEquals("", text(recycled, R.id.tv_amount));
        assertEquals("", text(recycled, R.id.tv_fee));
    }
}
