/*
 * Passes shared text to the compose screen. EXTRA_SUBJECT and EXTRA_TEXT are merged into BODY, and
 * the screen is started for a result. This activity finishes when the screen returns or if
 * building the intent throws.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fennoria.compose.TweetComposeActivity;

import jp.quasatro.util.AppLog;

/**
 * 書き込み View のIntent受け口用Activity
 */
public class IntentAccepterForText extends Activity {

    private static final int SHOW_WRITE_VIEW = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Viewを作成する
        Intent intentToTwittarView = TweetComposeActivity.createIntent(this, -1L);

        // インテントの確認
        try {
            // With no extras, the compose screen opens with no BODY set.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
                CharSequence subject = extras.getCharSequence(Intent.EXTRA_SUBJECT);
                
                // A subject with text becomes "subject text", joined by one space; either one
                // alone is used as is.
                if (subject != null) {
                    String subjectStr = subject.toString();
                    if (text != null) {
                        intentToTwittarView.putExtra("BODY", subjectStr + " " + text);    // bodyに設定
                    } else {
                        intentToTwittarView.putExtra("BODY", subjectStr);    // bodyに設定
                    }
                } else {
                    if (text != null) {
                        intentToTwittarView.putExtra("BODY", text);    // bodyに設定
                    }
                }
            }
           
            intentToTwittarView.putExtra("INIT_CURSOR_START", 0);
            intentToTwittarView.putExtra("INIT_CURSOR_END", 0);
            // Started for a result so onActivityResult can close this activity whatever the
            // outcome.
            startActivityForResult(intentToTwittarView, SHOW_WRITE_VIEW);
        } catch (Exception e) {
            AppLog.error(e);
            finish();
        }
    }

    /**
     * Ignores the request and result codes and simply finishes this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }

}
