package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.core.usecase.MuteChecker
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.domain.ScreenName
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLogger

/**
 * Checks whether the target user is muted. If so, it replaces the list with a single unmute button
 * instead of loading tweets.
 */
class UserTweetsUtil(private val f: TimelineFragment) {
    private val logger: MyLogger = f.logger
    private val targetScreenName: ScreenName?

    init {
        // Resolved once at construction. The pane's screen name is used first, then the tab
        // account's. Later changes to either are not seen.
        targetScreenName = f.paneInfo.param.screenName
            ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
    }

    /**
     * ミュートユーザーの場合
     * @return true:処理した false:ミュートユーザー以外なのでスルー
     */
    fun treatMutedUser(): Boolean {
        // A null target name never counts as muted, so the method returns false.
        if (targetScreenName != null && MuteChecker.isMuteUser(targetScreenName)) {
            logger.ii("ミュートユーザーなのでロードしない")
            val vm = f.viewModel
            vm.statusListOperator.clear()
            vm.statusListOperator.add(
                FunctionButtonListData(FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER)
            )
            vm.notifyListDataChanged()
            // The refresh indicator is stopped here because no load follows when this returns
            // true.
            f.setSwipeRefreshLayoutRefreshing(false)
            return true
        }
        return false
    }


}
