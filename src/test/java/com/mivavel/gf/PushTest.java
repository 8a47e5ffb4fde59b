/*
 * Broadcasts push intents carrying JSON payloads to the app, then checks the stored messages, the
 * main order list, notifications and the certification recheck. push sends the broadcast and idles
 * the main looper, so the receiver has finished before the test continues. message and orderPush
 * build the two payload shapes; orderPush embeds the order as the server holds it at call time.
 * inBackground makes the app's process look cached, after which pushes show a notification that is
 * read back by id 100.
 */
package com.mivavel.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivavel.gf.activity.MainActivity;
import com.mivavel.gf.activity.MessageActivity;
import com.mivavel.gf.constant.PushEvent;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.model.Order;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Messages and push: payloads broadcast to PushReceiver as the push stand-in delivers them. */
public class PushTest extends AppTest {
    static void push(String json) {
        // Limiting the broadcast to the app's package means only the app's receiver gets it.
        Intent intent = new Intent("com.mivavel.gf.push").setPackage("com.mivavel.gf");
        // The action extra picks the payload branch; the client-id test sends a different action
        // with a clientid extra and no payload.
        intent.putExtra("action", 10001);
        intent.putExtra("payload", json.getBytes(StandardCharsets.UTF_8));
        intent.putExtra("taskid", "task-1");
        // A fresh message id on every call keeps repeated pushes of the same payload distinct as
        // deliveries.
        intent.putExtra("messageid", "msg-" + System.nanoTime());
        GFApplication.instance.sendBroadcast(intent);
        // Idling the main looper runs the queued broadcast, so its effects can be asserted right
        // after push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(int type, long time, String content) {
        // The pushID is built from the time, so two messages with the same time share an id. The
        // content is pasted into the JSON unescaped, so it must not contain quotes or backslashes.
        return "{\"pushID\":\"m" + time + "\",\"pushTime\":" + time + ",\"pushType\":" + type
                + ",\"content\":\"" + content + "\"}";
    }

    private static String orderPush(int type, int event, String orderId) {
        JsonObject p = new JsonObject();
        // nanoTime makes each order push's pushID different, even when the same order is pushed
        // twice.
        p.addProperty("pushID", "o" + System.nanoTime());
        p.addProperty("pushTime", System.currentTimeMillis());
        p.addProperty("pushType", type);
        p.addProperty("event", event);
        p.add("order", server.getOrder(orderId));
        return p.toString();
    }

    private static List<String> rows(MessageActivity screen) {
        ListView lv = screen.findViewById(R.id.lv_message);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh in adapter order, and only its content text is kept.
            View row = lv.getAdapter().getView(i, null, lv);
            texts.add(((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        }
        return texts;
    }

    private static void inBackground() {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = "com.mivavel.gf";
        // A cached importance under the app's process name makes the app treat itself as not in
        // the foreground, which is when the tests below expect a notification.
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) GFApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(p));
    }

