/*
 * Opens the conversation screen for a tweet under request code 103.
 */
package com.fennoria.usecase;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.log.AppLog;

import twitter4a.Status;

public class ShowConversationUseCase {
    private final TimelineFragment timelineFragment;

    public ShowConversationUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void showConversation(Status status) {
        AppLog.debug("[" + status.getId() + "]");

        int requestCode = 103;
        // The status is cached by its id before the launch, because the screen receives only the
        // id, as a string in TARGET_DATA.
        AppCache.sStatusCache.put(status.getId(), status);

        FragmentActivity activity = timelineFragment.getActivity();
        Intent intent = FennoRia.createIntent(activity, 8, timelineFragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", String.valueOf(status.getId()));

        timelineFragment.startActivityForResult(intent, requestCode);
    }
}
