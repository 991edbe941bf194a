/*
 * Forwards a notification tap to the main screen. It reads the notification type from the
 * launching intent. If App.sHomeCount is zero it starts FennoRia with the type and a reply-tab
 * flag; otherwise it broadcasts ACTION_CHANGE_TAB carrying the type. It then finishes either way.
 */
package com.fennoria.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fennoria.App;
import com.fennoria.FennoRia;

import jp.quasatro.util.AppLog;

/**
 * 通知から開いた場合(アクティビティ版)の受け口
 */
public class IntentAccepterForNotification extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A null intent or a missing extra both yield type 0, which is passed on unchanged in
        // either branch.
        int type = intent == null ? 0 : intent.getIntExtra("NOTIFICATION_TYPE", 0);

        AppLog.debug("IntentAccepterForNotification.onCreate: homeCount("
                + App.sHomeCount + "), type[" + type + "]");
        if (App.sHomeCount == 0) {
            Intent mainIntent = new Intent(this, FennoRia.class);

            mainIntent.putExtra("SHOW_REPLY_TAB", true);
            mainIntent.putExtra("NOTIFICATION_TYPE", type);

            startActivity(mainIntent);
        } else {
            // 起動中の画面にタブ切り替え（ACTION_CHANGE_TAB）をブロードキャストで依頼する
            Intent changeTabIntent = new Intent(FennoRia.ACTION_CHANGE_TAB);
            changeTabIntent.putExtra("NOTIFICATION_TYPE", type);
            sendBroadcast(changeTabIntent);
        }

        // Runs after both branches, so this activity never stays open as a screen of its own.
        finish();
    }
}
