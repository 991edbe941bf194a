/*
 * Checks whether a status can be quote-tooted, then opens the compose screen quoting it. The check
 * reads the current tab account's instance info from file, so it repeats that load on each call.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.db_api.DBCache
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.shared_core.MstInstanceCompatChecker
import com.fennoria.shared_core.loadMstInstanceInfoFromFile
import com.fennoria.shared_core.util.boostable
import mastodon4j.api.entity.Status

class MstQuoteTootPresenter(
    private val fragment: MstTimelineFragment
) {
    private val logger = fragment.logger

    fun isQuoteTootAvailable(status: Status): Boolean {
        // Uses the instance of the main activity's current tab account, not the fragment's own
        // tabAccountIdWIN that startQuoteToot uses.
        val sa = loadMstInstanceInfoFromFile(fragment.mainActivityViewModel.currentTabAccountIdWIN.instanceName, logger)
        return MstInstanceCompatChecker(logger, sa).quoteTootSupported
                && status.visibility.boostable
    }

    fun startQuoteToot(status: Status) {
        // ターゲット取得
        val targetStatus = status.getBoostedStatusOrStatus()

        // ステータスキャッシュ
        DBCache.sMstStatusCache.f(targetStatus.id, targetStatus)

        // 投稿画面の起動、ステータスをつける
        val intent = fragment.activityProvider.createTootComposeActivityIntent(fragment.activity, fragment.tabAccountIdWIN)
        intent.putExtra("IN_REPLY_TO_STATUS_ID", targetStatus.id)
        // For a boost, the boosted original's id goes into both the reply and quote extras, with
        // an empty body and the cursor at 0.
        intent.putExtra("QUOTE_ID", targetStatus.id)
        intent.putExtra("BODY", "")
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)
        fragment.tweetReplyLauncher.a(intent)
        fragment.doCancelTask()
    }
}
