/*
 * Drives MainActivity under Robolectric against the server held by AppTest. Each test seeds
 * masters or orders through server and launches the screen. It waits with waitFor for the
 * asynchronous fetch, then inspects the order ListView, dialogs, toasts and the drawer. The static
 * helpers read the adapter directly and find rows by order id, not by position, because server
 * state persists from test to test. For the same reason, assertions check where the posted ids
 * land rather than total counts, and cancelOpenOrders clears leftovers when a test needs an empty
 * list.
 */
package com.mivavel.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.mivavel.gf.activity.IdentityAuthenticationActivity;
import com.mivavel.gf.activity.MainActivity;
import com.mivavel.gf.activity.MessageActivity;
import com.mivavel.gf.activity.OrderOngoingActivity;
import com.mivavel.gf.activity.SettingActivity;
import com.mivavel.gf.activity.SkillsCertificationActivity;
import com.mivavel.gf.activity.UserInfoActivity;
import com.mivavel.gf.activity.WalletActivity;
import com.mivavel.gf.constant.OrderConstant;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.model.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

/** Available orders, taking an order and the drawer: MainActivity against the backend stand-in. */
public class MainScreenTest extends AppTest {
    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.lv_order);
    }

    /**
     * Linear scan of the adapter by order id, returning -1 when absent. Tests use it both to wait
     * for an order to arrive and to confirm it left the list after being taken.
     */
    private static int indexOf(MainActivity main, String orderId) {
        ListView lv = list(main);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((Order) lv.getAdapter().getItem(i)).getOrderID().equals(orderId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the row view at pos and clicks it as the ListView would. ShadowAlertDialog keeps only
     * the latest dialog, so an unchanged reference means the click showed none (it toasted
     * instead), and null is returned. The order must already be listed for pos to be valid.
     */
    private static AlertDialog clickRow(MainActivity main, String orderId) {
        ListView lv = list(main);
        int pos = indexOf(main, orderId);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after == before ? null : after;
    }

    /**
     * Checks that every ORDER_OBTAIN_TYPE_SEND row comes before every other row. open turns true
     * at the first non-dispatched row, and any dispatched row after that fails. For example, types
     * SEND, SEND, other pass, while SEND, other, SEND fail at index 2.
     */
    private static void assertDispatchedFirst(MainActivity main) {
        ListView lv = list(main);
        boolean open = false;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            int type = ((Order) lv.getAdapter().getItem(i)).getType();
            assertFalse("dispatched order after an open one", open && type == OrderConstant.ORDER_OBTAIN_TYPE_SEND);
            open |= type != OrderConstant.ORDER_OBTAIN_TYPE_SEND;
        }
    }

    /**
     * findViewsWithText matches views whose text contains the given text, ignoring case, whether
     * or not they are visible. The stream therefore keeps only views currently shown.
     */
    private static boolean showsText(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.stream().anyMatch(View::isShown);
    }

    private static boolean refreshing(MainActivity main) {
        return ((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh)).isRefreshing();
    }

    /** Cancels the open orders earlier tests left on the server, so a certified master may see none. */
    private static void cancelOpenOrders() {
        // Posting a throwaway order yields the newest id. The loop walks ids downward until
        // getOrder returns null, so it relies on ids being consecutive integers. Only orders with
        // neither an owner nor a dispatch target are cancelled, which includes the throwaway order
        // itself; dispatched and taken orders stay.
        int last = Integer.parseInt(server.postOrder(0, SkillConstant.SKILL_TYPE_WATER, "", ""));
        for (int i = last; server.getOrder(String.valueOf(i)) != null; i--) {
            JsonObject o = server.getOrder(String.valueOf(i));
            if (o.get("owner").getAsInt() == 0 && o.get("dispatchTo").getAsInt() == 0) {
                server.cancelOrder(String.valueOf(i));
            }
        }
    }

    /**
     * Posts an order described only by dispatchTo and createTime, leaving the other fields to the
     * server. As in the tests, 0 means an open order and a master id means an order dispatched to
     * that master.
     */
    private static String postOrder(int dispatchTo, long createTime) {
        JsonObject spec = new JsonObject();
        spec.addProperty("dispatchTo", dispatchTo);
        spec.addProperty("createTime", createTime);
        return server.postOrder(spec);
    }

    /**
     * Resource id the drawable was created from, read through its shadow, so icons are compared by
     * resource rather than by bitmap.
     */
    private static int iconRes(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void certifiedMasterSeesOpenAndDispatchedOrdersDispatchedFirst() {
        int id = master(true);
        String open = server.postOrder(0, SkillConstant.SKILL_TYPE_WATER, "卫生间下水道堵了", "科技园北区2栋");
        String dispatched = server.postOrder(id, SkillConstant.SKILL_TYPE_ELECTRIC, "客厅插座没电", "科技园南区3栋");
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> indexOf(main, open) >= 0 && indexOf(main, dispatched) >= 0);
        // The dispatched order is posted after the open one, yet it must head the list.
        assertEquals(0, indexOf(main, dispatched));
        assertDispatchedFirst(main);
        assertFalse(showsText(main, "您还没有通过认证"));
        ListView lv = list(main);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("客厅插座没电", ((TextView) row.findViewById(R.id.tv_order_content)).getText().toString());
    }

    @Test
    public void aLongDescriptionReadsWhole() {
        int id = master(true);
        // The assertion below compares the whole text, so a reader that kept only the first chunk
        // of the reply would fail here.
        String description = "客厅插座没电，灯也不亮。".repeat(100); // a reply of many 1024-byte reads
        String dispatched = server.postOrder(id, SkillConstant.SKILL_TYPE_ELECTRIC, description, "科技园南区3栋");
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> indexOf(main, dispatched) >= 0);
        ListView lv = list(main);
        View row = lv.getAdapter().getView(indexOf(main, dispatched), null, lv);
        assertEquals(description, ((TextView) row.findViewById(R.id.tv_order_content)).getText().toString());
    }

    @Test
    public void aNullNewOrderLeavesTheListAsItIs() {
        int id = master(true);
        String dispatched = server.postOrder(id, SkillConstant.SKILL_TYPE_ELECTRIC, "卧室空调漏水", "科技园南区8栋");
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> indexOf(main, dispatched) >= 0);
        int count = list(main).getAdapter().getCount();
        // Calls newOrderArrived directly with null. Both the row count and the dispatched order's
        // first place must stay unchanged.
        main.newOrderArrived(null);
        assertEquals(count, list(main).getAdapter().getCount());
        assertEquals(0, indexOf(main, dispatched));
    }

    @Test
    public void takingOrdersThroughTheDialog() {
        int id = master(true);
        String open = server.postOrder(0, SkillConstant.SKILL_TYPE_WATER, "厨房水龙头滴水", "科技园南区5栋");
        String dispatched = server.postOrder(id, SkillConstant.SKILL_TYPE_HOME_APPLIANCES, "热水器不加热", "科技园南区6栋");
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> indexOf(main, open) >= 0 && indexOf(main, dispatched) >= 0);

        // an open order waits while a dispatched one is listed
        assertNull(clickRow(main, open));
        // The click on the open order only toasts the request to handle the dispatched order
        // first.
        assertEquals("请优先处理派单", lastToast());

        // Clicking the dispatched order opens the confirm dialog, whose third line shows the
        // address with its label.
        AlertDialog dialog = clickRow(main, dispatched);
        assertEquals("地址：科技园南区6栋",
                ((TextView) dialog.getWindow().findViewById(R.id.dialog_third_content)).getText().toString());
        // Confirming takes the order on the server. The row leaves the list asynchronously, so the
        // wait comes before the toast and owner checks.
        dialog.getWindow().findViewById(R.id.btn_dialog_confirm).performClick();
        waitFor(() -> indexOf(main, dispatched) < 0);
        assertEquals("接单成功", lastToast());
        assertEquals(id, server.getOrder(dispatched).get("owner").getAsInt());

        // With the dispatched order gone, the open order no longer waits and its click opens a
        // dialog. Had clickRow returned null here, this line would throw.
        clickRow(main, open).getWindow().findViewById(R.id.btn_dialog_confirm).performClick();
        waitFor(() -> indexOf(main, open) < 0);
        assertEquals("接单成功", lastToast());
        assertEquals(id, server.getOrder(open).get("owner").getAsInt());
    }

    @Test
    public void drawerOpensScreensShowsMessageDotAndBackAsksTwice() {
        master(true);
        MainActivity main = launch(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.navigation);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // items and screens are parallel arrays: selecting the i-th drawer entry must start the
        // i-th activity.
        int[] items = {R.id.name, R.id.order, R.id.wallet, R.id.message, R.id.settings};
        Class<?>[] screens = {UserInfoActivity.class, OrderOngoingActivity.class, WalletActivity.class,
                MessageActivity.class, SettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            nextStarted(main, screens[i]);
        }

        long now = System.currentTimeMillis();
        // A push of type 5 whose pushID and pushTime come from the clock, so each run sends a
        // distinct push.
        PushTest.push("{\"pushID\":\"p" + now + "\",\"pushTime\":" + now + ",\"pushType\":5,\"content\":\"系统维护通知\"}");
        // The push marks unread messages: the toolbar icon and the message menu item switch to
        // their dot variants. Selecting the message entry then restores both normal icons.
        waitFor(() -> iconRes(toolbar.getNavigationIcon()) == R.drawable.btn_menu_dot);
        assertEquals(R.drawable.home_icon_push_dot, iconRes(nav.getMenu().findItem(R.id.message).getIcon()));
        nav.getMenu().performIdentifierAction(R.id.message, 0);
        assertEquals(R.drawable.btn_menu_normal, iconRes(toolbar.getNavigationIcon()));
        assertEquals(R.drawable.home_icon_push, iconRes(nav.getMenu().findItem(R.id.message).getIcon()));

        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // Opened without animation, so the drawer is already open before the first back press.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowToast.reset();
        // The first back press with the drawer open must close it without the exit toast. Toasts
        // were reset just before, so lastToast stays null unless this press showed one.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the slide settles on the next frame drawn
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(lastToast());
        // With the drawer closed, back shows the press-again-to-exit prompt instead of finishing.
        // The second press that would exit is never sent.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", lastToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void listDropsStaleOpenOrdersKeepsDispatchedFirstAndRefetchesOnResume() {
        int id = master(true);
        long now = System.currentTimeMillis();
        // Open orders 6 and 4 minutes old, plus a dispatched order an hour old. Only the 6-minute
        // open order is dropped, so the cut-off lies between 4 and 6 minutes. Dispatched orders
        // are kept at any age.
        String stale = postOrder(0, now - 6 * 60 * 1000);
        String fresh = postOrder(0, now - 4 * 60 * 1000);
        String oldDispatched = postOrder(id, now - 60 * 60 * 1000);
        // Built through a controller rather than launch, so the test can pause and resume the same
        // instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> indexOf(main, fresh) >= 0 && indexOf(main, oldDispatched) >= 0);
        assertEquals(-1, indexOf(main, stale));
        assertEquals(0, indexOf(main, oldDispatched));

        String later = postOrder(id, now);
        // The order posted after launch can only appear if resuming fetches the list again.
        controller.pause().resume();
        waitFor(() -> indexOf(main, later) >= 0);
        assertDispatchedFirst(main);
        assertEquals(-1, indexOf(main, stale));
    }

    @Test
    public void notCertifiedOffDutyAndNoOrderViewsAndTheSwitch() {
        // With an uncertified master the screen shows the not-certified notice, and push is still
        // turned on.
        int id = master(false);
        MainActivity main = launch(MainActivity.class);
        assertTrue(showsText(main, "您还没有通过认证"));
        assertTrue(PushManager.getInstance().isPushTurnedOn(main));
        // The certify button routes by progress: first to identity authentication, then to skill
        // certification once prefs mark identity as verifying.
        click(main, R.id.btn_no_certify);
        nextStarted(main, IdentityAuthenticationActivity.class);
        prefs().setIdVerifying(true);
        click(main, R.id.btn_no_certify);
        nextStarted(main, SkillsCertificationActivity.class);

        // Switching off duty shows the resting text in place of the notice, turns push off and
        // clears the allowed-to-take flag in prefs.
        click(main, R.id.switch_main);
        assertTrue(showsText(main, "休息中"));
        assertFalse(showsText(main, "您还没有通过认证"));
        assertFalse(PushManager.getInstance().isPushTurnedOn(main));
        assertFalse(prefs().getAllowedGetOrder());

        // Certification is set on the server and in prefs, and leftover open orders are cancelled.
        // Switching back on then ends its refresh with an empty list and the no-orders notice.
        server.passIdentity(id);
        server.passSkill(id, SkillConstant.SKILL_TYPE_WATER);
        prefs().setIdVerified(true);
        prefs().setSkillVerified(true);
        cancelOpenOrders();
        click(main, R.id.switch_main);
        waitFor(() -> !refreshing(main));
        assertTrue(PushManager.getInstance().isPushTurnedOn(main));
        assertFalse(showsText(main, "休息中"));
        assertTrue(showsText(main, "暂时没有可接的订单"));
        assertEquals(0, list(main).getAdapter().getCount());
    }

    @Test
    public void takingAnOrderAnotherMasterTookSaysSo() throws Exception {
        master(true);
        // A second master whose account name comes from the clock, so repeated runs do not
        // collide. It is certified for the same skill as the order.
        int other = server.addMaster("135" + String.format("%08d", (System.nanoTime() / 1000) % 100000000), "abc123");
        server.passIdentity(other);
        server.passSkill(other, SkillConstant.SKILL_TYPE_WATER);
        String open = server.postOrder(0, SkillConstant.SKILL_TYPE_WATER, "阳台灯不亮", "科技园南区7栋");
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> indexOf(main, open) >= 0);
        // The dialog opens first; the other master then takes the order directly over HTTP. The
        // confirm below therefore meets an order that already has an owner.
        AlertDialog dialog = clickRow(main, open);

        HttpURLConnection take = (HttpURLConnection) new URL("http://orders.example/app/master/" + other
                + "/order/force/" + open).openConnection();
        take.setRequestMethod("POST");
        assertEquals(200, take.getResponseCode());

        dialog.getWindow().findViewById(R.id.btn_dialog_confirm).performClick();
        waitFor(() -> indexOf(main, open) < 0);
        // Two toasts follow: the order-already-taken message, then the failure message.
        // showedToast searches every toast shown, while lastToast sees only the newest. The row
        // still leaves the list, and the other master stays the owner.
        assertTrue(ShadowToast.showedToast("订单已被抢"));
        assertEquals("接单失败", lastToast());
        assertEquals(other, server.getOrder(open).get("owner").getAsInt());
    }
}
