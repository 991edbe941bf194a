/*
 * Opens the compose screen to reply to everyone in a status, with the body prefilled with
 * mentions. A boost is answered on the boosted original, the tab's own account is left out of the
 * mentions, and the initial cursor range covers only the mentions added after the starting user.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.db_api.DBCache
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class MstReplyPresenter(private val fragment: TimelineFragment) {

    fun replyAll(status: Status?, account: Account?) {
        // 全員に返信

        status ?: return
        // Both are required; if either is null, it returns without opening anything.
        account ?: return

        // ターゲット取得
        val targetStatus = status.getBoostedStatusOrStatus()

        var initBody = ""

        // 自分向けの返信か判定する
        val selfMention = account.id == fragment.tabAccountIdWIN.accountId.value

        if (selfMention) {
            // 自分向けの返信の場合は本文に動的に付与しない

        } else {
            // 開始ユーザをつける
            initBody = "@${account.acct} "
        }
        // Example: starting account alice gives the body "@alice ", so the start is 7; with a
        // mention of bob, the body becomes "@alice @bob " and the end is 12, selecting just the
        // added mentions.
        val beforeMentionLength = initBody.length

        // メンションつける
        targetStatus.mentions.forEach {
            val shortId = it.acct
            if (shortId != account.acct) {
                // 開始ユーザと重複しないようにスキップする
                if (it.id != fragment.tabAccountIdWIN.accountId.value) {
                    // 自分は除外
                    initBody += "@${shortId} "
                }
            }
        }
        val afterMentionLength = initBody.length

        // ステータスキャッシュ
        DBCache.sMstStatusCache.f(targetStatus.id, targetStatus)

        // 投稿画面の起動、ステータスをつける
        val intent = fragment.activityProvider.createTootComposeActivityIntent(fragment.activity, fragment.tabAccountIdWIN)
        intent.putExtra("IN_REPLY_TO_STATUS_ID", targetStatus.id)
        // Passes the target's visibility value along with the reply target.
        intent.putExtra("VISIBILITY", targetStatus.visibilityValue)
        intent.putExtra("BODY", initBody)
        intent.putExtra("INIT_CURSOR_START", beforeMentionLength)
        intent.putExtra("INIT_CURSOR_END", afterMentionLength)
        fragment.tweetReplyLauncher.a(intent)
        fragment.doCancelTask()
    }
}
