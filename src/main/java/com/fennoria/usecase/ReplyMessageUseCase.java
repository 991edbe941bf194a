/*
 * Opens the direct message composer as a reply inside a DM thread timeline. The no-argument form
 * finds the thread entry, takes its latest message and the other participant, and passes both to
 * the two-argument form. That form caches the message in AppCache.sDMCache, starts the composer
 * with request code 101 and calls doCancelTask.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.compose.MessageComposeActivity;
import com.fennoria.core.AppCache;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.ThreadData;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.Logger;

import twitter4a.DirectMessage;
import twitter4a.User;

public class ReplyMessageUseCase {
    private final TimelineFragment timelineFragment;

    public ReplyMessageUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }


    public void replyMessage() {
        // With fewer than two list items nothing happens.
        if (timelineFragment.mStatusList.size() > 1) {
            final ListData listDataDM;
            // When new messages are shown at the bottom, the entry at size - 2 is used (index 3 of
            // 5 items); otherwise index 0 is used.
            if (TPConfig.showNewMessageFromBottom) {	// 新規メッセージを下に表示する場合
                listDataDM = timelineFragment.mStatusList.get(timelineFragment.mStatusList.size() - 2);	// 最後から2番目のアイテムを取得する
            } else {
                listDataDM = timelineFragment.mStatusList.get(0);
            }

            // An entry of any other type, or a thread whose message cannot be loaded, only logs a
            // warning.
            if (listDataDM.type != ListData.Type.DM_THREAD_DATA) {
                Logger.warn("replyMessage: data is invalid type[" + listDataDM.type + "]");
            } else {
                final ThreadData dmThreadData = (ThreadData) listDataDM;
                final DirectMessage lastMessageOfThread
                        = dmThreadData.getDM(timelineFragment.getActivity());
                if (lastMessageOfThread == null) {
                    Logger.warn("replyMessage: cannot get dm");
                } else {
                    // DMの相手ユーザーにリプライする
                    final User replyToUser = timelineFragment.getTabAccountUserId()
                            == lastMessageOfThread.getSenderId() ? lastMessageOfThread.getRecipient() : lastMessageOfThread.getSender();
                    replyMessage(lastMessageOfThread, replyToUser);
                }
            }
        }
    }

    public void replyMessage(DirectMessage dm, User replyToUser) {
        AppCache.sDMCache.put(dm.getId(), dm);
        final Intent intent = MessageComposeActivity.createIntent(
                this.timelineFragment.getActivity(),
                timelineFragment.getPaneAccountId(),
                replyToUser.getScreenName(),
                replyToUser.getId(),
                dm.getId());
        timelineFragment.startActivityForResult(intent, 101);

        timelineFragment.doCancelTask();
    }
}
