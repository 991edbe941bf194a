/*
 * Builds a plain-text summary of a tweet and sends it to another app with an ACTION_SEND intent.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Intent;

import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.shared_core.util.Twitter4JUtil;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import jp.quasatro.util.MyLog;

import twitter4j.Status;
import twitter4j.User;

public final class ShareTweetUseCase {
    public final TimelineFragment f;

    public ShareTweetUseCase(TimelineFragment f) {
        this.f = f;
    }

    public final void share(Status status) {
        // ツイートの共有
        if (status != null) {
            User user = status.getUser();
            if (user != null) {
                // The text is "@screen(name)", a newline, the tweet text with expanded URLs, a
                // blank line, the source name followed by から, a newline, and the tweet URL. A null
                // status or a null author shares nothing.
                String shareStatusInfo = "@" + user.getScreenName() + "(" + user.getName() + ")";
                MyLog.dd("共有 [" + shareStatusInfo + "]");
                shareStatusInfo += "\n";
                shareStatusInfo += Twitter4JUtil.INSTANCE.getStatusTextWithExpandedURLs(status);
                shareStatusInfo += "\n\n" + TPCoreUtil.INSTANCE.getSourceName(status.getSource()) + "から\n";
                shareStatusInfo += Twitter4JUtil.makeStatusUrl(status, status.getUser());

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The text/plain type, together with EXTRA_TEXT, decides which receiving apps can
                // handle the intent.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareStatusInfo);

                f.startActivity(intent);
            }
        }
    }
}
