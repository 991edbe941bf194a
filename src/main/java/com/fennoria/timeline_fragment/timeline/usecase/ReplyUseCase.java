/*
 * Starts the tweet composer as a reply. replyAll addresses the author and every other mentioned
 * user, and its no-argument form takes the list item under the cursor. replyToRetweetUser
 * addresses only the author of the status it is given. Each path caches the status in DBCache,
 * starts the composer with request code 101 and cancels the fragment's running task.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Intent;
import android.text.TextUtils;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.bridge.CoreActivityProvider;
import com.fennoria.db_api.DBCache;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.domain.AccountId;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.util.FragmentUtil;

import jp.quasatro.util.MyLog;

import twitter4j.Status;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public final class ReplyUseCase {
    public final TimelineFragment f;

    public ReplyUseCase(TimelineFragment f) {
        this.f = f;
    }

    // リプライ(全員)
    public final void replyAll() {
        MyLog.dd("返信");
        ListData actionTarget = f.getCurrentPositionListItem();
        Status actionTargetStatus = FragmentUtil.INSTANCE.getActualStatusFromListData(actionTarget);
        if (actionTargetStatus != null) {
            replyAll(actionTargetStatus, actionTargetStatus.getUser());
        }
    }

    public final void replyAll(Status status, User user) {
        if (status == null || user == null) return;

        Status selectedStatus;
        if (status.isRetweet()) {
            // RTならRT先ステータスに対する返信にする
            selectedStatus = status.getRetweetedStatus();
        } else {
            selectedStatus = status;
        }

        // 自分自身は宛先に含めない
        AccountId pagerTabAccountId = f.getTabAccountUserId();
        String bodyString = "";
        // The author is left out when it is the tab's own account, so replying to one's own tweet
        // does not address oneself.
        if (user.getId() != pagerTabAccountId.getValue()) {
            bodyString += "@" + user.getScreenName() + " ";
        }
        // カーソル開始位置(先頭の宛先の後ろ)
        int cursorStartPos = bodyString.length();

        // 宛先
        for (UserMentionEntity entity : status.getUserMentionEntities()) {
            String screenName = entity.getScreenName();
            if (!TextUtils.equals(screenName, user.getScreenName())) {

                // アクティブユーザーに対するメンション以外なら、宛先に追加
                if (entity.getId() != pagerTabAccountId.getValue()) {
                    bodyString += "@" + screenName + " ";
                }
            }
        }

        // リプライ用ステータスはキャッシュに保持する
        DBCache.sStatusCache.put(selectedStatus.getId(), selectedStatus);

        TimelineFragment fragment = f;

        // リプライ(全員)
        Intent intent = CoreActivityProvider.INSTANCE.createTweetComposeActivityIntent(fragment.getActivity(), fragment.getPaneInfo().getAccountId());

        // In user-list panes that show profiles instead of latest tweets, the body still addresses
        // users but the composer gets no status to reply to.
        if (f.getPaneType().isUserListTypeWithLatestTweet() && TPConfig.showProfileOnUserListTimeline) {
            // リプライ先ツイートを付けない
            MyLog.dd("「フォロー一覧」などのユーザー一覧表示で(最新ツイート表示ではなく)プロフィール表示の場合は返信ツイートを付けない");
        } else {
            intent.putExtra("IN_REPLY_TO_STATUS_ID", selectedStatus.getId());

            if (selectedStatus.getUser() == null) {
                // ステータスのユーザーが無い場合はリプライ先ユーザーIDを指定する
                DBCache.sUserCacheByUserId.put(user.getId(), user);
                intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
            }
        }
        intent.putExtra("BODY", bodyString);

        // キャレット(カーソル位置)
        intent.putExtra("INIT_CURSOR_START", cursorStartPos);
        intent.putExtra("INIT_CURSOR_END", bodyString.length());

        fragment.startActivityForResult(intent, 101);

        fragment.doCancelTask();
    }

    // ステータスのユーザーに対するリプライ
    public final void replyToRetweetUser(Status status) {
        if (status == null) return;

        User user = status.getUser();
        // The status is not unwrapped here, so for a retweet the reply is addressed to the user
        // who retweeted it; no cursor extras are set.
        if (user == null) return;

        String bodyString = "@" + user.getScreenName() + " ";

        // リプライ先ステータスをキャッシュに保持する
        DBCache.sStatusCache.put(status.getId(), status);

        TimelineFragment fragment = f;
        Intent intent = CoreActivityProvider.INSTANCE.createTweetComposeActivityIntent(fragment.getActivity(), fragment.getPaneInfo().getAccountId());
        intent.putExtra("IN_REPLY_TO_STATUS_ID", status.getId());
        intent.putExtra("BODY", bodyString);
        fragment.startActivityForResult(intent, 101);
        fragment.doCancelTask();
    }
}
