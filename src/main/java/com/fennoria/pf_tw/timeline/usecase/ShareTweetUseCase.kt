/*
 * Builds a plain-text share message from a tweet and sends it out through an ACTION_SEND intent
 * started by the given timeline fragment. The message holds the author line, the tweet text with
 * URLs expanded, the source name and the tweet's URL.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.content.Intent
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getStatusUrl
import jp.quasatro.util.MyLog
import twitter4j.Status

class ShareTweetUseCase(private val timelineFragment: LegacyTimelineFragment) {

    /**
     * A null status, or a status without a user, returns without starting any intent.
     */
    fun share(status: Status?) {
        if (status == null) {
            return
        }

        // Status から本文を取り出す
        val shareText: String
        run {
            // body prefix
            val user = status.user ?: return
            // For example, screenName "abc" and name "Ann" give "@abc(Ann)", and a newline follows
            // it in the message.
            shareText = "@" + user.screenName + "(" + user.name + ")"
            MyLog.dd("共有 [$shareText]")
            val content = StringBuilder(shareText + "\n")

            // メイン本文
            content.append(Twitter4JUtil.getStatusTextWithExpandedURLs(status))

            // by xxx から
            content.append("\n\n")
                .append(Twitter4JUtil.getSourceName(status.source))
                .append("から")

            // permalinkURL
            content.append("\n").append(status.getStatusUrl())

            // Intent
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, content.toString())
            // The intent is launched as is, with no chooser built around it.
            timelineFragment.startActivity(intent)
        }
    }
}
