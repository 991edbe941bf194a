/*
 * Builds a reply-all draft for a status and opens the compose screen with it. Mentions are taken
 * from the unwrapped original status, while the author mention comes from the account argument.
 * The draft keeps the original's visibility. The cursor range selects only the extra mentions, so
 * typing replaces them.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_core.TimelineViewModel
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class MstReplyPresenter(
    private val viewModel: TimelineViewModel
) {

    fun replyAll(
        status: Status?,
        account: Account?
    ) {
        // A null status or account returns without doing anything.
        if (status == null) return
        if (account == null) return

        // 元status取得(boost含む)
        val boostedStatusOrStatus = status.getBoostedStatusOrStatus()
        val tabAccountId = viewModel.tabAccountIdWIN
        var replyText = ""
        var cursorStart: Int
        run {
            // 本文のメンション(to)を探す
            // 投稿者
            if (account.id != tabAccountId.accountId.rawValue) {
                replyText += "@" + account.acct + " "
            }

            // Example: with author alice and mentioned bob, replyText becomes "@alice @bob ".
            // cursorStart is 7 and the end is 12, so "@bob " is selected.
            cursorStart = replyText.length

            // 本文内メンション
            for (mention in boostedStatusOrStatus.mentions) {
                // 投稿者と自分以外のメンションをreplyTextに追加
                val acct = mention.acct
                // The author is compared by acct string, while the tab's own account is compared
                // by id.
                if (acct != account.acct && mention.id != tabAccountId.accountId.rawValue) {
                    replyText += "@" + acct + " "
                }
            }
        }

        // 返信先statusをキャッシュしておく
        FediverseDBCache.sMstStatusCache.put(boostedStatusOrStatus.id, boostedStatusOrStatus)


        // ツイート作成アクティビティ起動
        viewModel.pagerFragmentViewModel.withFragment { pf ->
            val intent = pf.activityProvider.createTootComposeActivityIntent(pf.activity, pf.tabAccountIdWIN)
            intent.putExtra("IN_REPLY_TO_STATUS_ID", boostedStatusOrStatus.id)
            // Copies the original status's visibility into the reply.
            intent.putExtra("VISIBILITY", boostedStatusOrStatus.visibilityValue)
            intent.putExtra("BODY", replyText)
            intent.putExtra("INIT_CURSOR_START", cursorStart)
            intent.putExtra("INIT_CURSOR_END", replyText.length)
            pf.tweetReplyLauncher.launch(intent)

            pf.doCancelTask()
        }
    }
}
