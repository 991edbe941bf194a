/*
 * Decides whether a timeline row is hidden by muting, dispatching on the row's concrete type.
 * Misskey notes go to MkyMuteChecker and Mastodon statuses to MstMuteChecker. In each case,
 * renotes and boosts use a separate check from plain posts. Each check uses the tab's account id
 * and instance name, and any result other than MuteCheckResult.None counts as muted. Rows of other
 * types, and rows without a note or status, are never muted.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.shared_api.ListDataMuteChecker
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status
import misskey4j.entity.Note

class FediverseListDataMuteChecker(
    private val logger: MyLogger,
    private val tabAccountIdWIN: AccountIdWIN,
) : ListDataMuteChecker() {

    /**
     * Built lazily on first use, so a tab that only receives Mastodon rows never constructs the
     * Misskey checker, and the reverse holds too.
     */
    private val mkyMuteChecker by lazy {
        MkyMuteChecker(logger)
    }
    private val mstMuteChecker by lazy {
        MstMuteChecker(logger)
    }

    override fun isMuteLine(d: ListData): Boolean {
        return when (d) {
            is MkyNoteListData -> {
                // ミュート対象であるならtrue
                val note: Note = d.note ?: return false
                // A renote is judged by the renote-specific check rather than the plain note
                // check.
                if (note.isRenote()) {
                    mkyMuteChecker.isMuteRN(note, tabAccountIdWIN.accountId, tabInstanceName = tabAccountIdWIN.instanceName) != MuteCheckResult.None
                } else {
                    mkyMuteChecker.isMuteNote(note, tabAccountIdWIN.accountId, tabAccountIdWIN.instanceName) != MuteCheckResult.None
                }
            }
            is MstStatusListData -> {
                // A row without a status is treated as not muted.
                val status: Status = d.status ?: return false
                if (status.isBoost) {
                    mstMuteChecker.isMuteBT(status, tabAccountIdWIN.accountId, tabAccountIdWIN.instanceName) != MuteCheckResult.None
                } else {
                    mstMuteChecker.isMuteToot(status, tabAccountIdWIN.accountId, tabAccountIdWIN.instanceName) != MuteCheckResult.None
                }
            }
            else -> false
        }
    }
}
