/*
 * Opens the conversation screen for a tweet. It first caches the Status in DBCache under its id,
 * because the intent carries only that id as a decimal string.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Intent;

import com.fennoria.core.bridge.CoreBridge;
import com.fennoria.db_api.DBCache;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import jp.quasatro.util.MyLog;

import twitter4j.Status;

public final class ShowConversationUseCase {
    public final TimelineFragment f;

    public ShowConversationUseCase(TimelineFragment f) {
        this.f = f;
    }

    public final void showConversation(Status status) {
        // 会話の表示
        MyLog.dd("[" + (status == null ? null : status.getId()) + "]");
        if (status != null) {
            // キャッシュに保持
            DBCache.sStatusCache.put(status.getId(), status);

            long statusId = status.getId();
            // The screen opens under the pane's account; a null status only logs and opens
            // nothing.
            Intent intent = CoreBridge.createFennoRiaIntent(f.getActivity(), FennoRiaType.CONVERSATION, f.getPaneInfo().getAccountId());
            intent.putExtra("TARGET_DATA", String.valueOf(statusId));
            f.startActivityForResult(intent, 103);
        }
    }
}
