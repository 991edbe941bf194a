/*
 * Opens the web URL of a status, built from the status and its author, in an external browser
 * through the fragment's FennoRia activity.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.shared_core.util.Twitter4JUtil;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import twitter4j.Status;

public final class BrowserUseCase {
    public final TimelineFragment f;

    public BrowserUseCase(TimelineFragment f) {
        this.f = f;
    }

    /**
     * Each null stops quietly: no status, no URL, or no FennoRia activity means no browser opens.
     */
    public final void openStatusByBrowser(Status status) {
        if (status != null) {
            // The URL is made from the status together with its own user, the author.
            String url = Twitter4JUtil.makeStatusUrl(status, status.getUser());
            if (url != null) {
                FennoRiaInterface tp = f.getFennoRiaActivity();
                if (tp != null) {
                    tp.openExternalBrowser(url);
                }
            }
        }
    }
}
