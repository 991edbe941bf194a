/*
 * Keeps the liked-list tab's "liked order" flag in line with the effective setting, which is on
 * only when subscription functions are permitted and the config value is true. It acts only on a
 * TW_LIKE pane on the home screen whose screen name is null or matches the tab account. On a
 * mismatch it deletes the tab's stored records, flips the flag, rebuilds the pane JSON, copies the
 * flag to the first unnamed TW_LIKE deck entry, saves the deck and notifies the pager. The four
 * fields are read from the fragment once, at construction.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.Stats
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.TPConfig
import df.d1_2
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.withContext

class UpdateLikedOrderFlagUseCase(private val f: TimelineFragment) {
    val pagerFragmentViewModel: PagerFragmentViewModelImpl = this.f.pagerFragmentViewModel
    val mainActivityViewModel: MainActivityViewModelImpl = this.f.mainActivityViewModel
    val paneInfo: PaneInfo = pagerFragmentViewModel.paneInfo
    val logger: MyLogger = pagerFragmentViewModel.logger

    suspend fun updateLikedOrderFlag() {
        // With no activity there is no database repository or subscription state, so the method
        // returns without logging or changing anything.
        val fennoRiaActivity = f.fennoRiaActivity ?: return

        if (paneInfo.type != PaneType.TW_LIKE || !mainActivityViewModel.isHome()) {
            logger.dd("対象外")
            return
        }

        // 自分以外のいいね一覧では `いいねした順` フラグの変更を不可とする
        if (paneInfo.param.screenName != null && paneInfo.param.screenName != pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName) {
            logger.dd("自分以外のいいね一覧なので対象外")
            return
        }

        val subscriptionOnlyFunctionPermitted = fennoRiaActivity.isSubscriptionOnlyFunctionPermitted
        // Without subscription permission the effective value is false even when the config is
        // true.
        val likedOrderLike = subscriptionOnlyFunctionPermitted && TPConfig.likedOrderLike.value
        val currentLikedOrderFlag = paneInfo.param.isLikedOrder
        logger.dd("タブデータの「いいねした順」フラグ=${currentLikedOrderFlag}, 定期購入[${subscriptionOnlyFunctionPermitted}], 設定[${TPConfig.likedOrderLike.value}]")
        // True whenever the stored flag differs from the effective value. For example, a stored
        // true with no subscription gives false, so the records are deleted and the flag becomes
        // false.
        if ((!currentLikedOrderFlag && likedOrderLike) || (currentLikedOrderFlag && !likedOrderLike)) {
            // タブのデータを削除する
            pagerFragmentViewModel.tabIdOrCreate?.let { tabId ->
                logger.dd("いいね一覧削除")

                // The delete runs before the flag flips. When tabIdOrCreate is null, nothing is
                // deleted but the flag is still toggled and saved.
                Stats.useDBAccess {
                    withContext(d1_2.a()) {
                        fennoRiaActivity.databaseRepository.deleteOldTabRecords(
                            tabId,
                            null
                        )
                    }
                }
            }

            // フラグを toggle する
            paneInfo.param.isLikedOrder = !currentLikedOrderFlag

            // フラグを反映（タブ単位）
            pagerFragmentViewModel.paneInfo.param.isLikedOrder = paneInfo.param.isLikedOrder
            // Called after the flag is set so the regenerated JSON carries the new value.
            pagerFragmentViewModel.recreatePaneInfoJson()

            // 最初のいいねタブのパラメータにも反映する
            mainActivityViewModel.deck.value.firstOrNull { it.type == PaneType.TW_LIKE && (it.param.screenName == null) }?.let {
                it.param.isLikedOrder = paneInfo.param.isLikedOrder
            }

            // フラグを反映（Deckデータ）
            mainActivityViewModel.saveDeckIfHome()
            mainActivityViewModel.notifyPagerDataSetChanged.call()

            logger.dd("フラグ変更：[${paneInfo.param.isLikedOrder}]")
        }
    }

}
