/*
 * Decides whether a timeline pane's target account is muted and, if so, replaces the pane's list
 * with a single unmute button. The target is fixed once at construction, from the pane's
 * screen-name parameter or else the tab's account; treatMutedUser then checks it against
 * MstMuteChecker and reports whether it handled the muted case.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.core_fediverse.util.MstMuteChecker
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import jp.quasatro.util.MyLogger

class UserTootsUtil(private val fragment: LegacyTimelineFragment) {
    private val logger :MyLogger = fragment.logger

    // パラメータに screen_name がなければタブのアカウントを対象とする
    private val targetScreenNameWIN: ScreenNameWIN? =
        fragment.paneInfo.param.screenNameWIN
            ?: fragment.pagerFragmentViewModel.tabAccountScreenNameWIN

    /**
     * Returns true after clearing the list, adding only the unmute button, notifying the change
     * and stopping the refresh indicator; returns false without touching the view when there is no
     * target or it is not muted.
     */
    fun treatMutedUser(): Boolean {
        // ミュートユーザーならボタンのみのリストを作って終了
        if (targetScreenNameWIN != null && MstMuteChecker(logger).isMuteUser(targetScreenNameWIN)) {
            logger.ii("ミュートユーザーなのでロードしない")
            fragment.viewModel.apply {
                statusListOperator.clear()
                statusListOperator.add(FunctionButtonListData(FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER))
                notifyListDataChanged()
            }
            fragment.setSwipeRefreshLayoutRefreshing(false)
            return true
        }
        return false
    }
}
