// Stand-in for the update SDK's UmengUpdateAgent (an app-store service, not rebuilt here).
// There is no update server, so the check always finds the app up to date.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "no update server: " + context.getPackageName() + " is up to date");
    }
}
