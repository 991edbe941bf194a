/*
 * Copies the URI in a received broadcast's data to the clipboard and shows a short confirmation
 * toast. A broadcast with no data does nothing.
 */
package com.fennoria;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import jp.quasatro.util.MyLog;

public class IntentReceiverForCopyLinkFromChromeCustomTabs extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // URLコピー
        Uri uri = intent.getData();
        MyLog.e("uri[" + uri + "], intent[" + intent.toString() + "]");

        if (uri != null) {
            // URLをクリップボードにコピー
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // With a null resolver, no content-provider lookup is done for the MIME type. The
            // URI's text also serves as the clip label.
            ClipData cd = ClipData.newUri(null, uri.toString(), uri);
            cm.setPrimaryClip(cd);

            Toast.makeText(context, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show();
        }
    }
}
