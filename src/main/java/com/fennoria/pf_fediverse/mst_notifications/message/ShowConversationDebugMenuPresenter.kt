/*
 * Shows a debug dialog for one conversation. Its single menu item dumps that conversation's JSON,
 * looked up by id, through ConversationJsonDumpForDebugUseCase for the fragment's tab account.
 */
package com.fennoria.pf_fediverse.mst_notifications.message

import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_core.PagerFragmentImpl

import mastodon4j.api.entity.Conversation

class ShowConversationDebugMenuPresenter(private val f: PagerFragmentImpl) {
    fun showDebugMenu(conversation: Conversation) {
        // Nothing is shown if the fragment has no activity.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Debug")

        // JSONダンプ（DBから取得）
        builder.addMenu("JSONダンプ(DB)") {
            ConversationJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(conversation.id)
        }

        builder.setPositiveButton(R.string.common_ok)
        builder.create().show()
    }
}
