/*
 * Opens tweets and links in a browser. A static helper starts the in-app BrowserActivity. An
 * instance method builds a status URL and hands it to the external browser through the timeline
 * fragment's FennoRia activity.
 */
package com.fennoria.usecase;

import android.app.Activity;

import com.fennoria.FennoRia;
import com.fennoria.core.util.Twitter4AUtil;
import com.fennoria.ui.BrowserActivity;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.Logger;

import twitter4a.Status;

public class BrowserUseCase {

    private final TimelineFragment timelineFragment;
    public BrowserUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * Logs both URLs, then starts BrowserActivity with the intent built from url and browserUrl.
     */
    public static void openInternalBrowser(final Activity activity, String url, String browserUrl) {
        Logger.debug("openInternalBrowser: url[" + url + "], browserUrl[" + browserUrl + "]");
        activity.startActivity(BrowserActivity.createIntent(activity, url, browserUrl));
    }

    /**
     * Does nothing when no URL can be built or when getFennoRiaActivity returns null.
     */
    public void openStatusByBrowser(final Status status) {
        final String url = Twitter4AUtil.makeStatusUrl(status, status.getUser());

        // 開く
        if (url != null) {
            FennoRia tp = timelineFragment.getFennoRiaActivity();
            if (tp != null) {
                tp.openExternalBrowser(url);
            }
        }
    }
}
