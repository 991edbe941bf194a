/*
 * Decides whether the pane's target user is muted and, if so, shows a single unmute button instead
 * of loading their tweets. The target screen name comes from the pane parameter and falls back to
 * the tab account's screen name.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.core_tw.usecase.TwMuteChecker
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.domain.ScreenName
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import jp.quasatro.util.MyLogger

class UserTweetsUtil(private val f: LegacyTimelineFragment) {
    private val logger: MyLogger = f.logger

    private val targetScreenName: ScreenName? =
        f.paneInfo.param.screenName ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName

    // ミュートユーザーが対象の場合:
    //  ミュートユーザーのタイムラインをロードしない
    //
    // @return ミュートユーザーでリストアップ初回処理を処理した場合はtrueを返し、
    //         呼び出し側はその時点でリターンすることが期待されている
    fun treatMutedUser(): Boolean {
        // スクリーンネームが分からないときは判別できない
        val screenName = targetScreenName ?: return false

        if (TwMuteChecker(logger).isMuteUser(screenName)) {
            logger.ii("ミュートユーザーなのでロードしない")
            val viewModel = f.viewModel
            // Clearing the list before adding makes the unmute button its only row.
            // notifyListDataChanged is then needed for the list to redraw, and the refresh spinner
            // is stopped because no load follows.
            viewModel.statusListOperator.clear()
            viewModel.statusListOperator.add(
                FunctionButtonListData(
                    FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER
                )
            )
            viewModel.notifyListDataChanged()
            f.setSwipeRefreshLayoutRefreshing(false)
            return true
        }
        return false
    }
}
