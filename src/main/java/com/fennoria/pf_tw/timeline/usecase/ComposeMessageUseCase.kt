/*
 * Opens the message compose screen for a screen name and recipient id. When the name is the tab
 * account's own, it opens at once. Otherwise a coroutine on f.coroutineTarget awaits a
 * relationship check: if the relationship allows the source to send direct messages the screen
 * opens, if not a short refusal toast appears, and a null result shows a generic failure toast.
 * Unless the result was null, the unread count update event then fires.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.widget.Toast
import com.fennoria.domain.ScreenName
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.shared_core.util.safeGetContext

class ComposeMessageUseCase(private val f: PagerFragmentImpl) {

    private fun startMessageComposeActivity(screenName: ScreenName, recipientId: Long) {
        // The intent carries the tab account id and the raw screen name; the final argument is
        // passed as -1.
        val intent = f.activityProvider.createMessageComposeActivityIntent(
            f.activity,
            f.tabAccountId,
            screenName.rawValue,
            recipientId,
            -1
        )
        f.startActivity(intent)
        f.doCancelTask()
    }

    fun sendMessage(screenName: ScreenName, recipientId: Long) {
        val tabAccountScreenNameWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        // The sendable check returns null for the tab account's own name, which would show the
        // failure toast, so that case skips the check entirely.
        if (screenName == tabAccountScreenNameWIN?.screenName) {
            startMessageComposeActivity(screenName, recipientId)
            return
        }
        f.coroutineTarget.launch {
            val relationship =
                DirectMessageSendableCheckUseCase(f, screenName).checkAsync()
            // The check suspends, so the context is fetched afterwards; if it is gone by then, no
            // toast, screen or event follows.
            val context = f.safeGetContext() ?: return@launch
            try {
                if (relationship != null) {
                    val canSourceDm = relationship.canSourceDm()
                    f.logger.dd("canSourceDm[$canSourceDm]")
                    if (canSourceDm) {
                        startMessageComposeActivity(screenName, recipientId)
                    } else {
                        Toast.makeText(context, R.string.cannot_send_dm, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT)
                        .show()
                    // Leaving here keeps the unread count event from firing when no relationship
                    // was obtained.
                    return@launch
                }
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: NullPointerException) {
                f.logger.e(e)
            }
        }
    }
}
