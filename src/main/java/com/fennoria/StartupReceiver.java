package com.fennoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.usecase.NotificationUseCase;

import jp.quasatro.util.AppLog;

public final class StartupReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        long t = System.currentTimeMillis();

        // 設定読み込み
        TPConfig.load(context);

        // 間隔を指定した通知が有効なら開始する
        if (TPConfig.useIntervalNotification) {
            // Reached only when the flag is set after loading. When it is off, this receiver
            // neither starts nor cancels anything.
            NotificationUseCase.startOrCancelIntervalNotification(context);
        }

        AppLog.debugElapsed("StartupReceiver.onReceive: done [{elapsed}ms]", t);
    }
}
