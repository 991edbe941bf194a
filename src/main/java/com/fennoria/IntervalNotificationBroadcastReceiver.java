/*
 * Handles a periodic broadcast that checks for new notifications. It reloads the settings and
 * stops at once when there is no network. Otherwise it starts CheckNewNotificationTask if reply or
 * DM notifications are enabled in the default preferences. The task runs in parallel, so onReceive
 * returns before the check finishes, and its completion callback does nothing here.
 */
package com.fennoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.task.CheckNewNotificationTask;
import com.fennoria.util.TPUtil;

import jp.quasatro.a.MyLog;

public class IntervalNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        long startTime = System.currentTimeMillis();
        TPConfig.load(context); // 設定の再読込

        MyLog.e("start");
        if (!TPUtil.isNetworkAvailable(context)) {
            MyLog.b("no network [{elapsed}ms]", startTime);
            return;
        }

        // REPLY か DM が有効なら通知チェック
        boolean isReplyNotification = false;
        boolean isDmNotification = false;

        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Both switches default to true, so a user who never opened the notification settings
            // still gets the check.
            isReplyNotification = pref.getBoolean("ShowReplyNotification", true);
            isDmNotification = pref.getBoolean("ShowDMNotification", true);
        }

        if (isReplyNotification || isDmNotification) {
            new CheckNewNotificationTask(context, () -> {
                // 今のところ特になし
            }).parallelExecute();
        }
        MyLog.b("done [{elapsed}ms]", startTime);
    }
}