    private static Notification shownNotification() {
        NotificationManager nm = (NotificationManager) GFApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's notifications are read under id 100, so each new one replaces the previous one
        // and this returns the latest.
        return shadowOf(nm).getNotification(100);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String target(Notification n) {
        // The pending intent's saved intent names the screen that opens when the notification is
        // tapped.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void messagesScreenListsStoredPushesNewestFirstAndRefreshes() {
        master(true);
        long t = System.currentTimeMillis();
        // The messages are two and one seconds old, so the screen must list the wallet message
        // above the maintenance notice.
        push(message(PushEvent.PUSH_TYPE_NOTIFICATION, t - 2000, "平台将于今晚维护"));
        push(message(PushEvent.PUSH_TYPE_WALLET, t - 1000, "本周收入已结算"));
        MessageActivity screen = launch(MessageActivity.class);
        assertEquals(List.of("本周收入已结算", "平台将于今晚维护"), rows(screen));
        // A push that arrives while the screen is open must refresh the list to three rows, with
        // the newest at the top.
        push(message(PushEvent.PUSH_TYPE_NOTIFICATION, t, "新版本已发布"));
        waitFor(() -> rows(screen).size() == 3);
        assertEquals("新版本已发布", rows(screen).get(0));
    }

    @Test
    public void clientIdBroadcastStoresIdAndInitializes() {
        Intent intent = new Intent("com.mivavel.gf.push").setPackage("com.mivavel.gf");
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", "cid-push-test");
        GFApplication.instance.sendBroadcast(intent);
        // The client-id broadcast must store the id, mark the app initialised and register the id
        // with the server.
        waitFor(() -> prefs().getInit());
        assertEquals("cid-push-test", prefs().getClientId());
        assertTrue(server.getClients().stream().anyMatch(c -> "cid-push-test".equals(c.get("clientID").getAsString())));
    }

    @Test
    public void orderPushJoinsMainListAndNotifies() {
        int id = master(true);
        MainActivity main = launch(MainActivity.class);
        // The first load must end before anything is pushed, so the count below reflects only the
        // pushes.
        waitFor(() -> !((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh)).isRefreshing());
        String order = server.postOrder(id, SkillConstant.SKILL_TYPE_HOME_APPLIANCES, "洗衣机不转", "科技园南区8栋");
        push(orderPush(PushEvent.PUSH_TYPE_ORDER, 0, order));
        // The same order is pushed twice, yet the main list must hold it only once.
        push(orderPush(PushEvent.PUSH_TYPE_ORDER, 0, order));
        ListView lv = main.findViewById(R.id.lv_order);
        int seen = 0;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            seen += ((Order) lv.getAdapter().getItem(i)).getOrderID().equals(order) ? 1 : 0;
        }
        assertEquals(1, seen);

        inBackground();
        // In the background, a third push of the order must notify with the order's description
        // and open MainActivity when tapped.
        push(orderPush(PushEvent.PUSH_TYPE_ORDER, 0, order));
        Notification n = shownNotification();
        assertEquals("洗衣机不转", text(n));
        assertEquals(MainActivity.class.getName(), target(n));
    }

    @Test
    public void eventAndMessagePushesAreStoredAndNotified() {
        int id = master(true);
        inBackground();
        String order = server.postOrder(id, SkillConstant.SKILL_TYPE_WATER, "马桶漏水", "科技园南区9栋");
        push(orderPush(PushEvent.PUSH_TYPE_ORDER_EVENT, PushEvent.EVENT_TYPE_SUCCESS, order));
        Notification n = shownNotification();
        // A success event notifies with "抢单成功，" followed by the order's address, and opens the
        // messages screen.
        assertEquals("抢单成功，科技园南区9栋", text(n));
        assertEquals(MessageActivity.class.getName(), target(n));
        push(message(PushEvent.PUSH_TYPE_NOTIFICATION, System.currentTimeMillis(), "请完善个人资料"));
        assertEquals("请完善个人资料", text(shownNotification()));
        // Both the event and the message are stored, and the messages screen lists the newer one
        // first.
        assertEquals(List.of("请完善个人资料", "抢单成功，科技园南区9栋"), rows(launch(MessageActivity.class)));
    }

    @Test
    public void authResultPushRechecksCertification() {
        int id = master(false);
        MainActivity main = launch(MainActivity.class);
        View notCertified = main.findViewById(R.id.btn_no_certify);
        assertEquals(View.VISIBLE, notCertified.getVisibility());
        // The server passes identity and one skill without the app knowing. Only the auth push
        // makes the app check again, after which orders can be taken and the not-certified button
        // disappears.
        server.passIdentity(id);
        server.passSkill(id, SkillConstant.SKILL_TYPE_LOCKS);
        push(message(PushEvent.PUSH_TYPE_AUTH, System.currentTimeMillis(), "您的认证已通过"));
        waitFor(() -> prefs().canGetOrder());
        waitFor(() -> !notCertified.isShown());
    }
}
