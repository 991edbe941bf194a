/*
 * Starts one reply to several selected tweets. The chosen ids are matched against the fragment's
 * loaded list, and the authors' screen names are collected into an initial message body. The
 * compose screen is then opened with the id list, and selection mode is ended afterwards.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Intent;

import com.fennoria.core.bridge.CoreActivityProvider;
import com.fennoria.db_api.DBCache;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.StatusListData;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.util.MyLog;

import twitter4j.Status;
import twitter4j.User;

public final class MultiReplyUseCase {
    public final TimelineFragment f;

    public MultiReplyUseCase(TimelineFragment timelineFragment) {
        this.f = timelineFragment;
    }

    public final void doMultiReply(long[] ids) {
        // The set gives fast membership checks while scanning the whole list. Duplicate ids
        // collapse here, but the original array, duplicates included, is still passed to the
        // composer.
        HashSet<Long> hsIds = new HashSet<Long>();
        for (long id : ids) {
            hsIds.add(id);
        }

        androidx.fragment.app.FragmentActivity activity = f.getActivity();

        ArrayList<String> listUserName = new ArrayList<String>();
        for (ListData data : f.getMStatusList()) {
            Status status;
            // Only loaded status items whose id was selected are used. Each is cached under its
            // own id, which for a retweet is the retweet's id rather than the original's.
            if (hsIds.contains(data.getId()) && data.type == ListData.Type.STATUS &&
                    (status = data.castAs(StatusListData.class).getStatus()) != null) {
                // 返信対象を絞り込む
                // RTならRT元ユーザを対象とする
                Status targetStatus = status;
                if (status.isRetweet()) {
                    targetStatus = status.getRetweetedStatus();
                }
                User user = targetStatus.getUser();
                if (user != null) {
                    String screenName = user.getScreenName();
                    // The list keeps first-seen order and drops repeats, so two tweets by the same
                    // user yield one mention.
                    if (!listUserName.contains(screenName))
                        listUserName.add(screenName);
                }

                // とりあえず status をキャッシュしてしまおう
                DBCache.sStatusCache.put(status.getId(), status);
            }
        }

        // メッセージ初期値用文字列の作成
        String buf = "";
        for (String name : listUserName) {
            MyLog.d(" selected screenName[@" + name + "]");
            // Example: names a and b produce "@a @b ", with a trailing space after the last
            // mention.
            buf += "@" + name + " ";
        }

        Intent intent = CoreActivityProvider.INSTANCE.createTweetComposeActivityIntent(activity, f.getPaneInfo().getAccountId());
        intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", ids);
        intent.putExtra("BODY", buf);
        f.startActivityForResult(intent, 101);

        // 選択モード終了
        f.doCancelTask();
    }
}
