/*
 * Opens the tweet composer for the timeline pane's account in three forms: empty, prefilled with a
 * body, or as a mention started for a result.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.compose.TweetComposeActivity;
import com.fennoria.ui.fragments.TimelineFragment;

public class ComposeTweetUseCase {
    private final TimelineFragment timelineFragment;

    public ComposeTweetUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void composeTweet() {
        Intent intent = TweetComposeActivity.createIntent(timelineFragment.getActivity(), timelineFragment.mPaneInfo.getAccountId());
        timelineFragment.startActivity(intent);
    }

    /**
     * Same as the empty form, but also passes the body and sets both cursor extras to 0.
     */
    public void composeTweet(String body) {
        Intent intent = TweetComposeActivity.createIntent(timelineFragment.getActivity(), timelineFragment.mPaneInfo.getAccountId());
        intent.putExtra("BODY", body);
        intent.putExtra("INIT_CURSOR_START", 0);
        intent.putExtra("INIT_CURSOR_END", 0);
        timelineFragment.startActivity(intent);
    }

    public void sendTweet(String screenName) {
        Intent intent = TweetComposeActivity.createIntent(timelineFragment.getActivity(), timelineFragment.mPaneInfo.getAccountId());
        intent.putExtra("BODY", "@" + screenName + " ");
        timelineFragment.startActivityForResult(intent, 101);

        timelineFragment.doCancelTask();
    }
}
