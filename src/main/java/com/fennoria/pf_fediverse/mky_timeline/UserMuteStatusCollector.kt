/*
 * Handles a user's mute status change, but only in user-notes and pinned-notes panes. When the
 * changed user is this pane's account, it checks the mute state again. A muted user gets the muted
 * display through UserNotesUtil; otherwise the note list is cleared and the initial DB load
 * restarts. Other panes and other users are only logged.
 */
package com.fennoria.pf_fediverse.mky_timeline

import com.fennoria.core_fediverse.util.MkyMuteChecker
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.pf_fediverse.mky_timeline.usecase.UserNotesUtil
import kotlinx.coroutines.flow.FlowCollector

class UserMuteStatusCollector(private val fragment: MkyTimelineFragment) :
    FlowCollector<ScreenName> {
    override suspend fun emit(value: ScreenName) {
        // ユーザー単位のミュート状態変更
        // 対象ユーザーのユーザーノートまたは固定ノートを表示中だと非表示にする
        fragment.logger.dd { "ユーザーのミュート状態変更: @$value" }
        when (fragment.paneType) {
            PaneType.MKY_USER_NOTES, PaneType.MKY_USER_PINNED_NOTES -> {
                // The pane's own parameter takes priority over the pager's tab account. If both
                // are null, the comparison below is false.
                val tabAccountScreenNameWIN: ScreenNameWIN? =
                    fragment.paneInfo.param.screenNameWIN ?: fragment.pagerFragmentViewModel.tabAccountScreenNameWIN
                // Only screenName is compared; for example, a change for @alice affects just a
                // pane showing @alice.
                if (tabAccountScreenNameWIN?.screenName == value) {
                    // 当該ユーザーのタイムライン
                    val muteChecker = MkyMuteChecker(fragment.logger)
                    if (muteChecker.isMuteUser(tabAccountScreenNameWIN)) {
                        fragment.logger.dd { "ミュートなのでミュート状態の表示に変更する" }
                        // ミュートユーザーの表示に変更する
                        treatMutedUser()
                    } else {
                        fragment.logger.dd { "非ミュートなのでDBをロードし直す" }
                        // The list and the load state are reset before the loader starts, so the
                        // reload does not run against the old list or a finished state.
                        fragment.viewModel.statusListOperator.clear()
                        fragment.viewModel.dbLoadState.setNotYet()
                        fragment.doStartInitialDBLoader()
                    }
                } else {
                    fragment.logger.dd { "該当ユーザーのタイムラインではないので除外[tab=@$tabAccountScreenNameWIN]" }
                }
            }
            else -> {
                fragment.logger.dd { "ユーザータイムラインではないので対象外" }
            }
        }
    }

    private fun treatMutedUser() {
        UserNotesUtil(fragment).treatMutedUser()
    }
}
