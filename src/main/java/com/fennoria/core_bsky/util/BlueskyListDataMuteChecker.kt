package com.fennoria.core_bsky.util

import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.status
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.MuteCheckResult
import com.fennoria.shared_api.ListDataMuteChecker
import jp.quasatro.util.MyLogger

class BlueskyListDataMuteChecker(
    private val logger: MyLogger,
    private val tabAccountIdWIN: AccountIdWIN,
) : ListDataMuteChecker() {

    private val bsMuteChecker by lazy {
        BsMuteChecker(logger)
    }

    /**
     * Post rows whose post the mute rules hit, judged against the tab's account. Other rows, and
     * rows whose post is not loaded, are never muted.
     */
    override fun isMuteLine(listData: ListData): Boolean {
        return when (listData) {
            is BsStatusListData -> {
                val status = listData.status ?: return false
                bsMuteChecker.isMutePost(status.post, tabAccountIdWIN.accountId) != MuteCheckResult.None
            }
            else -> false
        }
    }
}
