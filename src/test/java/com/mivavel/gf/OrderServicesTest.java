/*
 * Exercises the background services and list rules. It covers LocationService posting a location
 * fix, the three upload services turning cached files into server keys that they broadcast back,
 * the file-cached ongoing list, the HistoryDAO table, and paging in the history screen. Uploads
 * are observed through the broadcasts Robolectric records on the application context, and each
 * returned key's bytes on the server are compared with its source file. Helpers row, says, text
 * and order come from OrderWorkTest. Several tests pick random master ids so that cached or stored
 * rows from other tests do not match.
 */
package com.mivavel.gf;

import static com.mivavel.gf.OrderWorkTest.order;
import static com.mivavel.gf.OrderWorkTest.row;
import static com.mivavel.gf.OrderWorkTest.says;
import static com.mivavel.gf.OrderWorkTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivavel.gf.activity.OrderHistoryActivity;
import com.mivavel.gf.activity.OrderOngoingActivity;
import com.mivavel.gf.cache.FileCache;
import com.mivavel.gf.constant.ActionConstant;
import com.mivavel.gf.db.DBHelper;
import com.mivavel.gf.db.HistoryDAO;
import com.mivavel.gf.model.HistoryOrder;
import com.mivavel.gf.service.LocationService;
import com.mivavel.gf.service.UploadArriveService;
import com.mivavel.gf.service.UploadIDService;
import com.mivavel.gf.service.UploadSkillService;
import com.mivavel.gf.widget.RefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The location and upload services, and the rules of the ongoing and history lists. */
public class OrderServicesTest extends AppTest {

    @Test
    public void locationServicePostsTheLastKnownFixToCoord() {
        int m = master(true);
        // A GPS fix set as the provider's last known location. After one start command, the
        // coordinates the server receives for master m must match it within 1e-9, and the coord
        // call must have been sent securely.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(114.0579);
        Context app = GFApplication.instance;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        waitFor(() -> server.getLastCoord(m) != null);
        JsonObject coord = server.getLastCoord(m);
        assertEquals(22.5431, coord.get("latitude").getAsDouble(), 1e-9);
        assertEquals(114.0579, coord.get("longitude").getAsDouble(), 1e-9);
        assertEquals(Boolean.TRUE, server.lastWasSecure("/bee/master/" + m + "/coord"));
    }

