/*
 * Shares a tweet as plain text through the Android send chooser: author, text with expanded URLs,
 * source name and the tweet's URL.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.core.util.Twitter4AUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import twitter4a.Status;
import twitter4a.User;

public class ShareTweetUseCase {
    private final TimelineFragment timelineFragment;

    public ShareTweetUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    // ツイート共有
    public void share(Status status) {
        // A null status or a status without an author ends the call with no message to the user.
        if (status == null) {
            return;
        }

        User user = status.getUser();
        if (user == null) {
            // 不正データ
            return;
        }

        // The text is laid out as "alice(Alice)", newline, tweet text, blank line, source name
        // followed by から, newline, URL.
        String shareText = user.getScreenName() + "(" + user.getName() + ")";
        shareText += "\n";

        String statusText = Twitter4AUtil.getStatusTextWithExpandedURLs(status);
        shareText += statusText;
        shareText += "\n";
        shareText += "\n";
        shareText += TPUtil.getSourceName(status.getSource()) + "から";
        shareText += "\n";
        String shareUrl = Twitter4AUtil.makeStatusUrl(status, status.getUser());
        shareText += shareUrl;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        timelineFragment.startActivity(intent);
    }
}
