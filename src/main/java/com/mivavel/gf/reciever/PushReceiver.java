/*
 * Handles broadcasts from the push SDK. One action carries a JSON payload: it is acknowledged,
 * announced to the main screen and routed by its pushType. Another action carries the client id,
 * which is stored and may trigger application init. Order pushes only notify. Order-event and
 * plain message pushes become a Message that is saved through MessageDAO, refreshes
 * MessageActivity when the app is in the foreground and raises a notification. The context and dao
 * fields are set at the top of onReceive and read by every handler, so the handlers must only run
 * from inside onReceive.
 */
package com.mivavel.gf.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.mivavel.gf.GFApplication;
import com.mivavel.gf.activity.MainActivity;
import com.mivavel.gf.activity.MessageActivity;
import com.mivavel.gf.constant.PushEvent;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.db.MessageDAO;
import com.mivavel.gf.model.Message;
import com.mivavel.gf.model.MessagePush;
import com.mivavel.gf.model.OrderEventPush;
import com.mivavel.gf.model.OrderPush;
import com.mivavel.gf.model.UserInfoModel;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.CommonUtil;
import com.mivavel.gf.utils.NotificationBuilder;
import com.mivavel.gf.utils.PreferenceUtil;
import com.mivavel.gf.utils.ResponseConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Every received payload is appended here with a trailing newline, and nothing in this class
     * clears it, so it grows for the life of the process. Being static, it is shared by all
     * receiver instances.
     */
    public static StringBuilder payloadData = new StringBuilder();
    /**
     * Refreshed from MainActivity.getInstance() on every onReceive, so it is null whenever no main
     * screen exists; it is checked before use.
     */
    private MainActivity instance;
    private Gson gson;
    private Context context;
    /**
     * Created anew in each onReceive from that call's context; dealOrderEventPush and
     * dealMessagePush save through it.
     */
    private MessageDAO dao;

    public PushReceiver() {
        gson = new Gson();
        instance = MainActivity.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        instance = MainActivity.getInstance();
        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
        dao = new MessageDAO(context);
        switch (bundle.getInt("action")) {

            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

                if (payload != null) {
                    String data = new String(payload);
                    Log.e("GetuiSdkDemo", "receiver payload : " + data);
                    try {
                        // Only pushType is read here. A payload without that field, or one that is
                        // not valid JSON, throws JSONException, which skips both onNewMessage and
                        // the dispatch, though the raw text is still appended to payloadData.
                        int pushType = new JSONObject(data).getInt("pushType");
                        Log.w("push test", "" + pushType);

                        if (instance != null) {
                            instance.onNewMessage(pushType);
                        }

                        // Every pushType other than the two order types, the auth type included,
                        // goes to dealMessagePush.
                        if (pushType == PushEvent.PUSH_TYPE_ORDER) {
                            dealOrderPush(data);
                        } else if (pushType == PushEvent.PUSH_TYPE_ORDER_EVENT) {
                            dealOrderEventPush(data);
                        } else {
                            dealMessagePush(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    payloadData.append(data);
                    payloadData.append("\n");
                }
                break;
            case 10002:
                // 获取ClientID(CID)，尚未初始化时执行初始化
                String cid = bundle.getString("clientid");
                Log.e("push receiver", "cid = " + cid);
                // The id is stored on every delivery, but init only runs while the stored init
                // flag is still false.
                PreferenceUtil.getInstance(context).setClientId(cid);
                boolean flag = PreferenceUtil.getInstance(context).getInit();
                if (!flag) {
                    GFApplication.instance.init();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 订单推送
     */
    private void dealOrderPush(String data) {
        if (!TextUtils.isEmpty(data)) {
            // Parsed with a fresh Gson rather than the field. op.getOrder() is used for the
            // notification whether or not the app is in the foreground.
            OrderPush op = new Gson().fromJson(data, OrderPush.class);
            // 程序处于前台时通知主页面
            if (CommonUtil.isApplicationForeground(context)) {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.newOrderArrived(op.getOrder());
                }
            }
            // Passes 1 as the last argument, where the two other handlers pass 2.
            NotificationBuilder.getBuilder(context).buildNotification("有新订单啦", op.getOrder().getDescription(), 1);
        }
    }

    /**
     * 订单进展推送
     */
    private void dealOrderEventPush(String data) {
        if (!TextUtils.isEmpty(data)) {
            String content = "";
            OrderEventPush oep = new Gson().fromJson(data, OrderEventPush.class);
            // Success, payment, pause and continue append the order address. The notification type
            // and any unknown event leave content empty, yet the message is still saved and
            // notified.
            switch (oep.getEvent()) {
                case PushEvent.EVENT_TYPE_SUCCESS:
                    content = "抢单成功，" + oep.getOrder().getAddress();
                    break;
                case PushEvent.EVENT_TYPE_FAILURE:
                    content = "抢单失败";
                    break;
                case PushEvent.EVENT_TYPE_CANCEL:
                    content = "订单已取消";
                    break;
                case PushEvent.EVENT_TYPE_GIVE_UP:
                    content = "订单已放弃";
                    break;
                case PushEvent.EVENT_TYPE_PAYMENT:
                    content = "订单已收到付款，" + oep.getOrder().getAddress();
                    break;
                case PushEvent.EVENT_TYPE_PAUSE:
                    content = "订单已暂停，" + oep.getOrder().getAddress();
                    break;
                case PushEvent.EVENT_TYPE_CONTINUE:
                    content = "订单已继续，" + oep.getOrder().getAddress();
                    break;
                case PushEvent.EVENT_TYPE_NOTIFICATION:
                    content = "";
                    break;
                default:
                    break;
            }

            Message msg = new Message();
            msg.setId(oep.getPushID());
            msg.setType(oep.getPushType());
            msg.setTime(oep.getPushTime());
            msg.setContent(content);

            // Id, type and time come straight from the push, and the save happens before the
            // foreground refresh and the notification.
            dao.save(msg);
            if (CommonUtil.isApplicationForeground(context)) {
                MessageActivity activity = MessageActivity.getInstance();
                if (activity != null) {
                    activity.initData();
                }
            }
            NotificationBuilder.getBuilder(context).buildNotification("有新的订单消息啦", content, 2);
        }
    }

    /**
     * 普通文本消息推送
     */
    private void dealMessagePush(String data) {
        if (!TextUtils.isEmpty(data)) {
            MessagePush mp = new Gson().fromJson(data, MessagePush.class);

            // The profile check is asynchronous, so the message below is saved before its response
            // arrives.
            if (mp.getPushType() == PushEvent.PUSH_TYPE_AUTH) {
                checkCertify();
            }

            Message msg = new Message();
            msg.setId(mp.getPushID());
            msg.setType(mp.getPushType());
            msg.setContent(mp.getContent());
            msg.setTime(mp.getPushTime());
            dao.save(msg);
            if (CommonUtil.isApplicationForeground(context)) {
                MessageActivity activity = MessageActivity.getInstance();
                if (activity != null) {
                    activity.initData();
                }
            }
            NotificationBuilder.getBuilder(context).buildNotification("有新消息啦", mp.getContent(), 2);
        }
    }

    /**
     * 审核状态查询
     */
    private void checkCertify() {
        String url = "http://api.example/bee/master/" + PreferenceUtil.getInstance(context).getMasterId() + URLConstant.PROFILE;
        HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                Log.e("success", result);
                UserInfoModel model = gson.fromJson(result, UserInfoModel.class);
                if (model != null) {
                    // Stored flags and name change only when config accepts the status code.
                    // checkState runs for any non-null model, so the main screen rechecks even
                    // after a rejected response.
                    boolean flag = ResponseConfig.newInstance(context).config(model.getStatusCode());
                    if (flag) {
                        PreferenceUtil.getInstance(context).setSkillVerified(model.isSkilled());
                        PreferenceUtil.getInstance(context).setIdVerified(model.isIdentified());
                        PreferenceUtil.getInstance(context).setName(model.getProfile().getName());
                    }
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null) {
                        activity.checkState();
                    }
                }
            }

            @Override
            public void fail(String error) {
                Log.e("push", "get certify into error" + error);
            }
        });
    }
}
