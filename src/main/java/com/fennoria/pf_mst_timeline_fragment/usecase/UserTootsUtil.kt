/*
 * Checks, before a user's toots are loaded, whether the target user is muted. The target is the
 * pane's screen name, or the tab account's when the pane has none.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.core.usecase.MuteChecker
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLogger

class UserTootsUtil(private val f: TimelineFragment) {
    private val logger: MyLogger = f.logger
    private val targetScreenNameWIN: ScreenNameWIN? =
        f.paneInfo.param.screenNameWIN ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN

    // --- ユーザーToots --- //
    fun treatMutedUser(): Boolean {
        val screenNameWIN = targetScreenNameWIN
        if (screenNameWIN != null && MuteChecker.isMuteUser(screenNameWIN)) {
            logger.ii("ミュートユーザーなのでロードしない")
            with(f.viewModel) {
                statusListOperator.clear()
                // The list is replaced by a single unmute button, so the user sees why nothing
                // loaded.
                statusListOperator.add(FunctionButtonListData(FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER))
                notifyListDataChanged()
            }
            // The spinner is stopped here because no load will follow to stop it.
            f.setSwipeRefreshLayoutRefreshing(false)
            // True tells the caller to skip loading; with no target name, or an unmuted one, it
            // returns false.
            return true
        }
        return false
    }
}
