/*
 * Handles each screen name emitted when a user's mute status changes, acting only in a user-toots
 * or pinned-toots pane whose user matches that name. A muted user switches the pane to its muted
 * display, while an unmuted user gets the loaded statuses cleared, the DB load state reset and the
 * initial DB load restarted.
 */
package com.fennoria.pf_fediverse.mst_timeline

import com.fennoria.core.usecase.MuteChecker
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.pf_fediverse.mst_timeline.usecase.UserTootsUtil
import kotlinx.coroutines.flow.FlowCollector

internal class UserMuteStatusCollector(private val fragment: MstTimelineFragment) :
    FlowCollector<ScreenName> {

    override suspend fun emit(value: ScreenName) {
        fragment.logger.dd("ユーザーのミュート状態変更: @$value")
        when (fragment.paneType) {
            PaneType.MST_USER_TOOTS,
            PaneType.MST_USER_PINNED_TOOTS -> {
                // 💡 表示中のユーザーの投稿のみ許可
                var tabUserScreenNameStr = fragment.paneInfo.param.screenName
                // Falls back to the tab account's screen name when the pane parameter has none; if
                // both are null, the check below skips the event.
                if (tabUserScreenNameStr == null) {
                    tabUserScreenNameStr = fragment.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
                }
                val tabUserScreenName = tabUserScreenNameStr
                if (tabUserScreenName != value) {
                    fragment.logger.dd("該当ユーザーのタイムラインではないので除外[tab=@${tabUserScreenName}]")
                    return
                }
                if (MuteChecker.isMuteUser(value)) {
                    fragment.logger.dd("ミュートなのでミュート状態の表示に変更する")
                    UserTootsUtil(fragment).treatMutedUser()
                } else {
                    fragment.logger.dd("非ミュートなのでDBをロードし直す")
                    // Clearing the list and marking the load state as not yet loaded before
                    // starting the loader makes the reload begin from empty.
                    fragment.viewModel.statusListOperator.clear()
                    fragment.viewModel.dbLoadState.setNotYet()
                    fragment.doStartInitialDBLoader()
                }
            }
            else -> {
                fragment.logger.dd("ユーザータイムラインではないので対象外")
            }
        }
    }
}
