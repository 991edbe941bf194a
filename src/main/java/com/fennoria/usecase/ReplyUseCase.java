/*
 * Opens the tweet composer with a prefilled reply. replyAll without arguments takes the status at
 * the fragment's current list position and its author. replyAll with arguments addresses that user
 * plus everyone mentioned, while replyToRetweetUser addresses only the author of the exact status
 * given. Both cache the target status in AppCache.sStatusCache, start the composer with request
 * code 101 and call doCancelTask. replyAll does nothing for a null user.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.PaneInfo;
import com.fennoria.compose.TweetComposeActivity;
import com.fennoria.core.AppCache;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.Logger;

import twitter4a.Status;
import twitter4a.User;
import twitter4a.UserMentionEntity;

public class ReplyUseCase {
    private final TimelineFragment timelineFragment;

    public ReplyUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void replyAll() {
        Logger.debug("返信");
        Status status = FragmentUtil.getActualStatusFromListData(timelineFragment.getCurrentPositionListItem(), timelineFragment.getActivity());
        if (status != null) {
            User user = status.getUser();
            replyAll(status, user);
        }
    }

    public void replyAll(Status statusParam, User user) {
        Status status = statusParam;
        if (status.isRetweet()) {
            status = status.getRetweetedStatus();
        }

        if (user != null) {
            final String mentionTemplate = "@";
            final String screenName = user.getScreenName();
            final StringBuilder sb = new StringBuilder();
            sb.append(mentionTemplate);
            sb.append(screenName);
            sb.append(" ");
            // The cursor start sits just after the first mention, e.g. "@abc " gives 5. The end is
            // taken after the loop, so any extra mentions start out selected; with none, start
            // equals end.
            int cursorStart = sb.length();

            // Reply to all
            final long myUserId = this.timelineFragment.getTabAccountUserId();
            // Mentions come from the status as passed, before retweet unwrapping. The addressed
            // user's screen name (an exact, case-sensitive match) and the tab account's own ID are
            // skipped, but other repeated mentions are not removed.
            for (UserMentionEntity mention : statusParam.getUserMentionEntities()) {
                String s = mention.getScreenName();
                if (s.equals(screenName)) {
                    // skip
                } else {
                    if (mention.getId() == myUserId) {
                        // 自分は含めない
                    } else {
                        sb.append(mentionTemplate);
                        sb.append(s);
                        sb.append(" ");
                    }
                }
            }

            AppCache.sStatusCache.put(status.getId(), status);
            final Intent intent = TweetComposeActivity.createIntent(this.timelineFragment.getActivity(), timelineFragment.mPaneInfo.getAccountId());
            // In a user-list pane that shows profiles, the reply keeps the prefilled mentions but
            // carries no in-reply-to IDs.
            if (PaneInfo.isUserListTypeWithLatestTweet(timelineFragment.getPaneType())
                    && TPConfig.showProfileOnUserListTimeline) {
                // 「フォロー一覧」などのユーザー一覧表示で(最新ツイート表示ではなく)プロフィール表示の場合は返信ツイートを付けない
                Logger.debug("「フォロー一覧」などのユーザー一覧表示で(最新ツイート表示ではなく)プロフィール表示の場合は返信ツイートを付けない");
            } else {
                intent.putExtra("IN_REPLY_TO_STATUS_ID", status.getId());
                // The user is cached and its ID sent only when the status itself has no author.
                if (status.getUser() == null) {
                    AppCache.sUserCacheByUserId.put(user.getId(), user);
                    intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
                }
            }
            intent.putExtra("BODY", sb.toString());
            intent.putExtra("INIT_CURSOR_START", cursorStart);
            intent.putExtra("INIT_CURSOR_END", sb.length());
            timelineFragment.startActivityForResult(intent, 101);

            timelineFragment.doCancelTask();
        }
    }

    /**
     * No retweet unwrapping happens here, so the reply targets getUser() of the given status. No
     * cursor extras are set.
     */
    public void replyToRetweetUser(Status status) {
        if (status != null) {
            User user = status.getUser();
            if (user != null) {
                AppCache.sStatusCache.put(status.getId(), status);
                final Intent intent = TweetComposeActivity.createIntent(this.timelineFragment.getActivity(), timelineFragment.mPaneInfo.getAccountId());
                intent.putExtra("IN_REPLY_TO_STATUS_ID", status.getId());
                intent.putExtra("BODY", "@" + user.getScreenName() + " ");
                this.timelineFragment.startActivityForResult(intent, 101);

                this.timelineFragment.doCancelTask();
            }
        }
    }

}
