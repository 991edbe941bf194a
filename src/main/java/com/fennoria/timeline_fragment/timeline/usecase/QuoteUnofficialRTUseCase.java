/*
 * Opens the tweet composer to quote a tweet, either as a quote tweet that attaches the tweet URL
 * or as an unofficial retweet that copies the text into the body. The no-argument
 * quoteTweetOrUnofficialRetweet takes the list item under the cursor, and the two-argument
 * overload picks the path from TPConfig.quoteTweetType. Both paths unwrap retweets and put the
 * target status into DBCache.sStatusCache. They start the composer with request code 101 and then
 * call doCancelTask on the fragment.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Intent;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.bridge.CoreActivityProvider;
import com.fennoria.shared_core.util.Twitter4JUtil;
import com.fennoria.db_api.DBCache;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.util.FragmentUtil;

import jp.quasatro.util.MyLog;

import twitter4j.Status;
import twitter4j.User;

public final class QuoteUnofficialRTUseCase {
    public final TimelineFragment f;

    public QuoteUnofficialRTUseCase(TimelineFragment f) {
        this.f = f;
    }

    private String getUnofficialRetweetBodyText(Status item, User user) {
        return " RT @" + user.getScreenName() + ": " + Twitter4JUtil.INSTANCE.getStatusTextWithExpandedURLs(item);
    }

    // 引用ツイート
    public final void quoteTweet(Status status, User user) {
        final Status selectedItem;
        if (status.isRetweet()) {
            selectedItem = status.getRetweetedStatus();
        } else {
            selectedItem = status;
        }

        // A null user ends the call before any cache write or intent is made.
        if (user == null) return;

        // リプライ先ステータスをキャッシュに保持する
        DBCache.sStatusCache.put(selectedItem.getId(), selectedItem);

        // 引用ツイート
        TimelineFragment fragment = f;
        Intent intent = CoreActivityProvider.INSTANCE.createTweetComposeActivityIntent(fragment.getActivity(), fragment.getPaneInfo().getAccountId());

        // When the status carries its own author, the composer gets the status id as a one-element
        // array. Otherwise only the user id is passed, and the user is put in the user cache keyed
        // by that id.
        if (selectedItem.getUser() != null) {
            intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", new long[]{selectedItem.getId()});
        } else {
            DBCache.sUserCacheByUserId.put(user.getId(), user);
            intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
        }
        // The tweet URL goes in as an attachment while the body starts empty, so the quoted tweet
        // is not part of the typed text.
        intent.putExtra("ATTACHMENT_URL", Twitter4JUtil.makeStatusUrl(selectedItem, user));
        intent.putExtra("BODY", "");

        // キャレットは先頭に配置する
        intent.putExtra("INIT_CURSOR_START", 0);
        intent.putExtra("INIT_CURSOR_END", 0);
        // Request code 101 is shared with ReplyUseCase; the fragment's current task is cancelled
        // after the composer is launched.
        fragment.startActivityForResult(intent, 101);
        fragment.doCancelTask();
    }

    // 引用リツイート - Quote Tweet or Unofficial Retweet
    public final void quoteTweetOrUnofficialRetweet() {
        MyLog.dd("引用ツイート");
        ListData actionTarget = f.getCurrentPositionListItem();
        // The list item is resolved to its actual status; when there is none, nothing happens.
        Status actionTargetStatus = FragmentUtil.INSTANCE.getActualStatusFromListData(actionTarget);
        if (actionTargetStatus != null) {
            User user = actionTargetStatus.getUser();
            QuoteUnofficialRTUseCase quoteUnofficialRTUseCase = new QuoteUnofficialRTUseCase(f);
            quoteUnofficialRTUseCase.quoteTweetOrUnofficialRetweet(actionTargetStatus, user);
        }
    }

    // 引用ツイート - Quote Tweet or Unofficial Retweet
    public final void quoteTweetOrUnofficialRetweet(final Status status, final User user) {
        if (user != null) {
            // Any value other than exactly "QuoteTweet", including null, leads to the unofficial
            // retweet path.
            if ("QuoteTweet".equals(TPConfig.quoteTweetType)) {
                // 「引用ツイート」選択時のみ引用ツイート実行
                quoteTweet(status, user);
            } else {
                // 非公式RT
                unofficialRetweet(status, user);
            }
        }
    }

    public final void unofficialRetweet(Status status, User user) {
        final Status selectedStatus;
        if (status.isRetweet()) {
            selectedStatus = status.getRetweetedStatus();
        } else {
            selectedStatus = status;
        }

        if (user == null) return;

        // 非公式RT
        String bodyString = getUnofficialRetweetBodyText(selectedStatus, user);

        // リプライ先ステータスをキャッシュに保持する
        DBCache.sStatusCache.put(selectedStatus.getId(), selectedStatus);

        TimelineFragment fragment = f;
        Intent intent = CoreActivityProvider.INSTANCE.createTweetComposeActivityIntent(fragment.getActivity(), fragment.getPaneInfo().getAccountId());
        // Unlike quoteTweet, the unofficial retweet is sent as a reply to the status, and the user
        // id is added only when the status has no author.
        intent.putExtra("IN_REPLY_TO_STATUS_ID", selectedStatus.getId());

        if (selectedStatus.getUser() == null) {
            DBCache.sUserCacheByUserId.put(user.getId(), user);
            intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
        }
        intent.putExtra("BODY", bodyString);

        // キャレットは先頭に配置する
        intent.putExtra("INIT_CURSOR_START", 0);
        // A caret at 0 places the cursor before " RT @...", so the user's comment goes in front
        // and the leading space separates it from the copied text.
        intent.putExtra("INIT_CURSOR_END", 0);
        fragment.startActivityForResult(intent, 101);
        fragment.doCancelTask();
    }
}
