/*
 * Opens the URL in a received broadcast's data with an ACTION_VIEW intent, so the system picks an
 * app to show it. A broadcast with no data is ignored.
 */
package com.fennoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.quasatro.util.MyLog;

public class IntentReceiverForShareFromChromeCustomTabs extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getDataString();
        MyLog.e("url[" + url + "], intent[" + intent.toString() + "]");

        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A receiver's context is not an activity, so starting an activity from it needs a new
            // task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
