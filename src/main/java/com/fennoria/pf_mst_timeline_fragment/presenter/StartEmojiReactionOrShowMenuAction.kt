/*
 * Bridges a plain menu callback to a suspend call on a fresh emoji reaction presenter, passing the
 * status, the reaction flag and data's id.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Status

internal class StartEmojiReactionOrShowMenuAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
    private val canEmojiReaction: Boolean,
    private val data: Status,
) : () -> Unit {
    override fun invoke() {
        // runBlocking keeps the calling thread waiting until the suspend call returns, because the
        // callback type cannot suspend.
        runBlocking {
            ShowMstEmojiReactionMenuPresenter(presenter.fragment)
                .startEmojiReactionOrShowMenu(status, canEmojiReaction, data.id)
        }
    }
}
