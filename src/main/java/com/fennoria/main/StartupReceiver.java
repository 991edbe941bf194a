/*
 * Runs when a broadcast arrives. It injects dependencies, loads the app configuration and, if
 * interval notifications are enabled, asks the periodic job provider to schedule or cancel them.
 * It logs the elapsed time at the end.
 */
package com.fennoria.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennoria.common.AppInjector;
import com.fennoria.core.NotificationConfig;
import com.fennoria.periodic_job_api.PeriodicJobProvider;
import com.fennoria.shared_core.TPConfig;

import jp.quasatro.util.AppLog;
import jp.quasatro.util.MyLogger;

public final class StartupReceiver extends BroadcastReceiver {
    // injected by StartupReceiver_MembersInjector
    public PeriodicJobProvider periodicJobProvider;

    @Override
    public final void onReceive(Context context, Intent intent) {
        long t = System.currentTimeMillis();

        // Must run before periodicJobProvider is used, because that field is only filled by
        // injection.
        AppInjector.INSTANCE.inject(this, context);

        // 設定読み込み
        new TPConfig(new MyLogger("[StartupReceiver] ")).load();

        // 間隔を指定した通知が有効なら開始する
        if (new NotificationConfig().getUsePeriodicUpdater()) {
            // The provider decides whether to start or cancel; it is called only when the periodic
            // updater setting is on.
            periodicJobProvider.startOrCancelIntervalNotification(context);
        }

        AppLog.debugElapsed("StartupReceiver.onReceive: done [{elapsed}ms]", t);
    }
}
