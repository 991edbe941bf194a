/*
 * Turns share or view intents carrying text or images into a launch of the compose screen for the
 * default account. Subject and text become BODY. A single shared stream or a bare view URI becomes
 * URI, and multiple streams become URI_LIST. The compose screen is started for a result, and this
 * activity finishes when it returns or when building the intent throws.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fennoria.domain.AccountId;
import com.fennoria.shared_core.MainActivityProviderExtKt;

import java.util.ArrayList;

import jp.quasatro.util.AppLog;

/**
 * 写真を呼び出したときの受け口Activity
 */
public class IntentAccepterForPhoto extends Activity {

    private static final int SHOW_WRITE_VIEW = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 書き込みViewを作成する
        Intent intent = MainActivityProviderExtKt.asMainActivityProvider(this).getActivityProvider()
                .createTweetComposeActivityIntent(this, AccountId.DEFAULT);

        try {
            // インテント内容の確認
            Intent incomingIntent = getIntent();
            {
                String action = incomingIntent.getAction();
                AppLog.info("action[" + action + "], data[" + incomingIntent.getData() + "][" + incomingIntent.getDataString() + "]");

                Bundle extras = incomingIntent.getExtras();
                if (extras != null) {
                    CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
                    CharSequence subject = extras.getCharSequence(Intent.EXTRA_SUBJECT);

                    // Joins subject and text with one space; for example, "Hello" and "world" give
                    // BODY "Hello world". Text alone is passed as is.
                    if (subject != null) {
                        String subjectStr = subject.toString();
                        if (text != null) {
                            intent.putExtra("BODY", subjectStr + " " + text);    // bodyに設定
                        } else {
                            intent.putExtra("BODY", subjectStr);    // bodyに設定
                        }
                    } else {
                        if (text != null) {
                            intent.putExtra("BODY", text);    // bodyに設定
                        }
                    }

                    //EXTRA_STREAM 用
                    if (Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
                        // Get resource path from intent callee
                        Uri uri = incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                        intent.putExtra("URI", uri);
                    }
                    // Multiple image
                    if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                            && extras.containsKey(Intent.EXTRA_STREAM)) {
                        // Get resource paths from intent caller
                        ArrayList<Uri> uriList = incomingIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                        intent.putParcelableArrayListExtra("URI_LIST", uriList);
                    }
                } else if (Intent.ACTION_VIEW.equals(action)
                        && incomingIntent.getData() != null) {
                    // single item
                    // NOTE: 裸の画像Uriを受け取る
                    //  ex. content://com.android.providers.media.documents/document/image:19
                    intent.putExtra("URI", incomingIntent.getData());
                }
            }

            intent.putExtra("INIT_CURSOR_START", 0);
            intent.putExtra("INIT_CURSOR_END", 0);
            // Started for a result so that onActivityResult can close this activity. Any exception
            // above is logged and the activity finishes without launching.
            startActivityForResult(intent, SHOW_WRITE_VIEW);
        } catch (Exception e) {
            AppLog.error(e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }


}
