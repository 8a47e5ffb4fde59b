/*
 * Tells whether this app's own process is in the foreground by looking it up in the running
 * process list from ActivityManager.
 */
package com.mivavel.gf.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class CommonUtil {

    /**
     * True when this app's process is the foreground one, i.e. the master is looking at the app.
     */
    public static boolean isApplicationForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that is treated as not in the foreground.
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name counts, so a separately named
            // process of the app is never the one checked.
            if (process.processName.equals(packageName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
