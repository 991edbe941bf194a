/*
 * Builds a multi-line text from a status and hands it to a text selection screen started from the
 * activity. The text holds the author header, the date, the text, the source name and the link.
 * The provider that creates the screen's intent is reached through the fragment held by the
 * SelectCopyContentUseCase.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import androidx.fragment.app.FragmentActivity
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import twitter4j.Status
import twitter4j.User

internal class ShareStatusAsText(private val user: User?,
                                 private val activity: FragmentActivity,
                                 private val status: Status,
                                 private val useCase: SelectCopyContentUseCase
) : Function0<Unit> {
    override fun invoke() {
        // For "Ann"/"ann" the result is "Ann @ann\n<date>\n<text>\n\n<source>\n<url>", with a
        // blank line between the text and the source.
        var sendText = ""
        // name @screenName
        if (user != null) {
            // With a null user this header line is left out, so the text starts with the date.
            sendText += user.name + " @" + user.screenName + "\n"
        }
        // createdAt
        val createdAt = status.createdAt
        // The date text is built with the activity as context and is followed by a newline.
        sendText += TPDateTimeUtil.formatDateTextOrElapsedTime(activity, createdAt) + "\n"
        // text
        sendText += Twitter4JUtil.getStatusTextWithExpandedURLs(status) + "\n"
        // source
        sendText += "\n" + Twitter4JUtil.getSourceName(status.source) + "\n"
        // URL
        sendText += TwitterUrlUtil.makeStatusUrl(status, status.user) ?: ""

        // The header uses the constructor's user, while the link above uses status.user; if
        // makeStatusUrl returns null, the text ends with the source line.
        val intent = useCase.f.activityProvider.createTextSelectorActivityIntent(activity, sendText)
        activity.startActivity(intent)
    }

}
