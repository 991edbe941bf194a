/*
 * Shares a direct message as plain text through an ACTION_SEND intent, with the given user's
 * screen name and display name on the first line and the message text below.
 */
package com.fennoria.pf_tw_message_timeline_fragment.usecase

import android.content.Intent
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import twitter4j.DirectMessage
import twitter4j.User

class ShareMessageUseCase(private val f: TimelineFragment) {
    fun shareMessage(dm: DirectMessage, user: User) {
        val title = user.screenName + "(" + user.name + ")"
        val text = title + "\n" + dm.text

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        f.startActivity(intent)
    }
}
