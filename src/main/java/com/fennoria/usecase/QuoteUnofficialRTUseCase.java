/*
 * Opens the tweet composer either for a quote tweet or for an old-style "RT @name:" unofficial
 * retweet, chosen by TPConfig.quoteTweetType. The no-argument entry reads the status at the
 * fragment's current list position and passes it with its author to the two-argument dispatcher.
 * Both paths first unwrap a retweet to its original status and put that status into
 * AppCache.sStatusCache. They then start the composer with request code 101 and call doCancelTask
 * on the fragment. A null user makes either path do nothing.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.compose.TweetComposeActivity;
import com.fennoria.core.AppCache;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.util.Twitter4AUtil;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.Logger;

import twitter4a.Status;
import twitter4a.User;

/**
 * 引用ツイートをするか、非公式RTをするかの判定ユースケース。
 */
public class QuoteUnofficialRTUseCase {
    private final TimelineFragment timelineFragment;

    public QuoteUnofficialRTUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    private String getUnofficialRetweetBodyText(Status status, User user) {
        StringBuilder sb = new StringBuilder();
        sb.append(" RT @").append(user.getScreenName()).append(": ");

        sb.append(Twitter4AUtil.getStatusTextWithExpandedURLs(status));	// 元ツイートの本文（短縮URLは展開済み）

        return sb.toString();
    }

    public void quoteTweet(Status status, User user) {
        if (status.isRetweet()) {
            status = status.getRetweetedStatus();
        }

        if (user != null) {
            AppCache.sStatusCache.put(status.getId(), status);
            final Intent intent = TweetComposeActivity.createIntent(this.timelineFragment.getActivity(), timelineFragment.mPaneInfo.getAccountId());
            // When the status carries its own author, its ID is sent as a one-element status ID
            // list. Otherwise the passed user is cached by ID, and only that user ID is sent.
            if (status.getUser() != null) {
                intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", new long[]{status.getId()});
            } else {
                AppCache.sUserCacheByUserId.put(user.getId(), user);
                intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
            }
            // The quoted tweet travels as a status URL attachment rather than in the body, so BODY
            // is empty and both cursor extras are 0.
            intent.putExtra("ATTACHMENT_URL", Twitter4AUtil.makeStatusUrl(status, user));
            intent.putExtra("BODY", "");
            intent.putExtra("INIT_CURSOR_START", 0);
            intent.putExtra("INIT_CURSOR_END", 0);
            timelineFragment.startActivityForResult(intent, 101);

            timelineFragment.doCancelTask();
        }
    }

    public void quoteTweetOrUnofficialRetweet() {
        Logger.debug("引用ツイート");
        Status currentTwitterStatus = FragmentUtil.getActualStatusFromListData(timelineFragment.getCurrentPositionListItem(), timelineFragment.getActivity());
        if (currentTwitterStatus != null) {
            User twitterUser = currentTwitterStatus.getUser();
            new QuoteUnofficialRTUseCase(timelineFragment).quoteTweetOrUnofficialRetweet(currentTwitterStatus, twitterUser);
        }
    }

    public void quoteTweetOrUnofficialRetweet(Status status, User user) {
        // Any quoteTweetType other than exactly "QuoteTweet" (case-sensitive) falls through to the
        // unofficial retweet.
        if (TPConfig.quoteTweetType.equals("QuoteTweet")) {
            // 引用ツイート
            quoteTweet(status, user);
        } else {
            // 非公式RT
            unofficialRetweet(status, user);
        }
    }

    public void unofficialRetweet(Status status, User user) {
        if (status.isRetweet()) {
            status = status.getRetweetedStatus();
        }

        if (user != null) {
            final String text = getUnofficialRetweetBodyText(status, user);

            AppCache.sStatusCache.put(status.getId(), status);
            final Intent intent = TweetComposeActivity.createIntent(this.timelineFragment.getActivity(), timelineFragment.mPaneInfo.getAccountId());
            // Unlike quoteTweet, the original status ID is always sent here as
            // IN_REPLY_TO_STATUS_ID. The user ID is added only when the status has no author.
            intent.putExtra("IN_REPLY_TO_STATUS_ID", status.getId());
            if (status.getUser() == null) {
                AppCache.sUserCacheByUserId.put(user.getId(), user);
                intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
            }
            intent.putExtra("BODY", text);
            intent.putExtra("INIT_CURSOR_START", 0);
            intent.putExtra("INIT_CURSOR_END", 0);
            timelineFragment.startActivityForResult(intent, 101);

            timelineFragment.doCancelTask();
        }
    }

}
