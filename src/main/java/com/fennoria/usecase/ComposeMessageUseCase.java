/*
 * Starts direct-message composition from a timeline fragment. Unless the recipient is the tab's
 * own account, it first checks whether that recipient can receive a message.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.compose.MessageComposeActivity;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.DirectMessageSendableCheckTask;

public class ComposeMessageUseCase {
    private final TimelineFragment timelineFragment;
    public ComposeMessageUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * screenName must not be null, since equals is called on it. For any other user, the composer
     * opens only from the Runnable handed to DirectMessageSendableCheckTask.
     */
    public void sendMessage(final String screenName, final long recipientId) {
        if (screenName.equals(timelineFragment.getTabAccountScreenName())) {
            // タブアカウントは無条件で可能
            startMessageComposeActivity(screenName, recipientId);
        } else {
            // 他ユーザーの場合はダイレクトメッセージを送れるかを確認する
            new DirectMessageSendableCheckTask(timelineFragment, screenName, new Runnable() {
                @Override
                public void run() {
                    startMessageComposeActivity(screenName, recipientId);
                }
            }).parallelExecute();
        }
    }

    /**
     * Opens MessageComposeActivity for the pane's account with request code 110, then cancels the
     * fragment's current task.
     */
    public void startMessageComposeActivity(String screenName, long recipientId) {
        Intent intent = MessageComposeActivity.createIntent(timelineFragment.getActivity(), timelineFragment.getPaneAccountId(), screenName, recipientId, -1);
        timelineFragment.startActivityForResult(intent, 110);

        timelineFragment.doCancelTask();
    }
}
