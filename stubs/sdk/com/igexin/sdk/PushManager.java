// Stand-in for the push SDK's PushManager (a push service, not rebuilt here).
// initialize gives this install a client id and broadcasts it to the app's PushReceiver;
// payload pushes (action 10001) are broadcast by tests and runs themselves.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final String TAG = "PushManager";
    private static final String PREFS = "push_stand_in";
    private static final String KEY_CLIENT_ID = "clientid";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_PUSH_ON = "push_on";
    private static PushManager instance;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void initialize(Context context) {
        String cid = prefs(context).getString(KEY_CLIENT_ID, null);
        if (TextUtils.isEmpty(cid)) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString(KEY_CLIENT_ID, cid).apply();
        }
        Intent intent = new Intent(context.getPackageName() + ".push");
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", cid);
        context.sendBroadcast(intent);
    }

    /**
     * Only stored in local preferences; the SDK registers the alias with its push service.
     */
    public void bindAlias(Context context, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        Log.i(TAG, "alias bound: " + alias);
    }

    /**
     * Only a local flag here; nothing starts or stops receiving.
     */
    public void turnOnPush(Context context) {
        prefs(context).edit().putBoolean(KEY_PUSH_ON, true).apply();
    }

    public void turnOffPush(Context context) {
        prefs(context).edit().putBoolean(KEY_PUSH_ON, false).apply();
    }

    public boolean isPushTurnedOn(Context context) {
        return prefs(context).getBoolean(KEY_PUSH_ON, true);
    }

    /**
     * Nothing is sent here; true only when both ids are non-empty.
     */
    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        Log.i(TAG, "feedback " + actionid + " for task " + taskid + ", message " + messageid);
        return !TextUtils.isEmpty(taskid) && !TextUtils.isEmpty(messageid);
    }
}
