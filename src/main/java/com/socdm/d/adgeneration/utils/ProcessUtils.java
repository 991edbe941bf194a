/*
 * Reports whether the app's own process currently has foreground importance. It returns false when
 * no ActivityManager is available or when the app has no tasks. Otherwise it fills a
 * RunningAppProcessInfo for this process and compares its importance with IMPORTANCE_FOREGROUND.
 */
package com.socdm.d.adgeneration.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public final class ProcessUtils {

    public static boolean isAppInForeground(final Context context) {
        boolean foreground = false;
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        final List<AppTask> ps = am.getAppTasks();
        if (!ps.isEmpty()) {
            RunningAppProcessInfo myProcess = new RunningAppProcessInfo();
            // getMyMemoryState fills myProcess in place. Any importance other than
            // IMPORTANCE_FOREGROUND, such as IMPORTANCE_VISIBLE, leaves the result false.
            ActivityManager.getMyMemoryState(myProcess);
            if (myProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                foreground = true;
            }
        }
        return foreground;
    }
}