    /**
     * Writes n files into the cache dir, each content mixing nanoTime and a random number so every
     * call uploads new bytes. File names repeat across calls, so a later call overwrites
     * upload0.jpg and onward and leaves higher-numbered files as they were.
     */
    private static ArrayList<String> files(int n) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File f = new File(GFApplication.instance.getCacheDir(), "upload" + i + ".jpg");
            Files.write(f.toPath(), ("picture " + i + " " + System.nanoTime() + Math.random()).getBytes());
            paths.add(f.getPath());
        }
        return paths;
    }

    /** Runs the service on the paths and returns its broadcast. */
    private static Intent upload(Class<? extends Service> service, ArrayList<String> paths, int purpose, String action) {
        // paths and purpose travel as extras on the start intent. The wait polls the recorded
        // broadcasts until one carries the expected action, and the first such broadcast is
        // returned.
        Intent start = new Intent(GFApplication.instance, service).putStringArrayListExtra("paths", paths);
        Robolectric.buildService(service, start.putExtra("purpose", purpose)).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(GFApplication.instance).getBroadcastIntents();
        waitFor(() -> sent.stream().anyMatch(i -> action.equals(i.getAction())));
        return sent.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /**
     * Keys are paired with paths by index, so the broadcast must keep the input order. Each key's
     * stored bytes must equal its file's bytes.
     */
    private static void assertStored(List<String> paths, List<String> keys) throws Exception {
        assertEquals(paths.size(), keys.size());
        for (int i = 0; i < paths.size(); i++) {
            assertArrayEquals(Files.readAllBytes(new File(paths.get(i)).toPath()), server.getFile(keys.get(i)));
        }
    }

    @Test
    public void uploadServicesSendTheirPathsAndBroadcastTheImageKeys() throws Exception {
        master(true);
        ArrayList<String> paths = files(2);
        // Purpose 3 on the arrive service yields the arrive-success broadcast carrying an images
        // list.
        Intent arrived = upload(UploadArriveService.class, paths, 3, ActionConstant.BROADCAST_ARRIVE_SUCCESS);
        assertStored(paths, arrived.getStringArrayListExtra("images"));

        paths = files(2);
        Intent id = upload(UploadIDService.class, paths, 0, ActionConstant.BROADCAST_ID_SUCCESS);
        // The ID service returns two named keys, faceImage then backImage, paired with the two
        // paths in that order.
        assertStored(paths, Arrays.asList(id.getStringExtra("faceImage"), id.getStringExtra("backImage")));
        assertEquals(Boolean.TRUE, server.lastWasSecure("/bee/master/420819560/uploadFile"));

        paths = files(2);
        Intent skill = upload(UploadSkillService.class, paths, 0, ActionConstant.BROADCAST_SKILL_SUCCESS);
        assertStored(paths, skill.getStringArrayListExtra("images"));
        assertEquals(Boolean.TRUE, server.lastWasSecure("/bee/master/100000001/uploadFile"));
    }

    /** Starts the running arrive service again on the paths and returns the broadcast that follows. */
    private static Intent command(ServiceController<UploadArriveService> c, ArrayList<String> paths) {
        List<Intent> sent = shadowOf(GFApplication.instance).getBroadcastIntents();
        // before is taken ahead of the command, so the broadcast returned is the first one sent
        // after it.
        int before = sent.size();
        // withIntent on the existing controller sends the command to the same service instance.
        // Paths kept from an earlier command would show up as extra keys and fail the size check.
        c.withIntent(new Intent().putStringArrayListExtra("paths", paths).putExtra("purpose", 3)).startCommand(0, 1);
        waitFor(() -> sent.size() > before);
        return sent.get(before);
    }

    @Test
    public void arriveServiceSendsOnlyTheCurrentCommandsPaths() throws Exception {
        master(true);
        ServiceController<UploadArriveService> c = Robolectric.buildService(UploadArriveService.class).create();
        ArrayList<String> three = files(3);
        assertStored(three, command(c, three).getStringArrayListExtra("images"));
        ArrayList<String> one = files(1);
        assertStored(one, command(c, one).getStringArrayListExtra("images"));
        // sent again, a photo the server already has still gives its key
        ArrayList<String> again = new ArrayList<>(three.subList(1, 2));
        assertStored(again, command(c, again).getStringArrayListExtra("images"));
    }

    @Test
    public void arriveServiceWithFinishPurposeUploadsThreePathsInOrder() throws Exception {
        master(true);
        ArrayList<String> paths = files(3);
        // Purpose 4 switches the same service to the finish-success broadcast.
        Intent finished = upload(UploadArriveService.class, paths, 4, ActionConstant.BROADCAST_FINISH_SUCCESS);
        assertStored(paths, finished.getStringArrayListExtra("images"));
    }

    /**
     * JSON for one ongoing order in state 2. lastHandleTime is also used as orderID, which keeps
     * ids distinct within a test.
     */
    private static String ongoing(String description, long lastHandleTime) {
        return "{\"orderID\":\"" + lastHandleTime + "\",\"description\":\"" + description
                + "\",\"state\":2,\"lastHandleTime\":" + lastHandleTime + "}";
    }

    /**
     * Depth-first search for a shown TextView whose text equals the given text exactly, rather
     * than merely containing it.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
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

    /** Opens the ongoing list with the cache written minutesOld ago; the server refuses the unknown master. */
    private OrderOngoingActivity openWithCache(String json, int minutesOld) throws Exception {
        FileCache cache = FileCache.getInstance(GFApplication.instance);
        String key = prefs().getMasterId() + "_ongoing";
        // The cache key is the master id plus _ongoing. setLastModified back-dates the file, so
        // its age alone decides whether the cache is used.
        cache.putOngoing(key, json);
        assertTrue(cache.getOngoing(key).setLastModified(System.currentTimeMillis() - minutesOld * 60_000L));
        ShadowToast.reset();
        OrderOngoingActivity a = launch(OrderOngoingActivity.class);
        // The server rejects the master id with the account-not-found toast. Waiting for that
        // toast ensures the fetch has finished, so the rows left are whatever the cache supplied.
        waitFor(() -> "账号不存在".equals(lastToast()));
        return a;
    }

    @Test
    public void ongoingCacheLastsFiveMinutesAndListsNewestHandledFirst() throws Exception {
        prefs().setMasterId(990000000 + (int) (Math.random() * 1e6)); // no account: the refusal keeps the rows
        // Orders with lastHandleTime 5, 9 and 7 must list as 9, 7, 5.
        String json = "{\"statusCode\":200,\"orders\":[" + ongoing("五", 5) + "," + ongoing("九", 9) + ","
                + ongoing("七", 7) + "]}";
        OrderOngoingActivity fresh = openWithCache(json, 4);
        ListView lv = fresh.findViewById(R.id.lv_order);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("九|联系客户|到达现场", says(row(lv, 0)));
        assertEquals("七|联系客户|到达现场", says(row(lv, 1)));
        assertEquals("五|联系客户|到达现场", says(row(lv, 2)));
        assertFalse(shows(fresh.getWindow().getDecorView(), "暂无进行中的订单"));

        // At 6 minutes old the cache is ignored, leaving an empty list and the no-ongoing-orders
        // notice. The cut-off therefore lies between 4 and 6 minutes.
        OrderOngoingActivity stale = openWithCache(json, 6);
        assertEquals(0, ((ListView) stale.findViewById(R.id.lv_order)).getAdapter().getCount());
        assertTrue(shows(stale.getWindow().getDecorView(), "暂无进行中的订单"));
    }

    @Test
    public void ongoingListHidesTheEmptyViewWhenAnOrderArrives() throws Exception {
        int m = master(true);
        // A one-element array lets the anonymous observer count adapter change notifications.
        int[] answers = {0};
        OrderOngoingActivity empty;
        synchronized (server) { // both fetches of an empty cache answer after the count starts
            empty = launch(OrderOngoingActivity.class);
            ((ListView) empty.findViewById(R.id.lv_order)).getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    answers[0]++;
                }
            });
        }
        // Waiting for both answers keeps the empty-view check from running between them.
        waitFor(() -> answers[0] == 2);
        assertTrue(shows(empty.getWindow().getDecorView(), "暂无进行中的订单"));

        // Gives master m an ongoing order on the server. The new activity's fetch must replace the
        // cached empty list and hide the notice.
        order(m, "更换厨房水龙头");
        OrderOngoingActivity a = launch(OrderOngoingActivity.class); // the cache still holds the empty list
        ListView lv = a.findViewById(R.id.lv_order);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("更换厨房水龙头|联系客户|到达现场", says(row(lv, 0)));
        assertFalse(shows(a.getWindow().getDecorView(), "暂无进行中的订单"));
    }

    private static HistoryOrder history(String id, double price, boolean payed) {
        HistoryOrder o = new HistoryOrder();
        o.setOrderID(id);
        o.setPrice(price);
        o.setPayed(payed);
        return o;
    }

    private static List<String> ids(List<HistoryOrder> list) {
        List<String> ids = new ArrayList<>();
        list.forEach(o -> ids.add(o.getOrderID()));
        return ids;
    }

    @Test
    public void historyDaoReplacesByOrderIdAndKeepsRowsADayAfterTheLastSave() {
        Context app = GFApplication.instance;
        prefs().setMasterId(980000000 + (int) (Math.random() * 1e6));
        // A fresh random master id has no rows, and the read returns null rather than an empty
        // list.
        assertNull(new HistoryDAO(app).getHistoryOrderList());
        new HistoryDAO(app).saveHistory(history("H1", 10, false));
        // Saving the same order id again replaces the row: one row remains, carrying the second
        // price and the paid flag.
        new HistoryDAO(app).saveHistory(history("H1", 30, true));
        List<HistoryOrder> saved = new HistoryDAO(app).getHistoryOrderList();
        assertEquals(Collections.singletonList("H1"), ids(saved));
        assertEquals(30, saved.get(0).getPrice(), 0);
        assertTrue(saved.get(0).isPayed());

        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // Back-dates every row's m_time by 25 hours, past one day, so the next read returns null.
        // H1 reappearing below shows the row was still in the table.
        db.execSQL("update history set m_time = ?", new Object[]{System.currentTimeMillis() - 25 * 3600_000L});
        db.close();
        assertNull(new HistoryDAO(app).getHistoryOrderList());
        // Saving H2 brings H1 back, so the one-day limit counts from the last save. The newer row
        // is listed first.
        new HistoryDAO(app).saveHistoryList(Collections.singletonList(history("H2", 50, false)));
        assertEquals(Arrays.asList("H2", "H1"), ids(new HistoryDAO(app).getHistoryOrderList()));
    }

    private static void drag(View v, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        // A down, move, up sequence 10 ms apart at x 100; moving from y 400 to 200 pulls upward.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void historyLoadsOlderOrdersByFinishTimeWhenPulledUpAtTheBottom() throws Exception {
        int m = master(true);
        for (int i = 0; i < 12; i++) {
            // Each of the twelve orders is created and then cancelled, so it becomes history;
            // every cancel must succeed.
            assertTrue(server.cancelOrder(order(m, "单" + i)));
        }
        OrderHistoryActivity h = launch(OrderHistoryActivity.class);
        ListView lv = h.findViewById(R.id.lv_order);
        // The list wraps its adapter with a header and footer. Counts come from the wrapped
        // adapter so the footer is not counted.
        android.widget.ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() == 10);
        // The first page holds 10 rows, newest first, so the tenth row is the third order created.
        assertEquals("单2", text(row(lv, 9), R.id.tv_content));

        // Selecting the last row puts the list at its bottom, where an upward pull starts loading
        // more.
        lv.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        RefreshLayout layout = h.findViewById(R.id.swipe_refresh);
        drag(layout, 400, 200);
        // Loading begins on the drag itself. The next page adds the two oldest orders, giving 12
        // rows newest first.
        assertTrue(layout.isLoading());
        waitFor(() -> rows.getCount() == 12);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            shown.add(text(row(lv, i), R.id.tv_content));
        }
        assertEquals(Arrays.asList("单11", "单10", "单9", "单8", "单7", "单6", "单5", "单4", "单3", "单2", "单1", "单0"), shown);
        // Two seconds of idle time after the load let the loading state clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(layout.isLoading());
    }
}
