/*
 * Opens the direct message compose screen for a recipient. Unless the recipient is the tab's own
 * account, it first runs a background friendship check, and that check opens the screen only if
 * messaging is allowed.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Intent;

import com.fennoria.core.bridge.CoreActivityProvider;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import org.jetbrains.annotations.NotNull;

public final class ComposeMessageUseCase {

    @NotNull public final TimelineFragment f;

    public ComposeMessageUseCase(@NotNull TimelineFragment f) {
        this.f = f;
    }

    public final void sendMessage(@NotNull String screenName, final long recipientId) {
        // This is an exact, case-sensitive String.equals match against the tab account's screen
        // name.
        if (screenName.equals(this.f.getTabAccountScreenName())) {
            // 自分自身
            startMessageComposeActivity(screenName, recipientId);
            return ;
        }

        DirectMessageSendableCheckTask task = new DirectMessageSendableCheckTask(this.f, screenName, new Runnable() {
            @Override
            public final void run() {
                startMessageComposeActivity(screenName, recipientId);
            }
        });
        // sendMessage returns at once, and the compose screen opens later from the task's
        // callback, if it opens at all.
        task.parallelExecute();   // Twitter#showFriendship()
    }

    private final void startMessageComposeActivity(@NotNull String screenName, long recipientId) {
        Intent intent = CoreActivityProvider.INSTANCE.createMessageComposeActivityIntent(
                this.f.getActivity(),
                this.f.getPaneAccountId(),
                screenName,
                recipientId,
                -1L);
        // The result comes back to the fragment under request code 110, and the fragment's task is
        // cancelled after the activity starts.
        this.f.startActivityForResult(intent, 110);

        this.f.doCancelTask();
    }
}
