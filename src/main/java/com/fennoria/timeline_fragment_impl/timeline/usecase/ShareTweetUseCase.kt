package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Intent
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.Status

class ShareTweetUseCase(private val f: TimelineFragment) {

    /**
     * Sends a status through the system share chooser with a header, the text, the source name and
     * a link, and does nothing if the status or its author is null.
     */
    fun share(status: Status?) {
        if (status == null) return
        val user = status.user ?: return

        // For screenName "ann" and name "Ann", the label is "@ann(Ann)"; it is logged and then
        // used as the first line.
        val label = "@" + user.screenName + "(" + user.name + ")"
        MyLog.dd("共有 [$label]")
        val sendText = StringBuilder()
        sendText.append(label)
        sendText.append("\n")
        sendText.append(Twitter4JUtil.getStatusTextWithExpandedURLs(status))
        sendText.append("\n\n")
        sendText.append(Twitter4JUtil.getSourceName(status.source))
        // A fixed suffix and a newline follow the source name, so the link always goes on its own
        // last line.
        sendText.append("から\n")
        sendText.append(TwitterUrlUtil.makeStatusUrl(status, status.user))

        // 共有インテントを投げる
        val intent = Intent(Intent.ACTION_SEND)
        // The plain text MIME type makes the system offer only the apps that accept text shares.
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, sendText.toString())
        // The activity is started through the fragment, so the fragment must be attached to an
        // activity when share is called.
        f.startActivity(intent)
    }
}
